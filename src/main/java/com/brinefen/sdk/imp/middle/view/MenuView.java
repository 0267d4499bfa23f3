/*
 * Builds a menu screen inside a ContainerActivity. Close finishes the activity, and switch logs
 * out through the loaded SDK before closing. A bind button, shown only for guest users, opens the
 * bind screen in a child activity for a result. The menu also shows the SDK version and two tip
 * strings. onResult closes the menu when the child returns result code 100.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.brinefen.sdk.SDKLoader;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.interfaces.IContainerView;

public class MenuView implements IContainerView {
	/**
	 * Kept so onResult can finish the same activity after the constructor returns.
	 */
	private Activity containerActivity;

	public MenuView(final ContainerActivity activity, Bundle bundle) {
		containerActivity = activity;
		activity.setContentView(activity.getResources().getIdentifier("yofi_menu", "layout",
				activity.getPackageName()));
		Button btnClose = activity.findViewById(activity.getResources().getIdentifier("btn_close", "id",
				activity.getPackageName()));
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		Button btnBind = activity.findViewById(activity.getResources().getIdentifier("btn_bind", "id",
				activity.getPackageName()));
		// The guest flag is read once, when the menu is built. GONE also removes the button from
		// the layout.
		if (YoFiSdkImp.instance().getIsGuest()) {
			btnBind.setVisibility(View.VISIBLE);
		} else {
			btnBind.setVisibility(View.GONE);
		}
		btnBind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the bind screen in a new ContainerActivity on top of the menu, which stays
				// open underneath.
				Intent i = new Intent();
				Bundle bd = new Bundle();
				bd.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_BIND);
				i.putExtras(bd);
				i.setClass(activity, ContainerActivity.class);
				// The request code is FUNC_CODE_BIND, though onResult checks only the result code.
				activity.startActivityForResult(i, Constants.FUNC_CODE_BIND);
				activity.overridePendingTransition(0, 0);
			}
		});
		Button btnSwitch = activity.findViewById(activity.getResources().getIdentifier("btn_switch", "id",
				activity.getPackageName()));
		btnSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SDK's logout runs first, then this menu closes.
				SDKLoader.instance().getSDK().logout();
				containerActivity.finish();
			}
		});
		TextView tvVersion = activity.findViewById(activity.getResources().getIdentifier("tv_version", "id",
				activity.getPackageName()));
		// The version is prefixed with "V", so a version of 1.2.0 reads "V1.2.0".
		tvVersion.setText("V" + YoFiSdkImp.instance().getVersion());
		String menu_tips_1 = activity.getResources().getString(
				activity.getResources().getIdentifier("menu_tips_1", "string", activity.getPackageName()));
		String menu_tips_2 = activity.getResources().getString(
				activity.getResources().getIdentifier("menu_tips_2", "string", activity.getPackageName()));
		TextView tvTips1 = activity.findViewById(activity.getResources().getIdentifier("tv_tips_1", "id",
				activity.getPackageName()));
		// Both tips share one TextView, separated by a line break.
		tvTips1.setText(menu_tips_1 + "\n" + menu_tips_2);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// Any returned result code of 100 closes the menu too, while other codes leave it open.
		if (resultCode == 100) {
			containerActivity.finish();
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}

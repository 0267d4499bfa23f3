/*
 * Builds the update prompt in the host ContainerActivity from a layout, strings and ids that are
 * all looked up by resource name at run time, so an unknown name yields id 0 rather than a compile
 * error. The bundle's update type is kept in a field because it decides two things: whether the
 * cancel button shows and what onBackPressed returns. The update button passes the app name and
 * download URL to YoFiSdkImp. The remaining hooks do nothing.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;

/**
 * The update prompt as a screen, from the UPDATE_TYPE and DOWNLOAD_URL extras. Only NOTPOSSIBLE
 * can be cancelled; POSSIBLE stays until the player goes to the store.
 */
public class CheckUpdateView implements IContainerView {
	/**
	 * Read once in the constructor and compared against UPDATE_TYPE values; a bundle without the
	 * key gives 0, which matches whichever constant has the value 0, if any.
	 */
	private int updateType;

	public CheckUpdateView(final ContainerActivity activity, Bundle bundle) {
		activity.setContentView(activity.getResources().getIdentifier("yofi_check_update_view", "layout",
				activity.getPackageName()));
		updateType = bundle.getInt(Constants.UPDATE_TYPE_KEY);
		final String url = bundle.getString(Constants.DOWNLOAD_URL);
		TextView tvTitle = activity.findViewById(activity.getResources().getIdentifier("tv_title", "id",
				activity.getPackageName()));
		tvTitle.setText(activity.getResources().getString(
				activity.getResources().getIdentifier("title_prompt", "string", activity.getPackageName())));
		TextView tvContent = activity.findViewById(activity.getResources().getIdentifier("tv_content", "id",
				activity.getPackageName()));
		tvContent.setText(activity.getResources().getString(
				activity.getResources().getIdentifier("new_version_found", "string", activity.getPackageName())));
		Button btnUpdate = activity.findViewById(activity.getResources().getIdentifier("btn_update", "id",
				activity.getPackageName()));
		btnUpdate.setText(activity.getResources().getString(
				activity.getResources().getIdentifier("update_now", "string", activity.getPackageName())));
		btnUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download URL from the bundle is passed on unchanged, and is null if that
				// extra is absent; the middle argument is always an empty string here.
				YoFiSdkImp.instance().launchAppDetail(CommonUtils.getAppName(activity), "", url);
			}
		});
		Button btnCancel = activity.findViewById(activity.getResources().getIdentifier("btn_cancel", "id",
				activity.getPackageName()));
		// Any type other than NOTPOSSIBLE, including an unknown value, hides the button with GONE,
		// so it takes no layout space.
		if (updateType == Constants.UPDATE_TYPE.NOTPOSSIBLE.getValue()) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.GONE);
		}
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public boolean onBackPressed() {
		// True only for POSSIBLE; NOTPOSSIBLE and any other value give false.
		return updateType == Constants.UPDATE_TYPE.POSSIBLE.getValue();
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

/*
 * Sets the yofi_pop_view layout, found by resource name so that an unknown name gives id 0, and
 * keeps no state of its own. Every IContainerView hook is either empty or returns false, and the
 * bundle is accepted but never read.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.interfaces.IContainerView;

/**
 * A plain pop-up in ContainerActivity; its close button finishes it.
 */
public class PopView implements IContainerView {

	public PopView(final ContainerActivity activity, Bundle bundle) {
		activity.setContentView(activity.getResources().getIdentifier("yofi_pop_view", "layout",
				activity.getPackageName()));
		// The listener captures the activity passed in, since no field holds it.
		Button btnClose = activity.findViewById(activity.getResources().getIdentifier("btn_close", "id",
				activity.getPackageName()));
		btnClose.setOnClickListener(new OnClickListener() {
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

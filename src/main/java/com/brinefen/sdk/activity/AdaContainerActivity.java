/*
 * Shows one SDK screen whose content is an IContainerView built from the launch intent's extras.
 * onCreate fixes the orientation, builds the view through the loader's builder overload for this
 * activity type, and then applies notch display. Every later lifecycle, key, back, result and
 * touch callback is forwarded to that view, so it must be non-null once onCreate returns.
 */
package com.brinefen.sdk.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.brinefen.sdk.SDKLoader;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.notchlib.NotchScreenManager;

public class AdaContainerActivity extends FragmentActivity {

	private IContainerView view;
	private int functionCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = YoFiSDK.getOriention(AdaContainerActivity.this);
		// 0 gives portrait; 1 and any other value give landscape.
		if (orientation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		Intent intent = getIntent();
		// The launching intent must carry extras, since createView reads the bundle without a
		// check.
		createView(intent.getExtras());

		NotchScreenManager.getInstance().setDisplayInNotch(this);
	}


	public int getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(int functionCode) {
		this.functionCode = functionCode;
	}

	@Override
	protected void onResume() {
		view.onResume();
		super.onResume();
		NotchScreenManager.getInstance().setDisplayInNotch(this);
	}

	private void createView(Bundle bundle){
		functionCode = bundle.getInt(Constants.FUNCTION_CODE);
		view =  SDKLoader.instance().getViewBuilder().create(this,bundle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without reaching the view or super; other keys reach super only when
		// the view declines them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else if (view.onKeyDown(keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onBackPressed() {
		// True from the view means back was handled and the activity stays open.
		if (!view.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Panda","=============onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		view.onResult(requestCode,resultCode,data);
	}

	@Override
	protected void onDestroy() {
		view.onDestory();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return view.onTouchEvent(event);
	}
}

/*
 * Shows the stored nickname and a spinning image, then ends the host activity with a result code,
 * set either by the switch button or by a one-shot timer. The timer is kept in a field so
 * onDestory can cancel it. Its task posts back through a Handler before calling setResult and
 * finish.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.widget.WidgetUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Interim screen shown while login finishes. After 2 seconds it returns FUNC_CODE_LOGING_NOTCANCEL
 * with the login type, and tapping switch returns FUNC_CODE_LOGING instead.
 */
public class LogingView implements IContainerView {
	/**
	 * Held so onDestory can cancel the pending task.
	 */
	private Timer timer;

	public LogingView(final AdaContainerActivity activity, Bundle bundle) {
		activity.setContentView(activity.getResources().getIdentifier("loging", "layout", activity.getPackageName()));
		// The bundle must carry the login type, which is passed back unchanged in the timer's
		// result intent.
		final int loginType = bundle.getInt(Constants.LOGIN_TYPE_KEY);
		final TextView tvNick = activity.findViewById(activity.getResources().getIdentifier("tv_nickname", "id", activity.getPackageName()));
		String nickname = UserManager.instance().getNickname();
		// Names longer than 10 characters keep their first 10 and end in "...". For example,
		// "abcdefghijkl" (12) shows "abcdefghij...", while a name of exactly 10 shows whole.
		if (nickname.length() > 10) {
			StringBuilder sb = new StringBuilder(nickname);
			sb.replace(10, nickname.length(), "...");
			tvNick.setText(sb.toString());
		} else {
			tvNick.setText(UserManager.instance().getNickname());
		}
		ImageView imgCircle = activity.findViewById(activity.getResources().getIdentifier("img_circle", "id", activity.getPackageName()));

		Animation operatingAnim = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_repeat", "anim", activity.getPackageName()));
		imgCircle.startAnimation(operatingAnim);
		Button btnSwitch = activity.findViewById(activity.getResources().getIdentifier("btn_switch", "id", activity.getPackageName()));
		WidgetUtil.setButtonStateChangeListener(btnSwitch);
		btnSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This result carries no extras, unlike the timer's.
				activity.setResult(Constants.FUNC_CODE_LOGING);
				activity.finish();
			}
		});
		// A Handler made with no arguments is bound to the constructing thread's looper. The timer
		// task therefore posts setResult and finish back to that thread instead of running them on
		// the timer thread.
		final Handler mHandler = new Handler();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent();
						i.putExtra(Constants.LOGIN_TYPE_KEY, loginType);
						activity.setResult(Constants.FUNC_CODE_LOGING_NOTCANCEL, i);
						activity.finish();
					}
				});
			}
		}, 2000);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestory() {
		// Leaving before the 2 seconds pass drops the pending result.
		timer.cancel();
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

package com.brinefen.sdk.interfaces;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A screen hosted by ContainerActivity or AdaContainerActivity, which forward their events here.
 */
public interface IContainerView {
    void onResume();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onTouchEvent(MotionEvent event);

    boolean onBackPressed();

    void onDestory();

    void onResult(int requestCode, int resultCode, Intent data);
}

package com.brinefen.sdk.imp.middle.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner shown while a request is out; callers show() and dismiss() it.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }
}

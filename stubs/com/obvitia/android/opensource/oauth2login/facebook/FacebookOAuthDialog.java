/*
 * Stand-in for the oauth2login library's Facebook sign-in dialog. A sign-in service is not
 * rebuilt: the dialog says that the sign-in is not available here and reports onCancel.
 */
package com.obvitia.android.opensource.oauth2login.facebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvitia.android.opensource.oauth2login.common.GenericDialogListener;

public class FacebookOAuthDialog {

    private final AlertDialog mDialog;

    public FacebookOAuthDialog(Context context, String redirectUrl, final GenericDialogListener listener) {
        mDialog = new AlertDialog.Builder(context)
                .setTitle("Facebook")
                .setMessage("Вход через Facebook здесь недоступен")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    public void show() {
        mDialog.show();
    }
}

/*
 * A dialog that sends a typed email or code to the "session" endpoint in "recover" mode and
 * reports the outcome in a separate info dialog. The constructor wires Recover to performRecover
 * and Cancel to dismiss. performRecover reads the field on the UI thread and then runs the request
 * on a background thread. doInBackground turns the server answer into an AuthResult, and
 * onPostExecute turns that into a message, closes this dialog and shows the message in a
 * DialogInfo.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.DialogInfo;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.mea.medlab2018.R;

public class DialogRestorePassword extends Dialog {

    /**
     * Kept so that onPostExecute can check the activity's window, load message strings and host
     * the info dialog.
     */
    private Context mContext;

    public DialogRestorePassword(Context context) {
        super(context);
        setContentView(R.layout.dialog_restore_password);
        mContext = context;
        findViewById(R.id.buttonRecover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRecover();
            }
        });
        findViewById(R.id.buttoncCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A transparent window background leaves only what the layout itself draws, without the
        // default dialog frame behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void performRecover() {

        // Read here on the UI thread and captured as final, because doInBackground runs off the
        // main thread and must not touch the EditText.
        final String recoverEmail = ((EditText)findViewById(R.id.editTextRecover)).getText().toString();

        new AsyncTask<Void, Void, AuthResult>() {
            @Override
            protected AuthResult doInBackground(Void... params) {
                AuthResult authResult = AuthResult.ERROR;
                try {
                    ApiHttpClient apiHttpClient = new ApiHttpClient(null);
                    JSONObject param = new JSONObject();
                    param.putOpt("mode", "recover");
                    param.putOpt("code", recoverEmail);
                    // The entered text is sent as "code" with mode "recover". The reply is reduced
                    // to one of three outcomes below.
                    ApiHttpClient.ApiResponse resp = apiHttpClient.postRequest("session", param, true);

                    JSONObject data = resp.data.optJSONObject("data");
                    if (data==null) {
                        data = resp.data;
                    }

                    // An unsuccessful answer is reported as an unknown user, no answer as an error.
                    if (resp.isSuccess) {
                        authResult = AuthResult.TWO_STEP;
                    } else {
                        authResult = resp.isException ? AuthResult.ERROR : AuthResult.NOT_FOUND;
                    }
                } catch (Exception e) {
                    Log.e("SBE/Login", "Error:", e);
                    ExeptionsHandler.getInstance().handleException(getContext(), e);
                    authResult = AuthResult.ERROR;
                }
                return authResult;
            }

            @Override
            protected void onPostExecute(AuthResult authResult) {
                // An activity left or rotated meanwhile has no window to close or show a dialog in.
                if (mContext instanceof Activity
                        && ((Activity) mContext).getWindow().getDecorView().getWindowToken() == null) {
                    return;
                }
                String result;
                if (authResult == AuthResult.TWO_STEP) {
                    result = mContext.getString(R.string.new_password_has_been_sent);
                } else if (authResult == AuthResult.ERROR) {
                    result = mContext.getString(R.string.server_connection_error);
                } else {
                    // Only NOT_FOUND reaches this branch, because doInBackground returns just
                    // TWO_STEP, ERROR or NOT_FOUND.
                    result = mContext.getString(R.string.user_not_found);
                }
                // This dialog closes first, so only the info dialog with the result stays on
                // screen.
                dismiss();
                DialogInfo infoDialog = new DialogInfo(mContext);
                infoDialog.setMessage(result);
                infoDialog.show();
            }

        }.execute();
    }


}

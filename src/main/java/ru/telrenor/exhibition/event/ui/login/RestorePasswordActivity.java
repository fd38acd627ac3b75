/*
 * Full-screen password recovery. The user picks phone or email, enters it, and Recover posts it to
 * the "session" endpoint in "recover" mode on a background thread. The result appears as a toast
 * dialog while the screen stays open for another try. performRecover captures both the mode and
 * the text on the UI thread, so switching the radio during a request changes neither what was sent
 * nor which not-found message appears. The phone radio's listener keeps mPhoneMode and the visible
 * field in step.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.RusPhoneInputFormatter;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class RestorePasswordActivity extends Activity {

    /**
     * Starts in phone mode and is flipped only by the phone radio's listener.
     */
    boolean mPhoneMode = true;

    EditText mViewEmail;
    EditText mViewPhone;

    /**
     * This activity, used by the task for strings and as the context for the exception handler.
     */
    Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restore_password);
        mContext = this;
        mViewEmail = (EditText) findViewById(R.id.login);
        mViewPhone = (EditText) findViewById(R.id.login_phone);
        // The same phone formatter as the login screen, holding the field through a weak
        // reference.
        RusPhoneInputFormatter phoneFormatter = new RusPhoneInputFormatter(new WeakReference<>(mViewPhone));
        mViewPhone.addTextChangedListener(phoneFormatter);


        findViewById(R.id.buttonRecover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRecover();
            }
        });

        ((RadioButton) findViewById(R.id.phone_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPhoneModeLogin(isChecked);
            }
        });
    }


    void performRecover() {

        // Copied into a final local so the result message matches the field that was actually
        // submitted, even if the mode changes meanwhile.
        final boolean phoneMode = mPhoneMode;
        final String recoverLogin = (phoneMode ? mViewPhone : mViewEmail).getText().toString();

        new AsyncTask<Void, Void, AuthResult>() {
            @Override
            protected AuthResult doInBackground(Void... params) {
                AuthResult authResult = AuthResult.ERROR;
                try {
                    ApiHttpClient apiHttpClient = new ApiHttpClient(null);
                    JSONObject param = new JSONObject();
                    param.putOpt("mode", "recover");
                    param.putOpt("code", recoverLogin);
                    // Reply outcomes: success means the new password was sent, a failed reply
                    // means an unknown phone or email, and no reply means a connection error.
                    ApiHttpClient.ApiResponse resp = apiHttpClient.postRequest("session", param, true);

                    JSONObject data = resp.data.optJSONObject("data");
                    if (data == null) {
                        data = resp.data;
                    }

                    // Success means a new password was sent; any other server answer counts as a
                    // wrong phone or email, and no answer as a connection error.
                    if (resp.isSuccess) {
                        authResult = AuthResult.TWO_STEP;
                    } else {
                        authResult = resp.isException ? AuthResult.ERROR : AuthResult.NOT_FOUND;
                    }
                } catch (Exception e) {
                    Log.e("SBE/Login", "Error:", e);
                    ExeptionsHandler.getInstance().handleException(mContext, e);
                    authResult = AuthResult.ERROR;
                }
                return authResult;
            }

            @Override
            protected void onPostExecute(AuthResult authResult) {
                // A screen left or rotated meanwhile has no window for the message.
                if (getWindow().getDecorView().getWindowToken() == null) {
                    return;
                }
                String result;
                if (authResult == AuthResult.TWO_STEP) {
                    result = mContext.getString(R.string.new_password_has_been_sent);
                } else if (authResult == AuthResult.ERROR) {
                    result = mContext.getString(R.string.server_connection_error);
                } else {
                    // The message names the field type that was submitted.
                    if (phoneMode) {
                        result = "Неверный мобильный телефон";
                    } else {
                        result = "Неверный электронный адрес";
                    }
                }
                // The screen stays open after the message, so the user can correct the input and
                // try again.
                ViewUtils.createToastDialog(RestorePasswordActivity.this, result, Toast.LENGTH_LONG).show();
            }

        }.execute();
    }


    /**
     * Shows exactly one of the two fields, matching the mode performRecover reads.
     */
    public void setPhoneModeLogin(boolean phone) {
        mPhoneMode = phone;
        if (mPhoneMode) {
            findViewById(R.id.login).setVisibility(View.GONE);
            findViewById(R.id.login_phone).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.login).setVisibility(View.VISIBLE);
            findViewById(R.id.login_phone).setVisibility(View.GONE);
        }
    }


}

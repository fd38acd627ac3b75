/*
 * Login screen offering phone or email with password, guest entry, Facebook OAuth, QR code,
 * registration and password recovery. Each login path prepares its own input (mLogin and
 * mPassword, the task's facebookInfo, or qrCode), shows progress and starts a UserLoginTask built
 * with this activity and a LoginMode. A non-null mAuthTask stops guest, Facebook and password
 * logins from starting a second task. showProgress swaps the option buttons for a progress bar
 * while a task runs. onLoginSuccessful stores token and mLogin, installs a new ApiService on the
 * application, opens DataLoadActivity and finishes this screen.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvitia.android.opensource.oauth2login.common.AppContext;
import com.obvitia.android.opensource.oauth2login.common.GenericDialogListener;
import com.obvitia.android.opensource.oauth2login.facebook.FacebookOAuthDialog;

import java.lang.ref.WeakReference;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.RusPhoneInputFormatter;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.RegistrationActivity;

/**
 * A login screen that offers login via phone or email/password, as guest, via Facebook or by QR code.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Key in the preferences file under which uuid keeps its generated id.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Holds the last value uuid returned. Each call overwrites it from preferences, so it is never
     * read as a shortcut.
     */
    private static String uniqueID = null;


    int stepNumber = 0;

    /**
     * Returns a random per-install id stored in the "<package>_preferences" file, which is the
     * file default shared preferences use. The first call generates the id and commits it
     * synchronously, and later calls read the same string back. Because the method is
     * synchronized, two threads cannot both see null and store different ids. MODE_MULTI_PROCESS
     * makes the file be re-read, so other processes see the stored id.
     */
    public synchronized static String uuid(Context context) {
        final String PREFS_NAME = context.getPackageName() + "_preferences";
        SharedPreferences pref =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        uniqueID = pref.getString(PREF_UNIQUE_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueID);
            editor.commit();
        }

        return uniqueID;
    }

    /**
     * Set when a login starts. guest, Facebook and password logins return without doing anything
     * while it is non-null. The QR path replaces it without checking.
     */
    public UserLoginTask mAuthTask = null;

    // UI references.
    public EditText mEmailView;
    public EditText mPhoneView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private TextView mForgotPassView;
    private String mRecoverEmail;

    private View mLinearLayoutLogo;
    /**
     * Chooses which of the two fields attemptLogin reads into mLogin. It starts as phone and
     * follows the phone radio button.
     */
    boolean mPhoneMode=true;


    // Values for login and password at the time of the login attempt.
    public String mLogin;
    public String mPassword;
    public String token;

    /**
     * Content of the last successful scan, set before the HashCode task starts.
     */
    public String qrCode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        mLoginFormView = findViewById(R.id.login_form);

        mEmailView = (EditText) findViewById(R.id.login);
        mPhoneView = (EditText) findViewById(R.id.login_phone);
        // The formatter holds the phone field only through a weak reference and formats its text
        // as it changes.
        RusPhoneInputFormatter phoneFormatter = new RusPhoneInputFormatter(new WeakReference<>(mPhoneView));
        mPhoneView.addTextChangedListener(phoneFormatter);

        mPasswordView = (EditText) findViewById(R.id.password);
        mForgotPassView = (TextView) findViewById(R.id.forgotPassword);
        // Adds the underline flag to the existing paint flags, so other text styling is kept.
        mForgotPassView.setPaintFlags(mForgotPassView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mLinearLayoutLogo = findViewById(R.id.linearLayoutLogo);

        ((RadioButton) findViewById(R.id.phone_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking happens when another radio in the group is picked, which switches to
                // the email field.
                setPhoneModeLogin(isChecked);
            }
        });




        findViewById(R.id.loginWithEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-way reveal: the button hides itself and shows the email form.
                findViewById(R.id.loginWithEmail).setVisibility(View.GONE);
                findViewById(R.id.email_login_form).setVisibility(View.VISIBLE);
            }
        });



        findViewById(R.id.loginAsGuest).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Guest, sign-in, forgot-password, Facebook and register all check connectivity
                // first and show a notice instead of acting when offline.
                if (NetworkUtil.getConnectivityStatus(LoginActivity.this)==NetworkUtil.TYPE_NOT_CONNECTED) {
                    showNoNetworkNotice();
                } else {
                    loginAsGuest();
                }
            }
        });

        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.getConnectivityStatus(LoginActivity.this)==NetworkUtil.TYPE_NOT_CONNECTED) {
                    showNoNetworkNotice();
                } else {
                    attemptLogin();
                }
            }
        });
        mForgotPassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.getConnectivityStatus(LoginActivity.this)==NetworkUtil.TYPE_NOT_CONNECTED) {
                    showNoNetworkNotice();
                } else {
                    attemptRecover();
                }
            }
        });
        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.loginLayout);

        final InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Pressing Enter in the password field starts a login, like the sign-in button.
        initPasswordEnterKey();

        stepNumber = 0;

        //restore login
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A code saved under "last_code" prefills the email field. An empty string is used when
        // none is stored.
        String oldCode = pref.getString("last_code", "");
        mEmailView.setText(oldCode);

        findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.getConnectivityStatus(LoginActivity.this)==NetworkUtil.TYPE_NOT_CONNECTED) {
                    showNoNetworkNotice();
                } else {
                    onClick_facebookLogin(view);
                }
            }
        });

        findViewById(R.id.loginRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.getConnectivityStatus(LoginActivity.this)==NetworkUtil.TYPE_NOT_CONNECTED) {
                    showNoNetworkNotice();
                } else {
                    startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
                }
            }
        });

        try {
            // Refreshes the launcher badge with the unread message count. Any exception is
            // swallowed, so a badge failure cannot stop the screen from opening.
            ShortcutBadger.setBadge(getApplicationContext(), DbHelper.countUnreadMessages(getApplicationContext()));
        } catch (Exception ignore) {}


        findViewById(R.id.loginWithQR).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // This path does no connectivity check before scanning.
                tryQrLogin();
            }
        });

    }

    void showNoNetworkNotice() {
        ViewUtils.createToastDialog(this, R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
    }

    private void initPasswordEnterKey() {

        mPasswordView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Enter produces a down and an up event. Acting only on ACTION_DOWN gives one
                // login attempt per press, and returning true consumes it while other keys pass
                // through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    handled = true;
                }

                return handled;            }
        });
    }

    private void changeLogoVisibility(boolean showProgress) {
    }

    private void loginAsGuest() {
        if (mAuthTask == null) {
            showProgress(true);
            mAuthTask = new UserLoginTask(this);
            mAuthTask.execute(LoginMode.Guest);
        }
    }
    private void facebookLogin(JSONObject fb) {
        if (mAuthTask == null) {
            showProgress(true);
            mAuthTask = new UserLoginTask(this);
            // The profile JSON is attached to the task before execute, since execute carries only
            // the mode.
            mAuthTask.facebookInfo = fb;
            mAuthTask.execute(LoginMode.Facebook);
        }

    }


    public void attemptRecover() {
        // Recovery happens on its own screen, not in DialogRestorePassword.
        startActivity(new Intent(getApplicationContext(), RestorePasswordActivity.class));
    }


    public void attemptLogin() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null, and the resulting exception is ignored, so hiding
            // the keyboard is best effort.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
        changeLogoVisibility(true);

        // This check comes after the keyboard is hidden, so a repeated Enter during a running task
        // only hides the keyboard.
        if (mAuthTask != null) {
            return;
        }
        

        // Store values at the time of the login attempt.
        mEmailView.setError(null);
        // The text of the visible field is taken as typed. No validation happens here, so empty
        // strings reach the task.
        mLogin = mPhoneMode ? mPhoneView.getText().toString() :  mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;

        if (!cancel) {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            mAuthTask = new UserLoginTask(this);
            mAuthTask.execute(LoginMode.RegisteredUser);
        }
    }
    public void showProgress(boolean show) {
        final ProgressBar bar = (ProgressBar)findViewById(R.id.authImage);
        // Both drawables are tinted to rgb(84, 225, 237) on every call, whichever way the bar is
        // toggled.
        bar.getIndeterminateDrawable().setColorFilter(Color.rgb(84, 225, 237), PorterDuff.Mode.SRC_IN);
        bar.getProgressDrawable().setColorFilter(Color.rgb(84, 225, 237),PorterDuff.Mode.SRC_IN);

        // While shown, the option buttons are hidden, so no other login can be started from the UI
        // until progress is hidden again.
        if (!show) {
            findViewById(R.id.authBar).setVisibility(View.GONE);
            findViewById(R.id.authImage).setVisibility(View.GONE);
            findViewById(R.id.login_options_wrapper).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.authBar).setVisibility(View.VISIBLE);
            findViewById(R.id.authImage).setVisibility(View.VISIBLE);
            findViewById(R.id.login_options_wrapper).setVisibility(View.GONE);
        }
    }

    public void onLoginSuccessful() {

        //store login
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each value is committed separately and synchronously, under "login_token" and
        // "username".
        pref.edit().putString("login_token", token).commit();
        pref.edit().putString("username", mLogin).commit();

        ((EventApplication)getApplication()).setApiService(new ApiService((EventApplication) getApplication(), token));

        Intent homeAct = new Intent(getApplicationContext(), DataLoadActivity.class);
        startActivity(homeAct);
        // Finishing keeps the login screen off the back stack, so Back from DataLoadActivity does
        // not return here.
        finish();
    }


    public void onClick_facebookLogin(View view) {
        String redirect_uri = AppContext.getFBRedirectURL();
        // The cookie manager is created before the OAuth web dialog and synced on completion, so
        // the dialog's cookies are written out.
        android.webkit.CookieSyncManager.createInstance(getApplicationContext());
        new FacebookOAuthDialog(LoginActivity.this, redirect_uri, new GenericDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                Log.d("SBE/FBLogin", "Bundle keys:"+values.keySet());

                CookieSyncManager.getInstance().sync();
                // The OAuth token is used twice: for the Graph /me request and as "access_token"
                // in the profile passed on.
                final String authToken = values.getString("access_token");

                try {
                    // A non-cancelable spinner covers the profile fetch and closes in
                    // onPostExecute, whatever the result.
                    final ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
                    dialog.setIndeterminate(true);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setCancelable(false);
                    AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            // Fetches the user's profile from the Graph API with the token as a
                            // query parameter and returns the raw response body.
                            ApiHttpClient.ApiResponse resp = ApiHttpClient.getSimpleRequest("https://graph.facebook.com/me?access_token="+params[0]);
                            return resp.raw_content;
                        }

                        @Override
                        protected void onPostExecute(String profileJson) {
                            super.onPostExecute(profileJson);
                            dialog.dismiss();

                            // A null body or unparsable JSON ends the flow: the spinner closes,
                            // the failure is only logged and no login starts.
                            if (profileJson!=null) {
                                try {
                                    JSONObject json = new JSONObject(profileJson);
                                    json.putOpt("access_token", authToken);
                                    facebookLogin(json);

                                } catch (Exception ex) {
                                    Log.w("SBE/FBLogin", ex.toString(), ex);
                                }
                            }
                        }
                    };
                    dialog.show();
                    asyncTask.execute(authToken);
                } catch (Exception ex) {
                    Log.w("SBE/FBLogin", ex.toString(), ex);
                }
            }

            // Errors and cancellation from the OAuth dialog do nothing, and the user stays on this
            // screen.
            @Override
            public void onError(String value) {
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Exactly one of the two login fields is visible, matching the mode that attemptLogin reads.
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

    public void tryQrLogin() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Launches the ZXing scanner. Its result arrives in onActivityResult.
        integrator.initiateScan();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, so those are
        // ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult!=null) {
            // Contents are null when the scan is cancelled, in which case nothing happens.
            if (scanResult.getContents()!=null) {
                qrCode = scanResult.getContents();
                //login by code
                showProgress(true);
                // Unlike the other login paths, this does not check mAuthTask, so any existing
                // task reference is replaced.
                mAuthTask = new UserLoginTask(this);
                mAuthTask.execute(LoginMode.HashCode);
            }
        }

    }

}

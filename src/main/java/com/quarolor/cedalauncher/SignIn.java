/*
 * Sign-in form and session gate. Each resume checks user_info for a stored user_id: if present,
 * MainLauncher starts directly. If not, the form is inflated, its fields cleared and .apk files in
 * the files directory deleted. The login button, or Enter in the password field, sends the trimmed
 * credentials on a background task. A numeric reply becomes an error message under the form, while
 * a "/"-separated record is parsed by position, saved and followed by MainLauncher started for a
 * result. Constant.status is shared with MainLauncher, whose logout resets it.
 */
package com.quarolor.cedalauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarolor.cedalauncher.Activities.Launcher.MainLauncher;
import com.quarolor.cedalauncher.commons.Constant;
import com.quarolor.cedalauncher.commons.Dialog;
import com.quarolor.cedalauncher.commons.HTTPLib_Static;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SignIn extends Activity {
    private static final String TAG = "SignIn Activity";
    /**
     * Static, so its value outlives any one instance of this activity. onActivityResult assigns
     * it.
     */
    private static int fresultCode = 666;
    private SharedPreferences fsharedUser;
    /**
     * A single editor kept for the activity's life. Login values are staged through it and
     * committed together.
     */
    private SharedPreferences.Editor feditorUser;
    private ImageButton fbtnLogin;
    private TextView ftxtResponse;
    private EditText fedtUsername, fedtPassword;
    /**
     * programResponse holds the mapped error text so the UI runnable in onPostExecute can read it.
     */
    private String fstrUsername, fstrPassword, programResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView, which here happens only later, in
        // toggleLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent); //transparent
        fsharedUser = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        feditorUser = fsharedUser.edit();
    }

    @Override
    public void onResume(){
        super.onResume();
        // STATUS_LOGGEDIN means a stored session skips the form; STATUS_LOGGEDOUT shows the form.
        // It is re-evaluated on every resume, so returning after logout clears the preferences and
        // shows the form again.
        if (fsharedUser.contains("user_id")){
            Constant.status = Constant.STATUS_LOGGEDIN; //instead of sign in
        } else Constant.status = Constant.STATUS_LOGGEDOUT;
        toggleLayout(Constant.status);
    }

    @Override
    public void onUserInteraction() {
        // The status check matters because in the logged-in case no form is inflated and
        // ftxtResponse may never have been bound.
        if (Constant.status == Constant.STATUS_LOGGEDOUT){
            if (ftxtResponse.getVisibility() == View.VISIBLE){
                ftxtResponse.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * onCreateActionMode returning false aborts the selection action mode, so no copy, cut or
     * paste menu opens for the two fields that use this callback.
     */
    private ActionMode.Callback callbackSignIn = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private void toggleLayout(int status) {
        switch (status) {
            case Constant.STATUS_LOGGEDIN:
                // MainLauncher is started without finishing this activity, which stays below it
                // with only its transparent window.
                startActivity(new Intent(SignIn.this, MainLauncher.class));
                break;
            case Constant.STATUS_LOGGEDOUT:
                // The layout is inflated on every resume in this state, so views are re-bound and
                // the fields reset each time.
                setContentView(R.layout.new_sign_in);
                initViews();
                clearFields();
                emptyFilesDir(); //Clear downloaded APK in SignIn
            // This case falls through into default, which only breaks, so the missing break has no
            // effect.
            default:
                break;
        }
    }

    /**
     * Deletes every plain entry directly in the files directory whose lower-cased name contains
     * ".apk". For example "Update.APK" and "x.apk.tmp" both go; subdirectories are not searched.
     */
    private void emptyFilesDir(){
        File dir = getFilesDir();
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                if (f.getName().toLowerCase().contains(".apk")) {
                    f.delete();
                }
            }
        }
    }

    private void clearFields() {
        fedtUsername.setText("");
        fedtPassword.setText("");
        // Focus goes back to the username field, ready for the next attempt.
        fedtUsername.requestFocus();
    }

    /**
     * Must run right after setContentView(R.layout.new_sign_in), since these ids are looked up in
     * the newly inflated form.
     */
    private void initViews() {
        fedtUsername = findViewById(R.id.signin_edtUsername);
        fedtUsername.setCustomSelectionActionModeCallback(callbackSignIn);
        fedtPassword = findViewById(R.id.signin_edtPassword);
        fedtPassword.setCustomSelectionActionModeCallback(callbackSignIn);
        fbtnLogin = findViewById(R.id.signin_btnLogin);
        ftxtResponse = findViewById(R.id.signin_txtResponse);
        ftxtResponse.setVisibility(View.INVISIBLE);
        fbtnLogin.setOnClickListener(onclickSignIn);
        fedtPassword.setOnKeyListener(onKeySignIn);
    }

    /**
     * Returns true when any network reported by getAllNetworkInfo is CONNECTED. It returns false
     * when the service or the list is unavailable.
     */
    private boolean isConnected() {
        boolean connected = false;
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    private View.OnClickListener onclickSignIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the login image button starts a request. Enter in the password field reaches
            // this listener through performClick.
            if (v instanceof ImageButton) {
                if (v.getId() == fbtnLogin.getId()) {
                    if (isConnected()) {
                        // Values are copied into fields here because doInBackground reads them on
                        // the worker thread.
                        fstrUsername = fedtUsername.getText().toString().trim();
                        fstrPassword = fedtPassword.getText().toString().trim();
                        ftxtResponse.setVisibility(View.INVISIBLE);
                        new RunLoginAsyncTask().execute();
                    } else {
                        String strError = getString(R.string.no_internet_connection);
                        promptResponse(strError);
                    }
                }
            }
        }
    };

    private View.OnKeyListener onKeySignIn = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key-down of Enter submits; the matching key-up returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        fbtnLogin.performClick();
                        // performClick does not show a pressed state, so the button is pressed by
                        // hand and released 100 ms later.
                        fbtnLogin.setPressed(true);
                        fbtnLogin.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fbtnLogin.setPressed(false);
                            }
                        }, 100);
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        }
    };

    /**
     * Runs the login request off the UI thread and handles three outcomes: no response, a numeric
     * error code, or a "/"-separated user record. Any other reply shows the server error.
     */
    private class RunLoginAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The spinner stays up until onPostExecute dismisses it, whatever the reply.
            Dialog.ShowProgressSpinner(SignIn.this, getResources().getString(R.string.logging_in));
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Both values are URL-encoded before filling the format string; "a&b" becomes "a%26b".
            String url = String.format(Constant.PROGRAM_LOGIN,
                    Uri.encode(fstrUsername), Uri.encode(fstrPassword));
            HTTPLib_Static httpLib = new HTTPLib_Static();
            InputStream is = httpLib.HTTPRequest(url);
            String response = null;
            try {
                response = httpLib.convertStreamToString(is, "UTF-8");
            } catch (IOException e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread executes this runnable
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog.DismissProgressSpinner();
                }
            });
            if (result == null) {
                promptResponse(getString(R.string.user_no_server));
                return;
            }
            try {
                // A reply that parses as an integer is a login error code. getProgramResponse
                // turns it into message text, empty for an unknown code.
                programResponse = getProgramResponse(Integer.parseInt(result.trim()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //clear password
                        fedtPassword.setText("");
                        fedtUsername.requestFocus();
                        fedtUsername.selectAll();
                        promptResponse(programResponse);
                    }
                });
            } catch (NumberFormatException e) {
                if (result.contains("/")) {
                    // Fields are read by position and their keys are never checked.
                    // "x/k=5/k=2/k=u/k=S/k=C/k=9" gives user id 5, type 2, then u, S, C and 9;
                    // index 0 is skipped, and each value is the text after the first "=" up to any
                    // next "=".
                    String userinfo[] = result.split("/");
                    // This check is always true after split; a record with fewer than seven fields,
                    // or a field without a value, is caught below like a number that fails to parse.
                    if (userinfo.length > 0) {
                        // The shared error counter is reset as soon as the reply looks like a
                        // record, before its fields are parsed.
                        Constant.errorCount = 0;
                        Intent intentLoginSuccess = new Intent(SignIn.this, MainLauncher.class);
                        // CLEAR_TOP removes activities above an existing MainLauncher in this task
                        // instead of stacking a second copy on top.
                        intentLoginSuccess.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        int paramUserId = 0, paramUserType = 0;
                        String strUserName = null, strStudentName = null, strCenterName = null, strServerLogId = null;
                        try {
                            //stores user info in SharedPref file
                            paramUserId = Integer.parseInt(userinfo[1].trim().split("=")[1]);
                            feditorUser.putInt("user_id", paramUserId);
                            paramUserType = Integer.parseInt(userinfo[2].trim().split("=")[1]);
                            feditorUser.putInt("user_type", paramUserType);
                            strUserName = userinfo[3].trim().split("=")[1];
                            feditorUser.putString("user_name", strUserName);
                            strStudentName = userinfo[4].trim().split("=")[1];
                            feditorUser.putString("student_name", strStudentName);
                            strCenterName = userinfo[5].trim().split("=")[1];
                            feditorUser.putString("center_name", strCenterName);
                            strServerLogId = userinfo[6].trim().split("=")[1];
                            feditorUser.putString("server_log_id", strServerLogId);
                            // Preferences are written only after all six fields parse. If a field
                            // fails to parse, nothing is committed, no navigation happens and the
                            // server error is shown.
                            feditorUser.commit();

                            // REQUEST_LAUNCHER is matched in onActivityResult.
                            startActivityForResult(intentLoginSuccess, Constant.REQUEST_LAUNCHER);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                            // Staged values stay uncommitted here, and the user remains on the
                            // form.
                            promptResponse(getString(R.string.user_server_error));
                        }
                    }
                } else {
                    promptResponse(getString(R.string.user_server_error));
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Maps a numeric login error code to its message. A code with no case yields the empty string,
     * so the message line shows blank.
     */
    private String getProgramResponse(int nProgramResponse) {
        String response = "";
        switch (nProgramResponse) {
            case Constant.NO_ENTRY:
                response = getString(R.string.no_entry);
                break;
            case Constant.NOT_A_MEMBER_OR_PASSWORD_MISMATCH:
                response = getString(R.string.user_password_did_not_match);
                break;
            case Constant.NO_AUTHENTICATION:
                response = getString(R.string.user_no_authentication);
                break;
            case Constant.NO_AFFILIATION:
                response = getString(R.string.user_no_affiliation);
                break;
            case Constant.SUSPENDED:
                response = getString(R.string.user_suspended);
                break;
            case Constant.NO_MOBILE_PACKAGE:
                // This case falls through to default, which only breaks.
                response = getString(R.string.user_no_mobile_package);
            default:
                break;
        }
        return response;
    }

    /**
     * Shows the text under the form; the next user interaction hides it again through
     * onUserInteraction.
     */
    private void promptResponse(String params) {
        ftxtResponse.setText(params);
        ftxtResponse.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results from the MainLauncher started after a successful login are handled in this
        // branch.
        if (requestCode == Constant.REQUEST_LAUNCHER) {
            if (resultCode == Constant.RESULT_LOGOUT) {

            } else if (resultCode == Constant.RESULT_EXIT) {
                // RESULT_EXIT from the launcher closes this screen as well. RESULT_LOGOUT leaves
                // it open.
                fresultCode = resultCode;
                finish();
            }
        }
        // This check runs for any request code and copies the code into the static field.
        if (resultCode == 86) {
            fresultCode = 86;
        }
    }
}

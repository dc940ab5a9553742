/*
 * Main menu shown after sign-in or guest entry. It labels the screen from the user_info
 * preferences, greys four images, and passes taps on the other program images to the program
 * manager by their view tag. At creation a background task asks the manager for version updates
 * and, when the launcher entry has one, asks whether to install it. A Handler loop sends the
 * stored user name to the server at once and then every minute. A nonzero numeric reply calls
 * logout(), which wipes the preferences, sets the shared Constant.status to logged out, stops the
 * loop and finishes.
 */
package com.quarolor.cedalauncher.Activities.Launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.commons.Constant;
import com.quarolor.cedalauncher.commons.Dialog;
import com.quarolor.cedalauncher.commons.HTTPLib_Static;
import com.quarolor.cedalauncher.updates.CedaProgramManager;
import com.quarolor.cedalauncher.updates.CedaWebSource;
import com.quarolor.cedalauncher.updates.GooglePlayUpdater;
import com.quarolor.cedalauncher.updates.ProgramManager;

import java.io.IOException;
import java.io.InputStream;

public class MainLauncher extends Activity implements Logging{

    private TextView tvStudentName, tvCenterName, tvVersionName;
    private ImageView mivLogout, mivListening, mivVoca, mivReading, mivReport, mivNotice, mivHomework, mivPoints;
    /**
     * The user_info preferences, also written by SignIn and SignInActivity. They are read here for
     * the header and the periodic check, and logout() empties them.
     */
    private SharedPreferences fsharedUser;
    /**
     * Read once in onCreate and 0 when no user_id is stored. At 0 the logout image asks to quit
     * instead of logging out.
     */
    private int mUserId;
    /**
     * Main-thread handler that carries the repeating check. runnableCode has to be removed from it
     * before the activity goes away.
     */
    private Handler handler;
    /**
     * Built once in onCreate and shared by the update task and the program image taps.
     */
    private ProgramManager mProgramManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceda_main);

        tvStudentName = findViewById(R.id.tvStudentName);
        tvCenterName = findViewById(R.id.tvCenterName);
        tvVersionName = findViewById(R.id.tvVersionName);
        mivLogout = findViewById(R.id.ivLogout);
        mivListening = findViewById(R.id.ivListening);
        mivVoca = findViewById(R.id.ivVoca);
        mivReading = findViewById(R.id.ivReading);
        mivNotice = findViewById(R.id.ivNotice);
        mivHomework = findViewById(R.id.ivHomework);
        mivPoints = findViewById(R.id.ivPoints);
        mivReport = findViewById(R.id.ivReport);

        // Only these four images get a click handler; the four greyed images have none.
        mivVoca.setOnClickListener(onClickListener);
        mivListening.setOnClickListener(onClickListener);
        mivReading.setOnClickListener(onClickListener);
        mivLogout.setOnClickListener(onClickListener);
        fsharedUser = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        mUserId = fsharedUser.getInt("user_id", 0);
        // initViews reads fsharedUser, so it must come after the getSharedPreferences call above.
        initViews();

        // The manager receives this activity as context, a GooglePlayUpdater as updater and a
        // CedaWebSource as source. How versions are compared is left to those classes.
        mProgramManager = new CedaProgramManager.Builder()
                .setContext(this)
                .setUpdater(new GooglePlayUpdater())
                .setSource(new CedaWebSource(this))
                .build();

        // Check for program updates and offer to install the launcher's own update
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread, so the lookup stays off the UI thread. Its outcome is
                // read back through hasUpdate in onPostExecute.
                mProgramManager.getProgramVersionUpdates();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only the launcher is checked. This runs after the background version check has
                // completed.
                if (mProgramManager.hasUpdate(Constant.PROGRAM_LAUNCHER)){
                    Dialog.AlertMe(MainLauncher.this, getString(R.string.prompt_updateavailable), getString(R.string.prompt_updateinstall), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mProgramManager.install(Constant.PROGRAM_LAUNCHER);
                            dialog.dismiss();
                        }
                    });
                }
            }
        }.execute();

        //Login information check every 1 minute
        handler = new Handler();
        // post() runs the first check right away on the main thread. Later runs are spaced by the
        // delay inside runnableCode.
        handler.post(runnableCode);
    }

    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // A fresh task is created on every run because an AsyncTask instance can be executed
            // only once.
            new RunUpdateLoginInfoAsyncTask().execute();
            // It re-posts itself until logout() or onDestroy() removes it.
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Fills the header from the stored names, using an empty string for an absent key. It then
     * shows the version and greys the images that have no handler.
     */
    private void initViews(){
        String strStudentName = fsharedUser.getString("student_name", "");
        tvStudentName.setText(strStudentName);
        String strCenterName = fsharedUser.getString("center_name", "");
        tvCenterName.setText(strCenterName);
        // Shows the numeric versionCode, so a build with versionCode 7 displays "7";
        // getVersionName is not used here.
        tvVersionName.setText(getVersionCode());

        disableUnusedButtons();
    }

    private void disableUnusedButtons(){
        // Saturation 0 turns every colour to grey, so the four images keep their place in the
        // layout but look inactive.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mivReport.setColorFilter(filter);
        mivPoints.setColorFilter(filter);
        mivHomework.setColorFilter(filter);
        mivNotice.setColorFilter(filter);
    }

    /**
     * Sends the stored user name to the PROGRAM_USER_AUTHENTICATE URL and reacts to the reply on
     * the UI thread.
     */
    private class RunUpdateLoginInfoAsyncTask extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String strUserName = fsharedUser.getString("user_name", "");
            // Uri.encode escapes spaces, slashes and similar characters before the name fills the
            // format placeholder; "a b" becomes "a%20b". An absent name is sent as the empty
            // string.
            String url = String.format(Constant.PROGRAM_USER_AUTHENTICATE, Uri.encode(strUserName));
            HTTPLib_Static httpLib = new HTTPLib_Static();
            InputStream is = httpLib.HTTPRequest(url);
            String response = null;
            try {
                // An IOException leaves response null, and onPostExecute then returns without
                // acting.
                response = httpLib.convertStreamToString(is, "UTF-8");
            } catch (IOException e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null)
                return;
            // Any nonzero code logs the user out. A non-numeric reply is ignored like no reply.
            int programResponse;
            try {
                // trim() drops surrounding whitespace such as a trailing newline, so a reply of
                // "0\n" parses as 0 and the session continues.
                programResponse = Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return;
            }
            if (programResponse != 0)
                logout();
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the manifest versionName, or the empty string when the package lookup fails.
     */
    private String getVersionName() {
        String versionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Same lookup as getVersionName, but returns versionCode as decimal text. The empty string
     * comes back on failure.
     */
    private String getVersionCode() {
        String versionCode = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids are compared because the three program images share this listener with the
            // logout image.
            if (v.getId() == mivLogout.getId()) {
                if (mUserId != 0) {
                    logout();
                } else {
                    onBackPressed(); // Prompt to quit
                }
            } else {
                // Program images carry their program number as a string tag; "3" is parsed to 3
                // and passed to startProgram. An image without a tag does nothing.
                if (v.getTag() != null) {
                    int program = Integer.parseInt((String) v.getTag());
                    mProgramManager.startProgram(program);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the callback here stops any further check tasks from being posted once the
        // activity is destroyed.
        handler.removeCallbacks(runnableCode);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder;
        // The Material alert theme exists from API 21. Older devices get the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainLauncher.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MainLauncher.this);
        }
        builder.setTitle("Close Application")
                .setMessage("Do you want to close LearnHub Launcher?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity, available from API 16, also finishes the activities
                        // below this one in the task that share its affinity, such as SignIn.
                        // Older versions finish this activity and end the process.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        } else {
                            finish();
                            System.exit(0);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // "No" only closes the dialog and leaves the menu open.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    public void logout() {
        // clear() removes every key, including user_id, so SignIn.onResume finds no user_id and
        // shows the form again. commit() writes synchronously before finish().
        SharedPreferences.Editor editor = fsharedUser.edit();
        editor.clear();
        editor.commit();
        // Constant.status is a static shared with SignIn, which reads it in onUserInteraction and
        // sets it in onResume.
        Constant.status = Constant.STATUS_LOGGEDOUT;
        handler.removeCallbacks(runnableCode);
        finish();
    }
}

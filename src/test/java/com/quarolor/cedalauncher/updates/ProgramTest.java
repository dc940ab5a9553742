/*
 * Tests launching, updating and installing programs from MainLauncher, and uses CedaProgram and
 * CedaProgramManager directly. Setup registers the FileProvider, so install intents can carry
 * content URIs, and stores a signed-in session with an active account. Each test writes
 * versions.txt and apk/<id>.apk for WebServer to serve. press() clicks a button on the latest
 * dialog and idles, so the download or task result that follows is delivered.
 */
package com.quarolor.cedalauncher.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quarolor.cedalauncher.Activities.Launcher.MainLauncher;
import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.ServerTestCase;
import com.quarolor.cedalauncher.SignIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ProgramTest extends ServerTestCase {

    @Before
    public void signedInWithProvider() throws IOException {
        // Robolectric does not create the manifest's content providers on its own, so the
        // FileProvider behind the install URIs is built here by its authority.
        Robolectric.buildContentProvider(FileProvider.class).create(mApp.getPackageManager()
                .resolveContentProvider("com.quarolor.cedalauncher.provider", PackageManager.GET_META_DATA));
        // Status 0 keeps the session check that runs in home() from ending the session.
        write("users.txt", "alice|secret|5|1|Alice Kim|North Center|0");
        signedIn();
    }

    private MainLauncher home() {
        MainLauncher home = Robolectric.buildActivity(MainLauncher.class).setup().get();
        // Idling delivers the session check and the version lookup, so any update prompt is
        // already showing when home() returns.
        idle();
        return home;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null both when no dialog was made and when the latest one was closed, so
        // assertNull(title()) means no prompt is showing.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    /** Checks that the app asked to install the downloaded APK of the program. */
    private void assertInstallStarted(int programId, byte[] apk) throws IOException {
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI's downloads path maps to a file named <program id>.apk in the app's
        // files folder, which the next line reads back.
        assertEquals("content://com.quarolor.cedalauncher.provider/downloads/" + programId + ".apk", install.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(new File(mApp.getFilesDir(), programId + ".apk").toPath()));
    }

    /**
     * A package is registered together with an activity that has a MAIN/LAUNCHER filter, so the
     * package manager can give a launch intent for it.
     */
    private void installed(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void launcherUpdateIsOfferedOnlyAboveTheInstalledVersionAndInstallsThenLogsOut() throws Exception {
        // Neither a latest version equal to 1.0 nor the non-numeric soon may show a prompt, while
        // 1.1 below does.
        for (String latest : new String[] {"1.0", "soon"}) {
            write("versions.txt", "cedalauncher=" + latest);
            home();
            assertNull(title());
        }

        write("versions.txt", "cedalauncher=1.1");
        // The launcher's own APK is served as program id 100.
        byte[] apk = Files.readAllBytes(write("apk/100.apk", "launcher 1.1"));
        MainLauncher home = home();
        assertEquals(mApp.getString(R.string.prompt_updateavailable), title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(100, apk);
        // Starting the launcher install also finishes the home screen and clears the session.
        assertTrue(home.isFinishing());
        assertFalse(user().contains("user_id"));
    }

    @Test
    public void programButtonsLaunchUpdateOrInstall() throws Exception {
        installed("com.quarolor.cedavoca", "1.0");
        installed("com.quarolor.cedalc", "0.9");
        byte[] listening = Files.readAllBytes(write("apk/8000.apk", "listening"));
        byte[] reading = Files.readAllBytes(write("apk/8001.apk", "reading"));
        MainLauncher home = home();

        home.findViewById(R.id.ivVoca).performClick();
        Intent launch = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.quarolor.cedavoca", launch.getComponent().getPackageName());
        // The launched program gets the stored session as intent extras.
        assertEquals(5, launch.getIntExtra("user_id", 0));
        assertEquals(1, launch.getIntExtra("user_type", 0));
        assertEquals("alice", launch.getStringExtra("user_name"));
        assertEquals("Alice Kim", launch.getStringExtra("student_name"));
        assertEquals("North Center", launch.getStringExtra("center_name"));

        home.findViewById(R.id.ivListening).performClick();
        assertEquals(mApp.getString(R.string.prompt_updateavailable), title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(8000, listening);

        // No dialog is pressed for this button, yet after idling the download runs and the install
        // starts; the home screen stays open, unlike after a launcher update.
        home.findViewById(R.id.ivReading).performClick();
        idle();
        assertInstallStarted(8001, reading);
        assertFalse(home.isFinishing());
    }

    @Test
    public void phonicsLaunchPassesTheSessionInItsUri() {
        CedaProgram phonics = new CedaProgram(home(), 108, "com.quarolor.phonics", 1.0f, null, false);
        phonics.setSharedUser(user());
        // The session is carried in the URI in this order: user_id, user_name, NAME with the
        // student name, then user_type.
        phonics.launch();
        assertEquals("higherphonics://user_id=5&user_name=alice&NAME=Alice Kim&user_type=1",
                shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedDownloadShowsTheErrorAndInstallsNothing() {
        MainLauncher home = home();
        // No apk/8001.apk exists here, so WebServer answers 404. HTTPLib's getInputStream then
        // throws, and the download reports failure.
        home.findViewById(R.id.ivReading).performClick();
        idle();
        assertEquals(mApp.getString(R.string.prompt_error), title());
        assertEquals(mApp.getString(R.string.prompt_updatecheckconnection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // A refused connection also ends in the error dialog, and no install intent is started.
        mServer.stop();
        home.findViewById(R.id.ivReading).performClick();
        idle();
        assertEquals(mApp.getString(R.string.prompt_error), title());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void signInFormDeletesOnlyTheLeftApkFiles() throws IOException {
        // The session is cleared so SignIn shows its form instead of moving on.
        user().edit().clear().commit();
        File dir = mApp.getFilesDir();
        for (String name : new String[] {"100.apk", "8004.APK", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        Robolectric.buildActivity(SignIn.class).setup();
        // Files ending in .apk in any case are deleted, including 8004.APK, while other files are
        // kept.
        assertArrayEquals(new String[] {"notes.txt"}, dir.list());
    }

    @Test
    public void webUpdaterReadsEachUpdatableProgramsLatestVersion() throws IOException {
        ProgramManager manager = new CedaProgramManager.Builder()
                .setContext(mApp)
                .setUpdater(new CedaWebUpdater())
                .build();
        write("versions.txt", "cedalauncher=1.0", "100=1.2");
        // Called on the test thread, and the next line reads its result right away.
        manager.getProgramVersionUpdates();
        assertTrue(manager.hasUpdate(100));

        write("versions.txt", "cedalauncher=2.0", "100=1.0");
        manager.getProgramVersionUpdates();
        // Program 100 has an update only while its listed latest version is above the one it is
        // compared with: 1.2 counts as an update and 1.0 does not.
        assertFalse(manager.hasUpdate(100));
    }
}

/*
 * Drives the SignIn form and MainLauncher against users.txt as served by WebServer. The tests
 * check what a sign-in stores in the user_info preferences, which message each server answer
 * shows, and how the minute-by-minute session check ends a session. WebServer rereads its files on
 * every request, so calling users() in the middle of a test changes the next answer the app gets.
 */
package com.quarolor.cedalauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolor.cedalauncher.Activities.Launcher.MainLauncher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;

public class SignInTest extends ServerTestCase {

    @Before
    public void users() throws IOException {
        // By default the first account is active (status 0), and each other account carries one
        // refusal status.
        users("0");
    }

    /**
     * Fields are mb_id|password|user_id|user_type|student name|center name|status. A status other
     * than 0 is sent back as the login answer itself. The last account has an empty student name.
     */
    private void users(String aliceStatus) throws IOException {
        write("users.txt",
                "alice|secret|5|1|Alice Kim|North Center|" + aliceStatus,
                "bob|pw|6|1|Bob Lee|South Center|3",
                "carol|pw|7|1|Carol Park|South Center|4",
                "dave|pw|8|1|Dave Choi|South Center|5",
                "erin|pw|9|1|Erin Han|South Center|6",
                "fay|pw|10|1||South Center|0");
    }

    /**
     * A fresh form is built on each call. idle() is needed because the request runs at once but
     * its result is posted to the main looper.
     */
    private SignIn signIn(String name, String password) {
        SignIn form = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) form.findViewById(R.id.signin_edtUsername)).setText(name);
        ((EditText) form.findViewById(R.id.signin_edtPassword)).setText(password);
        form.findViewById(R.id.signin_btnLogin).performClick();
        idle();
        return form;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signingInStoresTheRecordAndShowsItOnTheHomeScreen() {
        signIn("alice", "secret");
        assertEquals(5, user().getInt("user_id", 0));
        assertEquals(1, user().getInt("user_type", 0));
        assertEquals("alice", user().getString("user_name", null));
        // The login answer ends in log=1 because the server's counter starts at zero in each test
        // and this is its first successful login.
        assertEquals("1", user().getString("server_log_id", null));

        MainLauncher home = next(MainLauncher.class);
        assertEquals("Alice Kim", text(home, R.id.tvStudentName));
        assertEquals("North Center", text(home, R.id.tvCenterName));
        assertEquals("1", text(home, R.id.tvVersionName));
    }

    @Test
    public void eachRefusalShowsItsMessageAndClearsThePassword() {
        // Expected answers, in order: an unknown name gives 1 (no_entry), a wrong password gives
        // 2, and the accounts with statuses 3, 4, 5 and 6 give the next four messages.
        String[][] refusals = {{"nobody", "pw"}, {"alice", "wrong"}, {"bob", "pw"}, {"carol", "pw"}, {"dave", "pw"}, {"erin", "pw"}};
        int[] messages = {R.string.no_entry, R.string.user_password_did_not_match, R.string.user_no_authentication,
                R.string.user_no_affiliation, R.string.user_suspended, R.string.user_no_mobile_package};
        for (int i = 0; i < refusals.length; i++) {
            SignIn form = signIn(refusals[i][0], refusals[i][1]);
            assertEquals(View.VISIBLE, form.findViewById(R.id.signin_txtResponse).getVisibility());
            assertEquals(form.getString(messages[i]), text(form, R.id.signin_txtResponse));
            // The password field is emptied after every refusal, not only after a wrong password.
            assertEquals("", text(form, R.id.signin_edtPassword));
        }
        assertFalse(user().contains("user_id"));
        // No refusal may store a session or start any activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void unreadableReplyNoServerAndNoNetworkShowTheirMessages() {
        // This account's answer has an empty student= field, and the app must report it as a
        // server error rather than sign in.
        SignIn form = signIn("fay", "pw");
        assertEquals(form.getString(R.string.user_server_error), text(form, R.id.signin_txtResponse));

        // With the server stopped, the connection is refused, which gives user_no_server.
        mServer.stop();
        form = signIn("alice", "secret");
        assertEquals(form.getString(R.string.user_no_server), text(form, R.id.signin_txtResponse));

        // The server is still stopped here, so the no-network message must be chosen before any
        // request is tried.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        form = signIn("alice", "secret");
        assertEquals(form.getString(R.string.no_internet_connection), text(form, R.id.signin_txtResponse));
        assertFalse(user().contains("user_id"));
    }

    @Test
    public void storedSessionGoesStraightToTheHomeScreen() {
        signedIn();
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        // With a stored session the form views are never set, and SignIn goes straight on to
        // MainLauncher.
        assertNull(signIn.findViewById(R.id.signin_edtUsername));
        assertEquals("Alice Kim", text(next(MainLauncher.class), R.id.tvStudentName));
    }

    @Test
    public void sessionCheckRunsAtOnceThenEachMinuteLogsOutOnRefusalAndEndsWithTheScreen() throws IOException {
        signedIn();
        ActivityController<SignIn> signIn = Robolectric.buildActivity(SignIn.class).setup();
        MainLauncher home = next(MainLauncher.class);
        // Idling runs the check that starts with the screen; status 0 keeps the screen open.
        idle();
        assertFalse(home.isFinishing());
        // An unknown status such as busy must not end the session at the 60-second check.
        users("busy");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(home.isFinishing());

        // Status 5 is set just after the check at 60 s. The screen survives to 119 s and finishes
        // at 120 s, which shows that checks run 60 seconds apart.
        users("5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        assertFalse(user().contains("user_name"));
        // Once the session is gone, resuming the still-open SignIn brings its form back.
        signIn.pause().resume();
        assertNotNull(signIn.get().findViewById(R.id.signin_edtUsername));

        signedIn();
        // A new home screen with a refused status is ended by its immediate check, without waiting
        // a minute.
        MainLauncher refused = Robolectric.buildActivity(MainLauncher.class).setup().get();
        idle();
        assertTrue(refused.isFinishing());

        users("0");
        signedIn();
        // After the screen is destroyed, no check runs, so status 5 sixty seconds later leaves the
        // stored session in place.
        Robolectric.buildActivity(MainLauncher.class).setup().destroy();
        users("5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(user().contains("user_id"));
    }

    @Test
    public void logoutEndsASessionAndAsAGuestAsksToQuit() {
        signedIn();
        MainLauncher home = Robolectric.buildActivity(MainLauncher.class).setup().get();
        // With a signed-in user, logout finishes the screen and clears every stored preference.
        home.findViewById(R.id.ivLogout).performClick();
        assertTrue(home.isFinishing());
        assertTrue(user().getAll().isEmpty());

        user().edit().putInt("user_type", 3).commit();
        MainLauncher guest = Robolectric.buildActivity(MainLauncher.class).setup().get();
        // As a guest, the back key only opens a dialog.
        guest.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Logout also only asks: the guest screen stays open until the positive button is pressed,
        // and the guest type 3 stays stored.
        guest.findViewById(R.id.ivLogout).performClick();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertFalse(guest.isFinishing());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(guest.isFinishing());
        assertEquals(3, user().getInt("user_type", 0));
    }
}

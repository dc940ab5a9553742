/*
 * Checks the first screens a user reaches: the manifest's launcher activity, signing in as a
 * guest, and closing the advertisement. Each test runs against the server data that ServerTestCase
 * prepares. A test opens an activity, clicks a view, then calls next(), which checks the class of
 * the activity started last and builds it.
 */
package com.quarolor.cedalauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quarolor.cedalauncher.Activities.Launcher.AdvertisementActivity;
import com.quarolor.cedalauncher.Activities.Launcher.MainLauncher;
import com.quarolor.cedalauncher.Activities.Launcher.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class EntryTest extends ServerTestCase {

    @Test
    public void launcherActivityAsksForStorageAndOpensTheSignInForm() throws Exception {
        // The launcher activity is resolved from the manifest, so the test follows whichever class
        // the manifest names.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity entry = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // No storage permission is granted in this test, so the first intent started is the
        // permission request.
        assertTrue(shadowOf(mApp).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertTrue(entry.findViewById(R.id.ivGuest).isShown());

        entry.findViewById(R.id.ivSignin).performClick();
        assertTrue(next(SignIn.class).findViewById(R.id.signin_edtUsername).isShown());
    }

    @Test
    public void guestOpensTheHomeScreenAndTheSessionCheckKeepsIt() {
        // Granting both permissions first keeps a permission request from being the next started
        // intent, so next() below reads the home screen start.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity entry = Robolectric.buildActivity(SignInActivity.class).setup().get();
        entry.findViewById(R.id.ivGuest).performClick();
        // A guest session is stored as user_type 3 with no user_id.
        assertEquals(3, user().getInt("user_type", 0));
        assertFalse(user().contains("user_id"));

        MainLauncher home = next(MainLauncher.class);
        // 61 seconds is past the 60-second session check interval that SignInTest traces, yet the
        // guest home screen must stay open and keep type 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(home.isFinishing());
        assertEquals(3, user().getInt("user_type", 0));
    }

    @Test
    public void closingTheAdOpensTheSignInFormAndFinishesTheAd() {
        Activity ad = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        ad.findViewById(R.id.ivCloseAd).performClick();
        assertNotNull(next(SignIn.class).findViewById(R.id.signin_edtUsername));
        // The ad screen must finish itself once the sign-in form is started.
        assertTrue(ad.isFinishing());
    }
}

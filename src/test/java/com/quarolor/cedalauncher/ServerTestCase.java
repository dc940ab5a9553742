package com.quarolor.cedalauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quarolor.cedalauncher.commons.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubs.WebServer;

/**
 * Runs the app against the stand-in web server, on the address the build gives the app, with
 * data files that each test writes. The app's background tasks run at once, their results when
 * the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * Each test gets a new empty data folder, so files one test writes never reach another.
     */
    @Rule
    public TemporaryFolder mData = new TemporaryFolder();
    protected final Application mApp = RuntimeEnvironment.getApplication();
    protected WebServer mServer;

    @Before
    public void startServer() throws IOException {
        // Runs AsyncTask background work on the calling thread, so a request has ended when the
        // click returns; only its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Uses the port of Constant.IP_ADDRESS so the app's own URLs reach this server. That
        // address must name a port, or getPort() gives -1.
        mServer = new WebServer(URI.create(Constant.IP_ADDRESS).getPort(), mData.getRoot().toPath());
        // Every test starts with the launcher listed at 1.0, which ProgramTest shows offers no
        // update.
        write("versions.txt", "cedalauncher=1.0");
    }

    @After
    public void stopServer() {
        // Frees the port for the next test's server.
        mServer.stop();
    }

    protected Path write(String file, String... lines) throws IOException {
        Path path = mData.getRoot().toPath().resolve(file);
        Files.createDirectories(path.getParent());
        return Files.write(path, Arrays.asList(lines));
    }

    protected SharedPreferences user() {
        // The app keeps its session in this preference file; tests read and seed it directly.
        return mApp.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /** Stores the session that signing in as alice leaves. */
    protected void signedIn() {
        // These values match the alice line that the tests write to users.txt. commit() writes
        // before returning.
        user().edit().putInt("user_id", 5).putInt("user_type", 1).putString("user_name", "alice")
                .putString("student_name", "Alice Kim").putString("center_name", "North Center").commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the app started last, checking that it is of the given class. */
    protected <T extends Activity> T next(Class<T> activity) {
        // Consumes the intent, so each started activity is opened once. With no started activity
        // this fails with a NullPointerException.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}

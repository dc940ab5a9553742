/*
 * Stand-in for an Android device: Robolectric hosts the app on this machine. It starts the
 * stand-in web server (stubs.WebServer, on the port of the app's server address, with the data
 * folder stubs/data), opens the manifest's launcher activity, prints each screen and takes a
 * person's commands, one a line, from standard input:
 *   tap <view id> | type <view id> <text> | ok (the dialog's positive button) | back
 *   | wait <seconds> | quit (or the end of the input)
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolor.cedalauncher.commons.Constant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        WebServer server = new WebServer(URI.create(Constant.IP_ADDRESS).getPort(), Paths.get("stubs/data"));
        open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!mScreens.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] word = line.trim().split(" ", 3);
            Activity screen = mScreens.peek().get();
            switch (word[0]) {
                case "tap":
                    view(screen, word[1]).performClick();
                    break;
                case "type":
                    ((TextView) view(screen, word[1])).setText(word.length > 2 ? word[2] : "");
                    break;
                case "ok":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    break;
                case "back":
                    screen.onBackPressed();
                    break;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(word[1])));
                    break;
                default:
                    System.out.println("? " + line);
            }
            settle();
        }
        server.stop();
    }

    private View view(Activity screen, String id) {
        return screen.findViewById(mApp.getResources().getIdentifier(id, "id", mApp.getPackageName()));
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // Intents for another package are only printed here; a device would start that app's
        // activity.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(mApp.getPackageName())) {
            System.out.println("-> started outside the app: " + intent + " " + intent.getExtras());
            return;
        }
        if (!mScreens.isEmpty()) {
            mScreens.peek().pause().stop();
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        mScreens.push(Robolectric.buildActivity(screen, intent).setup());
    }

    /** Lets the background requests end, follows the started and finished screens, and prints the top one. */
    private void settle() throws Exception {
        // Waits a fixed 20 rounds of 50 ms, about a second. A slower reply shows only after the
        // next command, whereas a device shows it on arrival.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
                open(next);
            }
            while (!mScreens.isEmpty() && mScreens.peek().get().isFinishing()) {
                mScreens.pop().pause().stop().destroy();
                if (!mScreens.isEmpty()) {
                    mScreens.peek().restart().resume();
                }
            }
        }
        if (mScreens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.println("== " + mScreens.peek().get().getClass().getSimpleName());
        print(mScreens.peek().get().getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + mApp.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

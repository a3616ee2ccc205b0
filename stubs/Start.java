/*
 * The start: does the host's part and no more. It installs the AndroidKeyStore stand-in, starts the
 * stand-in server, builds CensusActivity under Robolectric as the launcher does, runs the main
 * looper until the app is idle and prints the screen. -Dpress=1,2,... presses those buttons in
 * order (1 = RIPETI DIAGNOSTICA, 2 = RIPROVA INVIO), printing the screen after each.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.elralia.lab.CensusActivity;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        install();
        final Activity activity = Robolectric.buildActivity(CensusActivity.class).setup().get();
        System.out.println(screen(idle(activity)));
        for (String press : System.getProperty("press", "").split(",")) {
            if (press.trim().isEmpty()) continue;
            System.out.println("\n>>> press " + press.trim() + "\n");
            view(activity, 1, Integer.parseInt(press.trim()) - 1).performClick();
            System.out.println(screen(idle(activity)));
        }
    }

    /** The keystore stand-in and the stand-in server, once per process. */
    public static void install() throws Exception {
        Security.addProvider(new AndroidKeyStoreStub());
        CensusServer.start();
    }

    /** Runs the main looper until the run button is enabled again: no scan or send is running. */
    public static Activity idle(final Activity activity) throws InterruptedException {
        final long end = System.currentTimeMillis() + 120000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!view(activity, 1, 0).isEnabled() && System.currentTimeMillis() < end);
        return activity;
    }

    /** Title, buttons with their enabled state, status, progress and result, a line each. */
    public static String screen(final Activity activity) {
        final ProgressBar progress = (ProgressBar) view(activity, 3, -1);
        return text(activity, 0, -1) + "\n"
            + "[" + text(activity, 1, 0) + "] " + (view(activity, 1, 0).isEnabled() ? "enabled" : "disabled") + "\n"
            + "[" + text(activity, 1, 1) + "] " + (view(activity, 1, 1).isEnabled() ? "enabled" : "disabled") + "\n"
            + "Status: " + text(activity, 2, -1) + "\n"
            + "Progress: " + progress.getProgress() + "/" + progress.getMax()
            + (progress.isIndeterminate() ? " (indeterminate)" : "") + "\n"
            + "Result:\n" + text(activity, 4, 0);
    }

    /** The view at this place in the screen's one layout; child -1 is the row itself. */
    public static android.view.View view(final Activity activity, final int row, final int child) {
        final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final android.view.View at = root.getChildAt(row);
        return child < 0 ? at : ((ViewGroup) at).getChildAt(child);
    }

    /** The text of the TextView at this place, as view() finds it. */
    public static String text(final Activity activity, final int row, final int child) {
        return ((TextView) view(activity, row, child)).getText().toString();
    }
}

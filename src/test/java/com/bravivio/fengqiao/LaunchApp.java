package com.bravivio.fengqiao;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does (the package manager's launcher intent → FQApplication →
 * WelcomeActivity), lets the splash's 2 s pass and prints each screen it reaches. With -Dlaunch.user and
 * -Dlaunch.password it signs in on the login screen and goes on to the main screen.
 * Not matched by surefire's default includes; run with `mvn -q test-compile exec:java` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName() + ", server: " + System.getProperty("fengqiao.mainUrl"));
        Activity activity = show(intent);
        // At most three hops follow the first screen; the loop also ends as soon as a screen
        // starts nothing.
        for (int step = 0; step < 3 && activity != null; step++) {
            // Advancing the looper clock by 2 s fires delayed posts such as the splash timer,
            // which sleeping in real time would not.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            settle();
            String user = System.getProperty("launch.user");
            EditText etUserName = activity.findViewById(R.id.etUserName);
            // The form is filled in only when the user property is set and the screen's simple
            // name is LoginActivity; on screens without that id, findViewById gives null.
            if (user != null && etUserName != null && activity.getClass().getSimpleName().equals("LoginActivity")) {
                etUserName.setText(user);
                ((EditText) activity.findViewById(R.id.etPassword)).setText(System.getProperty("launch.password", ""));
                activity.findViewById(R.id.tvLogin).performClick();
                settle();
            }
            // Only starts made from this activity are seen; starts made from the application
            // context are not followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = show(next);
        }
    }

    /** Waits for the app's background answers (okhttp) and runs what they post on the main thread. */
    private static void settle() throws InterruptedException {
        // Unlike AppTest.settle, this waits a fixed 2 s (20 × 100 ms) and never checks okhttp for
        // pending calls.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        // Resolves the same way as AppTest.start: an implicit intent gets its component from the
        // manifest through the package manager.
        Intent explicit = intent.getComponent() != null ? intent
                : new Intent(intent).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).getComponentInfo().getComponentName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(explicit.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, explicit).setup();
        settle();
        Activity activity = controller.get();
        System.out.println("== " + cls.getName() + " title=" + activity.getTitle());
        dump(activity.getWindow().getDecorView(), "");
        return activity;
    }

    private static void dump(View v, String indent) {
        // Invisible and gone views are left out along with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // An id without a resource entry name throws NotFoundException, and the view is
                // then printed without a name.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins over hint: the hint is printed only for an empty TextView.
            if (t.getText().length() > 0) sb.append(" text=\"").append(t.getText()).append('"');
            else if (t.getHint() != null) sb.append(" hint=\"").append(t.getHint()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("fengqiao.mainUrl") == null) {
            AppServerListener.start(); // no server given: the stand-in in this process
        }
        // runClasses uses LaunchApp's RobolectricTestRunner, so launch sees the Application
        // declared in the manifest.
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}

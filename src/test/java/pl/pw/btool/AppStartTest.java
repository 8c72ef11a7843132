/*
 * Resolves the launcher intent from the app's own manifest, builds that activity, lets the main
 * looper run, and then checks the dashboard. Before the checks it prints a text dump of the screen
 * to standard output. describe walks the view tree depth first in child index order. drawnText
 * reads the label that a TextDrawable compound drawable paints beside a TextView, which is why the
 * car button's label is checked with drawnText rather than getText.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.ui.TextDrawable;

/**
 * Starts the app as Android does: the manifest's application, then the activity the launcher
 * intent resolves to. Prints what the dashboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void dashboardOpensFromLauncher() throws Exception {
        // Robolectric creates the application from the manifest, so the instanceof check proves
        // the manifest names BtoolApplication.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BtoolApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The resolved component's class name is loaded by reflection, and asSubclass throws
        // ClassCastException if the launcher entry is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(ActivityDashboard.class, launcher);

        // setup() drives the activity through create, start, resume and visible, with the launcher
        // intent as its starting intent.
        Activity dashboard = Robolectric.buildActivity(launcher, launch).setup().get();
        // the connection indicator and the delayed starts run from the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        StringBuilder screen = new StringBuilder();
        screen.append("application: ").append(app.getClass().getName()).append(" (").append(app.getPackageName()).append(")\n");
        screen.append("launcher: ").append(launcher.getName()).append("\n");
        screen.append("title: ").append(dashboard.getTitle()).append("\n");
        // The dump starts at android.R.id.content, the parent of the activity's own layout, so
        // window decor views are left out.
        describe(dashboard.findViewById(android.R.id.content), screen);
        // getNextStartedActivity removes the recorded intent from the queue, and "-" is printed
        // when nothing was started.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        screen.append("started next: ").append(next == null ? "-" : next.getComponent().getClassName()).append("\n");
        System.out.print(screen);

        assertEquals(app.getString(R.string.btn_car_choose), drawnText(dashboard.findViewById(R.id.btn_car_selection)));
        assertTrue(dashboard.findViewById(R.id.goto_tc_btn).isEnabled());
        assertTrue(dashboard.findViewById(R.id.goto_tc_btn).isShown());
    }

    /**
     * Visible texts in screen order; buttons with their state, and the texts drawn beside them.
     */
    private static void describe(View view, StringBuilder out) throws Exception {
        // Returning here also skips the view's whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it must be tested first or buttons would be printed as plain
        // text without their state.
        if (view instanceof Button) {
            String drawn = drawnText((Button) view);
            out.append(view.isEnabled() ? "[enabled]  " : "[disabled] ").append(((Button) view).getText())
                    .append(drawn == null || drawn.isEmpty() ? "" : " " + drawn).append("\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A TextView with empty text matches none of the branches and prints nothing.
            out.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String drawnText(TextView view) throws Exception {
        // The four slots (left, top, right, bottom) may be null, and null fails instanceof. The
        // first TextDrawable found wins.
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable instanceof TextDrawable) {
                // This needs a String field named text; otherwise the reflection exception fails
                // the test.
                Field text = TextDrawable.class.getDeclaredField("text");
                text.setAccessible(true);
                return (String) text.get(drawable);
            }
        }
        return null;
    }
}

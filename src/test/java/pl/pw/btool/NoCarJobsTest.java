/*
 * Runs jobs that need no car through real activities under Robolectric. Each test builds
 * ActivityDashboard and triggers a menu item or a click. follow then takes the next started
 * Intent, checks its target class and builds that activity, so screens chain as they do for a
 * user. idle advances the main looper by a set time so posted work runs. The tests cover the files
 * manager's list, preview, chart, export and delete; the ten-tap expert switch; a licence code
 * refused when verification fails; the problem report intent with the app log; and the
 * subscription tab without a store.
 */
package pl.pw.btool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.subscription.GpSubscriptionTab;

/**
 * Jobs that need no car, each started from the dashboard as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoCarJobsTest {

    /**
     * Runs the main looper's tasks due within ms of clock time, advancing the clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity the dashboard (or another screen) started last, built and resumed. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Idling first lets the click's posted work start the activity; getNextStartedActivity
        // then takes that intent from the queue, so each call sees the next one.
        idle(200);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static ActivityDashboard dashboard() {
        return Robolectric.buildActivity(ActivityDashboard.class).setup().get();
    }

    @Test
    public void filesAreListedPreviewedChartedExportedAndDeleted() throws Exception {
        // The log is written in the app's home directory before the dashboard is built, so the
        // files manager lists it.
        File home = new File(AppConfig.getInstance(RuntimeEnvironment.getApplication())
                .getString(AppConfig.ConfigKey.APP_HOME_DIR));
        File log = new File(home, "live.csv");
        // Row 2's rpm column is 900.5 and its time is 2; the chart checks below use both.
        Files.write(log.toPath(), "time;rpm;boost;temp\n1;800.5;1.0;80\n2;900.5;1.2;81\n".getBytes(StandardCharsets.UTF_8));

        ActivityDashboard dashboard = dashboard();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.action_files_export));
        ActivityFilesManager files = follow(dashboard, ActivityFilesManager.class);
        TableLayout table = files.findViewById(R.id.tbl_files_export_selection);
        // With one file in the directory, row 0 is that file.
        TableRow row = (TableRow) table.getChildAt(0);
        CheckBox check = (CheckBox) row.getChildAt(0);
        assertEquals("live.csv", check.getText().toString());

        // Child 1 of a row opens the preview, child 2 the chart, and child 0 is the check box that
        // marks it for export.
        row.getChildAt(1).performClick();
        ActivityFilePreview preview = follow(files, ActivityFilePreview.class);
        assertTrue(((TextView) preview.findViewById(R.id.tv_file_preview)).getText().toString()
                .startsWith("time;rpm;boost;temp\n1;800.5"));

        row.getChildAt(2).performClick();
        ActivityLogView logView = follow(files, ActivityLogView.class);
        LineData chart = ((LineChart) logView.findViewById(R.id.chart_log_view)).getLineData();
        // Data set 1 is the rpm column, the second header field; its entry 1 is the second data
        // row, 900.5.
        assertEquals("rpm", chart.getDataSets().get(1).getLabel());
        assertEquals(900.5f, chart.getDataSets().get(1).getEntryForIndex(1).getY(), 0.001f);
        // each point is labelled with the time of its own row
        assertEquals("2", ((LineChart) logView.findViewById(R.id.chart_log_view)).getXAxis().getValueFormatter()
                .getFormattedValue(chart.getDataSets().get(1).getEntryForIndex(1).getX()));

        check.setChecked(true);
        files.findViewById(R.id.btn_files_export_ok).performClick();
        // The export is read back by MediaStore id 1 in Downloads and must match the source byte
        // for byte.
        try (InputStream exported = files.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))) {
            assertArrayEquals(Files.readAllBytes(log.toPath()), exported.readAllBytes());
        }

        // Delete asks for confirmation; the positive button removes the file, and the 100 ms idle
        // lets the table refresh to empty.
        files.findViewById(R.id.btn_files_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(log.exists());
        assertEquals(0, table.getChildCount());
    }

    @Test
    public void tenTapsInWhatsNewTurnExpertModeOn() {
        ActivityDashboard dashboard = dashboard();
        dashboard.findViewById(R.id.tv_app_version).performClick();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew instanceof DialogWhatsNew && whatsNew.isShowing());
        TextView version = whatsNew.findViewById(R.id.tv_whats_new_version);
        assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());
        // Nine taps leave expert mode off, and the tenth turns it on, so exactly ten taps are
        // needed.
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        assertFalse(AppConfig.getInstance(dashboard).isExpertMode());
        version.performClick();
        assertTrue(AppConfig.getInstance(dashboard).isExpertMode());
    }

    @Test
    public void licenceCodeIsRefusedAndNothingIsStored() throws Exception {
        // The licence check URL is fixed in the code: its requests go through a proxy on a closed
        // local port, so they fail here without leaving the machine.
        int closedPort;
        // Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The proxy properties are cleared in finally so later tests in the same JVM connect as
        // usual.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            ActivityDashboard dashboard = dashboard();
            dashboard.findViewById(R.id.tv_subscribe_link).performClick();
            ActivityAppActivationMain activation = follow(dashboard, ActivityAppActivationMain.class);
            ((EditText) activation.findViewById(R.id.et_licence_no)).setText("ABCD-1234");
            activation.findViewById(R.id.btn_licence_verify).performClick();
            TextView info = activation.findViewById(R.id.tv_licence_validation_info);
            // Up to 100 rounds, each sleeping 50 ms for the background request and idling 10 ms
            // for its posted result, about 6 s at most.
            for (int i = 0; i < 100 && info.getText().length() == 0; i++) {
                Thread.sleep(50);
                idle(10);
            }
            // On failure the info shows the failure label, no licence number is stored, the
            // checker still refuses, and verify stays enabled for another try.
            assertEquals(activation.getString(R.string.lbl_licence_failure), info.getText().toString());
            assertEquals("", AppConfig.getInstance(activation).getString(AppConfig.ConfigKey.LICENCE_NO));
            assertFalse(LicenceChecker.isValid(activation));
            assertTrue(activation.findViewById(R.id.btn_licence_verify).isEnabled());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void problemReportCarriesTextAndAppLog() throws Exception {
        // The app log is written under this name in the external files dir, where the report reads
        // it from.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "btool-app.log");
        Files.write(log.toPath(), "log line\n".getBytes(StandardCharsets.UTF_8));

        ActivityDashboard dashboard = dashboard();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_problem));
        // The report is a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(dashboard.getString(R.string.lbl_problem_description) + ": \n"));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log goes out as a content URI of the app's provider, with read permission granted to
        // the receiver, instead of a file path.
        assertEquals("pl.pw.btool.lite.ngp.provider", attached.getAuthority());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI through the content resolver must return exactly the log written above.
        try (InputStream in = dashboard.getContentResolver().openInputStream(attached)) {
            assertEquals("log line\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void playSubscriptionWithoutStoreStaysUnpaid() {
        ActivityDashboard dashboard = dashboard();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.action_app_subscription));
        ActivityAppActivationMain activation = follow(dashboard, ActivityAppActivationMain.class);
        // This product sells no Play subscription (LiteNoGpProductFeatures.hasGpSub), so its host
        // shows the code tab alone; the subscription tab is put into the same host here.
        assertEquals(1, ((ViewPager) activation.findViewById(R.id.app_activation_pager)).getAdapter().getCount());
        GpSubscriptionTab tab = new GpSubscriptionTab();
        // commitNow attaches the tab at once; the 1500 ms idle gives it time to report that the
        // store is missing.
        activation.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        idle(1500);
        assertEquals("Subscription not Supported. Please Update Play Store", ShadowToast.getTextOfLatestToast());
        // Without a store, the subscribe button and success image stay hidden and no licence
        // becomes valid.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.btn_app_subscribe).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.img_success).getVisibility());
        assertFalse(LicenceChecker.isValid(activation));
    }
}

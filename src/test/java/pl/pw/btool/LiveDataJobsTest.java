/*
 * Runs the live data screen end to end under Robolectric. Each test writes tab selections or a
 * licence into the config and connects ConnectedApp to the E90 D71N47A0 engine using the arguments
 * in CAR. It then opens ActivityLiveData from the dashboard button and polls table cells through
 * waitForValue until a reading replaces the placeholder. The row and selectionBox helpers reach
 * views by fixed child positions, so they depend on the layouts' order. The selection screen,
 * user-defined parameters, CSV logging and the chart are each shown refused with the full-version
 * dialog without a licence, and working after storeLicence.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.livedata.ActivityUserLiveDataConfig;
import pl.pw.btool.utils.EpochDay;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.testing.ConnectedApp;

/**
 * Live data of the engine ECU 12. A value is read by defining block 10 with its address (2C 10 00 05 for the coolant
 * temperature), then by reading the block (2C 10); both answer 0x64 bytes here: coolant 100 - 40 = 60 degrees.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDataJobsTest {

    /**
     * ECU 12 answers, and the --data rule gives every 2C10 request sent to it the eight 0x64
     * bytes, so each parameter read through block 10 gets the value described above.
     */
    private static final String[] CAR = {"--ecu", "12", "--data", "12:2C10=6464646464646464"};

    /**
     * Names are kept in argument order without duplicates and saved under the key for that tab
     * index; tests use tabs 0 to 3. The config must be written before openLiveData so that the
     * screen starts with these selections.
     */
    private static void select(int tab, LiveDataRequest... params) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (LiveDataRequest p : params) {
            names.add(p.name());
        }
        ConnectedApp.config().setValue(AppConfig.LIVE_DATA_SELECTED_PARAMS[tab], names);
    }

    /** Name, value and unit shown in a row of a tab. */
    static String[] row(ConnectedApp app, int tab, int row) {
        ViewPager pager = app.top().findViewById(R.id.live_data_pager);
        // getItem(tab) yields the tab's fragment; until its view is built, getView() is null and
        // this chain throws NullPointerException, which waitForValue counts as not ready.
        ViewGroup table = ((ActivityLiveDataTab) ((ActivityLiveData.ViewPagerAdapter) pager.getAdapter()).getItem(tab))
                .getView().findViewById(R.id.tbl_live_data);
        // Each row holds the name, value and unit TextViews as children 0, 1 and 2.
        ViewGroup tr = (ViewGroup) table.getChildAt(row);
        return new String[]{((TextView) tr.getChildAt(0)).getText().toString(), ((TextView) tr.getChildAt(1)).getText().toString(),
                ((TextView) tr.getChildAt(2)).getText().toString()};
    }

    static String waitForValue(ConnectedApp app, int tab, int row) {
        // The value cell shows -1 or -1.0 until a reading arrives; the row is looked up afresh on
        // each call, so a rebuilt table is seen.
        app.waitUntil("value in tab " + tab, () -> {
            try {
                return !"-1".equals(row(app, tab, row)[1].trim()) && !row(app, tab, row)[1].contains("-1.0");
            } catch (NullPointerException e) {
                return false; // tab not built yet
            }
        });
        // The cell is read again after the wait; callers trim it, since the shown value may carry
        // spaces around the number.
        return row(app, tab, row)[1];
    }

    /**
     * An expiry 30 epoch days ahead, with a licence number, passes LicenceChecker, unlike an
     * expiry of today.
     */
    private static void storeLicence() {
        ConnectedApp.config().setValue(AppConfig.ConfigKey.LICENCE_NO, "L-TEST");
        ConnectedApp.config().setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) EpochDay.now() + 30);
    }

    private static ConnectedApp openLiveData() throws Exception {
        // waitFor returns once ActivityLiveData is the top activity, so callers can look up its
        // views right away.
        ConnectedApp app = ConnectedApp.connected(CarEngine.E90_D71N47A0, CAR);
        app.click(R.id.go_to_livedata_btn);
        app.waitFor(ActivityLiveData.class);
        return app;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void assertFullVersionOnly(ConnectedApp app) {
        // The refusal is the latest AlertDialog; dismissing it lets the next check find a new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.top().getString(R.string.msg_only_in_full_version), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    /** The selection screen's check box for a parameter name. */
    private static CheckBox selectionBox(ConnectedApp app, String name) {
        ViewGroup table = app.top().findViewById(R.id.tbl_live_data_selection);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each table child wraps a line whose child 0 is the check box; child 1 is the button
            // that userDefinedParameterIsRead clicks to edit an entry.
            ViewGroup line = (ViewGroup) ((ViewGroup) table.getChildAt(i)).getChildAt(0);
            if (((CheckBox) line.getChildAt(0)).getText().toString().equals(name)) {
                return (CheckBox) line.getChildAt(0);
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void valuesOfEachTab() throws Exception {
        // One parameter or more per tab, so each of the four tabs has a row 0 to read.
        select(0, LiveDataRequest.CoolantTemperature, LiveDataRequest.Rpm);
        select(1, LiveDataRequest.BatteryVoltage);
        select(2, LiveDataRequest.BoostPressureActual);
        select(3, LiveDataRequest.Mileage);
        try (ConnectedApp app = openLiveData()) {
            // Coolant: 0x64 = 100, minus 40, shown as 60 once trimmed.
            assertEquals("60", waitForValue(app, 0, 0).trim());
            assertEquals(LiveDataRequest.CoolantTemperature.getName(), row(app, 0, 0)[0]);
            assertEquals(LiveDataRequest.Rpm.getName(), row(app, 0, 1)[0]);
            // Only that the engine-speed cell got a reading; its value is not compared.
            waitForValue(app, 0, 1);
            TabLayout tabs = app.top().findViewById(R.id.live_data_tabs);
            LiveDataRequest[] others = {LiveDataRequest.BatteryVoltage, LiveDataRequest.BoostPressureActual, LiveDataRequest.Mileage};
            for (int i = 1; i < 4; i++) {
                // Selecting the tab lets its fragment be built and read; tab i's first row must
                // carry others[i - 1].
                tabs.getTabAt(i).select();
                waitForValue(app, i, 0);
                assertEquals(others[i - 1].getName(), row(app, i, 0)[0]);
            }
        }
    }

    @Test
    public void valuesSavedToFileAndCopied() throws Exception {
        select(0, LiveDataRequest.CoolantTemperature);
        try (ConnectedApp app = openLiveData()) {
            waitForValue(app, 0, 0);
            app.menu(R.id.menu_save_to_file);
            // The toast is this message, a space, then the file path, so the path is what follows
            // the prefix.
            String created = app.top().getString(R.string.msg_file_created) + " ";
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, toast.startsWith(created));
            // The file holds the value with one decimal and its unit, unlike the rounded 60 in the
            // table.
            String line = LiveDataRequest.CoolantTemperature.getName() + " 60.0 °C";
            assertTrue(read(toast.substring(created.length())).contains(line));

            // Copying puts the same text on the clipboard, so the same line is looked for there.
            app.menu(R.id.menu_item_copy);
            ClipboardManager clipboard = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(line));
        }
    }

    @Test
    public void parameterChosenOnSelectionScreenIsRead() throws Exception {
        try (ConnectedApp app = openLiveData()) {
            app.menu(R.id.menu_item_live_data_config);
            app.waitFor(ActivityLiveDataSelection.class);
            selectionBox(app, LiveDataRequest.CoolantTemperature.getName()).performClick();
            // Without a licence, OK is refused and the selection screen stays open, so OK can be
            // pressed again below.
            app.click(R.id.btn_live_data_select_ok);
            assertFullVersionOnly(app);

            // The licence is stored while the screen is open; the next OK accepts it, so the check
            // runs on each click.
            storeLicence();
            app.click(R.id.btn_live_data_select_ok);
            app.waitFor(ActivityLiveData.class);
            assertEquals("60", waitForValue(app, 0, 0).trim());
            assertEquals(LiveDataRequest.CoolantTemperature.getName(), row(app, 0, 0)[0]);
        }
    }

    /** A user-defined parameter at the coolant temperature's address: the raw byte, 0x64 = 100. */
    @Test
    public void userDefinedParameterIsRead() throws Exception {
        // The licence is stored first; the selection screen and user-defined entries are otherwise
        // refused.
        storeLicence();
        try (ConnectedApp app = openLiveData()) {
            app.menu(R.id.menu_item_live_data_config);
            app.waitFor(ActivityLiveDataSelection.class);
            CheckBox user1 = selectionBox(app, LiveDataRequest.UserDefined1.getName());
            ((ViewGroup) user1.getParent()).getChildAt(1).performClick();
            ActivityUserLiveDataConfig config = app.waitFor(ActivityUserLiveDataConfig.class);
            ((EditText) config.findViewById(R.id.input_uldp_name)).setText("Coolant raw");
            ((EditText) config.findViewById(R.id.input_uldp_address)).setText("00 05");
            // Address 00 05 is the coolant address used when defining block 10 above, so the user
            // parameter reads the same byte.
            app.click(R.id.btn_save_config);

            app.waitFor(ActivityLiveDataSelection.class);
            // A defined entry is shown as an asterisk, the user's name and the built-in name in
            // parentheses; the table row uses the same text.
            String shown = "*Coolant raw (" + LiveDataRequest.UserDefined1.getName() + ")";
            CheckBox defined = selectionBox(app, shown);
            assertTrue("a user can tick only an enabled box", defined.isEnabled());
            defined.performClick();
            app.click(R.id.btn_live_data_select_ok);
            app.waitFor(ActivityLiveData.class);
            // The raw byte with no conversion: 0x64 gives 100.0, not the 60 of the built-in
            // coolant parameter.
            assertEquals("100.0", waitForValue(app, 0, 0).trim());
            assertEquals(shown, row(app, 0, 0)[0]);
        }
    }

    @Test
    public void csvLoggingAndChartAreFullVersionOnly() throws Exception {
        select(0, LiveDataRequest.CoolantTemperature);
        try (ConnectedApp app = openLiveData()) {
            // Without a licence, both menu items stop at the full-version dialog before any
            // logging or chart starts.
            app.menu(R.id.menu_item_toggle_logging);
            assertFullVersionOnly(app);
            app.menu(R.id.menu_item_chart);
            assertFullVersionOnly(app);
        }
    }

    @Test
    public void csvLoggingAndChartWithLicence() throws Exception {
        storeLicence();
        select(0, LiveDataRequest.CoolantTemperature);
        try (ConnectedApp app = openLiveData()) {
            waitForValue(app, 0, 0);
            app.menu(R.id.menu_item_toggle_logging);
            // Toggling first opens DialogLiveDataLogger, where the interval is entered before
            // logging starts.
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm instanceof DialogLiveDataLogger);
            ((EditText) confirm.findViewById(R.id.et_data_logging_interval)).setText("0.2");
            confirm.findViewById(R.id.btn_dialog_ok).performClick();
            String toast = ShadowToast.getTextOfLatestToast();
            // The confirmation toast ends with ": " and the path of the CSV file.
            String path = toast.substring(toast.lastIndexOf(": ") + 2);
            // Waits for more than three CRLF lines, the header and at least three rows; reads that
            // fail before the file exists count as not ready.
            app.waitUntil("logged rows", () -> {
                try {
                    return read(path).split("\r\n").length > 3;
                } catch (Exception e) {
                    return false;
                }
            });
            // Toggling again stops the logging, so the file is read after its last write.
            app.menu(R.id.menu_item_toggle_logging);
            String[] csv = read(path).split("\r\n");
            // Header: byte order mark, Time, then the quoted name with its unit in brackets,
            // joined by semicolons.
            assertEquals("\uFEFFTime;\"" + LiveDataRequest.CoolantTemperature.getName() + " [°C]\"", csv[0]);
            // Each row: clock time with milliseconds, the value with two decimals, then a trailing
            // semicolon.
            assertTrue(csv[1], csv[1].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3};60\\.00;"));

            app.menu(R.id.menu_item_chart);
            Dialog chart = ShadowDialog.getLatestDialog();
            assertTrue(chart instanceof DialogLiveDataChart);
            LineChart lineChart = chart.findViewById(R.id.chart_live_data);
            // More than two points are needed so that entry index 2 exists for the next check.
            app.waitUntil("chart points", () -> lineChart.getLineData().getDataSets().get(0).getEntryCount() > 2);
            assertEquals(60f, lineChart.getLineData().getDataSets().get(0).getEntryForIndex(2).getY(), 0f);
            Entry latest = lineChart.getLineData().getDataSets().get(0).getEntryForIndex(lineChart.getLineData().getDataSets().get(0).getEntryCount() - 1);
            // The x axis formatter turns the latest point's x into its time label, which must not
            // be empty.
            assertFalse("the latest point has its time label", lineChart.getXAxis().getValueFormatter().getFormattedValue(latest.getX()).isEmpty());
            chart.findViewById(R.id.btn_close).performClick();
        }
    }
}

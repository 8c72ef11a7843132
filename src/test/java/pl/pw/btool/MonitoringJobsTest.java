package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sccomponents.gauges.ScLinearGauge;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.utils.EpochDay;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.testing.ConnectedApp;

/**
 * The monitoring screens of the full version, each opened from the dashboard against the car stand-in. Each test
 * stores a licence in the config first, as an activation would; E90 N47 (D71N47A0) has DPF, injector corrections,
 * actual/expected pairs and power management, E90 N53 (MSD80) is the petrol engine with a NOx catalyst.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringJobsTest {

    private static final CarEngine DIESEL = CarEngine.E90_D71N47A0;
    private static final CarEngine PETROL = CarEngine.E90_N53;

    private static void storeLicence() {
        AppConfig config = ConnectedApp.config();
        config.setValue(ConfigKey.LICENCE_NO, "L-1");
        config.setValue(ConfigKey.LICENCE_EXPIRATION, (int) EpochDay.now() + 30);
    }

    private static String text(ConnectedApp app, int viewId) {
        return ((TextView) app.top().findViewById(viewId)).getText().toString();
    }

    /** Repeats a hex value n times, comma-separated, for the stand-in's changing values. */
    private static String times(int n, String hex) {
        return String.join(",", Collections.nCopies(n, hex));
    }

    @Test
    public void dpfMonitorShowsSootAndSendsRegenerationRequest() throws Exception {
        storeLicence();
        // every block read of the E-series DDE starts with 2C 10: soot 0x0800 * 0.015259 g = 31.25 g of 60 g
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--verbose", "--data", "12:2C10=0800")) {
            app.click(R.id.goto_dpf_btn);
            ActivityDpfMonitor monitor = app.waitFor(ActivityDpfMonitor.class);
            ScLinearGauge gauge = monitor.findViewById(R.id.sootGauge);
            app.waitUntil("soot on the gauge", () -> gauge.getHighValue() == 52);
            assertEquals("52%", gauge.getTextTokens()[0]);
            assertEquals(String.format(MotorEcu.LiveDataRequest.DpfSootMass.getFormat(), 0x800 * 0.015259), text(app, 12000));

            app.click(R.id.dpf_regeneration_btn);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof DialogRegenConfirmation);
            dialog.findViewById(R.id.btn_dialog_ok).performClick();
            app.waitUntil("regeneration request at the ECU", () -> app.car.output().contains("> 8012F16330500806050000"));
        }
    }

    /** DPF monitor, its details, then the back-pressure test started; the DPF block (2C 10) reads soot 0x0800. */
    private static ActivityDpfBackpressure startBackPressureTest(ConnectedApp app) {
        app.click(R.id.goto_dpf_btn);
        app.waitFor(ActivityDpfMonitor.class);
        app.click(R.id.btn_more);
        app.waitFor(ActivityDpfDetails.class);
        // remaining distance, the fourth row: 0x0800 * 10 km
        app.waitUntil("DPF details read", () -> text(app, 12003).equals(String.format(" %.2f", 20480.0)));

        app.click(R.id.dpf_backpressure_btn);
        ActivityDpfBackpressure test = app.waitFor(ActivityDpfBackpressure.class);
        app.click(R.id.btn_start_test);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return test;
    }

    @Test
    public void dpfDetailsThenBackPressureTestFillsItsResults() throws Exception {
        storeLicence();
        // the engine speed steps through idle, 2000, 3000 and 4000 rpm (raw = rpm * 2) and over again
        String rpm = String.join(",", times(12, "0708"), times(4, "0FA0"), times(4, "1770"), times(4, "1F40"));
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--data", "12:2C10=0800",
                "--data", "12:2C101881=" + rpm, "--data", "12:2C100426=5DC0")) {
            ActivityDpfBackpressure test = startBackPressureTest(app);
            app.waitUntil("back-pressure test done", () -> text(app, R.id.output_text).equals(test.getString(R.string.msg_done)));
            int[] steps = {900, 2000, 3000, 4000};
            for (int i = 0; i < steps.length; i++) {
                assertEquals(" " + steps[i], text(app, 21000 + i));
                // 0x5DC0 * 0.045777 - 1000 hPa
                assertEquals(" 98", text(app, 23000 + i));
            }
        }
    }

    @Test
    public void backPressureStepTakesEachReadingOnce() throws Exception {
        storeLicence();
        // the engine stays at idle: the idle step ends after 5 * 4 engine-speed readings, the next step waits for 2000 rpm
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--verbose", "--data", "12:2C10=0800",
                "--data", "12:2C101881=0708", "--data", "12:2C100426=5DC0")) {
            int readsBefore = app.car.output().split("F12C101881").length;
            ActivityDpfBackpressure test = startBackPressureTest(app);
            String nextStep = test.getString(R.string.msg_dpf_backpressure_test_keep_rpm_speed, 2000);
            app.waitUntil("idle step done", () -> text(app, R.id.output_text).equals(nextStep));
            int reads = app.car.output().split("F12C101881").length - readsBefore;
            assertTrue(reads + " engine-speed readings", reads >= 20);
        }
    }

    @Test
    public void noxMonitorStartsAndEndsRegenerationThenDetails() throws Exception {
        storeLicence();
        // 33 2D: desulphurization status 8 at byte 5, catalyst status 3 at byte 6
        try (ConnectedApp app = ConnectedApp.connected(PETROL, "--ecu", "12", "--verbose", "--data", "12:332D=0803")) {
            app.click(R.id.goto_nox_btn);
            app.waitFor(ActivityNoxMonitor.class);
            app.click(R.id.nox_regen_btn);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
            app.waitUntil("regeneration start at the ECU", () -> app.car.output().contains("> 8312F1312D00"));

            app.click(R.id.nox_regen_btn);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.cb_end_regen).performClick();
            dialog.findViewById(R.id.btn_dialog_ok).performClick();
            app.waitUntil("regeneration end at the ECU", () -> app.car.output().contains("> 8212F1322D"));

            app.click(R.id.btn_more);
            app.waitFor(ActivityNoxDetails.class);
            app.waitUntil("NOx details read", () -> text(app, 12001).equals(" 3"));
            assertEquals(" 8", text(app, 12002));
        }
    }

    @Test
    public void injectorCorrectionsReadInTestMode() throws Exception {
        storeLicence();
        // 800 rpm (block 2C 10 read again) lets the test mode start; cylinder 1 correction 0x8010 * 0.003052 - 100 mg/stk
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--verbose", "--data", "12:2C10=0640",
                "--data", "12:2C10149C=8010")) {
            app.click(R.id.goto_injectors);
            ActivityInjectorsAdjustments screen = app.waitFor(ActivityInjectorsAdjustments.class);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.waitUntil("test mode started", () -> app.car.output().contains("> 8312F1318500"));
            String format = MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk.getFormat();
            app.waitUntil("corrections read", () -> text(app, 12000).equals(String.format(format, 0x8010 * 0.003052 - 100)));
            assertEquals(screen.getString(R.string.lbl_param_injector) + " 4", text(app, 11003));

            screen.getOnBackPressedDispatcher().onBackPressed();
            app.waitUntil("test mode stopped", () -> app.car.output().contains("> 8212F13285"));
        }
    }

    @Test
    public void actualExpectedShowsPairFromTheCar() throws Exception {
        storeLicence();
        ConnectedApp.config().setValue(ConfigKey.ACTUAL_EXPECTED_SELECTED_PAR, Collections.singleton("RailPressureActual"));
        // rail pressure actual (0672) and expected (0641) read in one block (2C 10, defined by the first read):
        // 0x1000 and 0x2000 * 0.045777 bar in answer to every read of it
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--data", "12:2C10=10002000")) {
            app.click(R.id.goto_actual_expected);
            app.waitFor(ActivityActualExpected.class);
            String format = MotorEcu.LiveDataRequest.RailPressureActual.getFormat();
            app.waitUntil("actual value", () -> text(app, 12000).equals(String.format(format, 0x1000 * 0.045777)));
            assertEquals(String.format(format, 0x2000 * 0.045777), text(app, 13000));
        }
    }

    @Test
    public void batteryShowsPowerManagementValues() throws Exception {
        storeLicence();
        // 22 40 23: capacity 90 Ah, SOH loss 0x0A * 0.39062 %, SOC 0xC8 * 0.39062 %
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--data", "12:224023=5A0AC8")) {
            app.click(R.id.goto_battery);
            app.waitFor(ActivityBattery.class);
            app.waitUntil("capacity", () -> text(app, 12000).equals("90"));
            assertEquals(String.format("%.0f", 0xC8 * 0.39062), text(app, 12001));
            assertEquals(String.format("%.0f", 100 - 0x0A * 0.39062), text(app, 12002));
        }
    }

    @Test
    public void accelerationTimerTimesStagesFromVehicleSpeed() throws Exception {
        storeLicence();
        // the car speeds up from 0 to 210 km/h in steps of 30 and starts over (raw = km/h / 0.004578)
        String speeds = String.join(",", times(20, "0000"), times(20, "1999"), times(20, "3332"), times(20, "4CCB"),
                times(20, "6664"), times(20, "7FFD"), times(20, "9996"), times(20, "B32F"));
        try (ConnectedApp app = ConnectedApp.connected(DIESEL, "--ecu", "12", "--data", "12:2C10=" + speeds)) {
            app.click(R.id.goto_acceleration_test);
            app.waitFor(ActivityAcceleration.class);
            // stages 0-100, 100-140, 140-200, all timed in one pass of the speeds (well under 10 s)
            for (int i = 0; i < 3; i++) {
                int row = 12000 + i;
                app.waitUntil("stage " + i + " timed", 10_000, () -> !text(app, row).equals("--") && Double.parseDouble(text(app, row)) > 0);
            }
            assertEquals("0 - 100", text(app, 11000));
        }
    }

    @Test
    public void withoutLicenceMonitorsStayDisabledAndDpfMonitorSendsBack() throws Exception {
        try (ConnectedApp app = new ConnectedApp(DIESEL, "--ecu", "12")) {
            for (int id : new int[]{R.id.goto_dpf_btn, R.id.goto_nox_btn, R.id.goto_injectors, R.id.goto_actual_expected, R.id.goto_battery}) {
                assertFalse(app.top().findViewById(id).isEnabled());
            }
            assertEquals(View.VISIBLE, app.top().findViewById(R.id.upgrade_panel).getVisibility());
            // the DPF notification opens the monitor directly
            app.top().startActivity(new Intent(app.top(), ActivityDpfMonitor.class));
            app.waitFor(ActivityDpfMonitor.class);
            app.waitFor(ActivityDashboard.class);
        }
    }
}

/*
 * Exercises the fault-code screens against a simulated car. It reads the engine alone and then
 * every module, clears one module and then all, saves and copies the report, and reads and clears
 * a single module on its own screen. Every test reads results the same way: rows() flattens each
 * table row into one string of its texts, and faultsOf() slices out the rows that follow a given
 * module's row. openTroubleCodes() connects the E90 described by CAR and opens the screen; run()
 * clicks a button, waits, and returns the rows then shown.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.testing.ConnectedApp;

/** Fault codes from the dashboard: the engine ECU 12 and the CAS 40 are in the car (E90), no other module. */
@RunWith(RobolectricTestRunner.class)
public class TroubleCodesJobsTest {

    /** The CAS answers the ident with VMDI 06A0 (ident bytes 8 and 9), the E87 CAS of its table. */
    private static final String[] CAR = {"--ecu", "12", "--ecu", "40", "--faults", "12:4A3B,2AAF", "--faults", "40:A0B4",
            "--ident", "40:000000000000000006A04141000000000000"};
    /**
     * A module row reads as its two texts joined by one space, which is the form rows() produces
     * for a module line.
     */
    private static final String MOTOR = "MOTOR module.motor";
    private static final String CAS = "CAS module.cas";

    /** The texts of each row of the screen's table. */
    static List<String> rows(ConnectedApp app) {
        List<String> rows = new ArrayList<>();
        // The table of whichever activity is on top, so the same helper serves both the list
        // screen and the single-module screen.
        ViewGroup table = app.top().findViewById(R.id.tbl_items_list);
        for (int i = 0; i < table.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(table.getChildAt(i), sb);
            // The space texts() appends after each TextView is trimmed here, so a row with texts
            // "MOTOR" and "module.motor" becomes "MOTOR module.motor".
            rows.add(sb.toString().trim());
        }
        return rows;
    }

    /**
     * Depth-first walk: a TextView adds its text and a space, a ViewGroup recurses into its
     * children in order, and any other view adds nothing.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The result rows under a module's row. */
    static List<String> faultsOf(List<String> rows, String module) {
        List<String> faults = new ArrayList<>();
        // Scanning stops at the next row containing " module." or at the end of the table. If the
        // module row is absent, indexOf gives -1 and the scan starts at row 0, so it returns the
        // rows above the first module row instead of an empty list.
        for (int i = rows.indexOf(module) + 1; i < rows.size() && !rows.get(i).contains(" module."); i++) {
            faults.add(rows.get(i));
        }
        return faults;
    }

    /**
     * The rows are read only after clickAndWait returns, so they hold the finished job's results.
     */
    static List<String> run(ConnectedApp app, int buttonId) {
        app.clickAndWait(buttonId);
        return rows(app);
    }

    private static ConnectedApp openTroubleCodes() throws Exception {
        ConnectedApp app = ConnectedApp.connected(CarEngine.E90_D71N47A0, CAR);
        app.click(R.id.goto_tc_btn);
        app.waitFor(ActivityTroubleCodes.class);
        return app;
    }

    @Test
    public void readEngineThenAllModules() throws Exception {
        try (ConnectedApp app = openTroubleCodes()) {
            app.click(R.id.read_tc_btn);
            // Checked right after the click, while the scan is still running.
            assertFalse("no second scan while one runs", app.top().findViewById(R.id.read_tc_btn).isEnabled());
            // Taken straight after the click, so that the wait below watches this scan's progress
            // dialog and not a later one.
            Dialog progress = ShadowDialog.getLatestDialog();
            app.waitUntil("scan done", () -> !progress.isShowing());
            List<String> rows = rows(app);
            assertEquals(List.of("4A3B", "2AAF"), faultsOf(rows, MOTOR));
            // Without a module selection only the engine is read, so the CAS row gets no result
            // rows even though the car holds A0B4.
            assertEquals(List.of(), faultsOf(rows, CAS));

            app.click(R.id.cb_select_all_modules);
            rows = run(app, R.id.read_tc_btn);
            assertEquals(List.of("4A3B", "2AAF"), faultsOf(rows, MOTOR));
            assertEquals(List.of("A0B4"), faultsOf(rows, CAS));
            // KOMBI is in the module list but not in the car, so its single row is the no-response
            // status, a colon and the details.
            List<String> kombi = faultsOf(rows, "KOMBI module.kombi");
            assertEquals(1, kombi.size());
            assertTrue(kombi.get(0), kombi.get(0).startsWith(JobStatus.NO_RESPONSE.getLocalizedValue() + ": "));
        }
    }

    /** Clear-all is a functional job of the F-series (UDS) fault memory, so this car is an F30 with a FEM. */
    @Test
    public void clearSelectedThenClearAll() throws Exception {
        try (ConnectedApp app = ConnectedApp.connected(CarEngine.F30_D72N47A0,
                "--ecu", "12:uds", "--ecu", "40:uds", "--faults", "12:4A3B01,2AAF02", "--faults", "40:A0B403")) {
            app.click(R.id.goto_tc_btn);
            String noFaults = app.waitFor(ActivityTroubleCodes.class).getString(R.string.msg_no_faults_codes);
            String fem = "FEM module.fem";
            // The first clear runs with the default selection, which the read below shows to be
            // the engine only.
            run(app, R.id.clear_tc_btn);
            // On this screen the selection checkboxes use 11000 plus the EcuType ordinal.
            app.click(11000 + EcuType.G_FEM.ordinal());
            List<String> rows = run(app, R.id.read_tc_btn);
            assertEquals(List.of(noFaults), faultsOf(rows, MOTOR));
            // The FEM row carries the fault of the module at address 40; it was not selected at
            // the first clear, so its fault is still there.
            assertEquals(List.of("A0B403"), faultsOf(rows, fem));

            // Clear-all empties the FEM as well, with no change to the selection.
            rows = run(app, R.id.clear_all_tc_btn);
            assertEquals(List.of(noFaults), faultsOf(rows, fem));
        }
    }

    @Test
    public void reportSavedToFileAndCopied() throws Exception {
        try (ConnectedApp app = openTroubleCodes()) {
            run(app, R.id.read_tc_btn);
            app.menu(R.id.menu_item_save);
            String created = app.top().getString(R.string.msg_file_created) + " ";
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(created));
            // The toast is the created-file message, one space, then the file path; cutting off
            // that prefix leaves the path.
            File file = new File(ShadowToast.getTextOfLatestToast().substring(created.length()));
            String report = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("MOTOR (!)") && report.contains("4A3B") && report.contains("2AAF"));

            app.menu(R.id.menu_item_copy);
            ClipboardManager clipboard = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(copied, copied.contains("MOTOR (!)") && copied.contains("4A3B") && copied.contains("2AAF"));
        }
    }

    @Test
    public void oneModuleReadAndCleared() throws Exception {
        try (ConnectedApp app = openTroubleCodes()) {
            // Module rows in the list are clicked by id 12000 plus their row index, which opens
            // that module's own screen.
            app.click(12000 + rows(app).indexOf(CAS));
            // The read button becomes enabled only once the module is connected, so the wait
            // checks it along with the activity.
            app.waitUntil("CAS connected", () -> app.top() instanceof ActivityModuleFaults && app.top().findViewById(R.id.read_tc_btn).isEnabled());
            String ecuName = ConnectedApp.appCtx().getSelectedModuleEcu().getName();
            assertEquals("CAS > " + ecuName, ((TextView) app.top().findViewById(R.id.tv_path)).getText().toString());
            int timeout = ConnectedApp.appCtx().getAdapter().getTimeout();

            List<String> rows = run(app, R.id.read_tc_btn);
            // The single-module table holds a first row, which has no text after clearing,
            // followed by one row per fault.
            assertEquals(2, rows.size());
            // one successful read ends the timeout passes, so the adapter keeps its timeout
            assertEquals(timeout, ConnectedApp.appCtx().getAdapter().getTimeout());
            assertTrue(rows.get(1), rows.get(1).startsWith("A0B4 "));
            rows = run(app, R.id.clear_tc_btn);
            assertEquals(List.of("", app.top().getString(R.string.msg_no_faults_codes)), rows);
        }
    }
}

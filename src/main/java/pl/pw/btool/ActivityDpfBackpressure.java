/*
 * Runs a DPF backpressure test on an Android screen. A background read thread polls the motor ECU
 * for DPF differential pressure and rpm into a shared concurrent map. A 200 ms main-thread Handler
 * loop copies that map and a status line into a live-data table and a results table. After the
 * user confirms, a measurement thread steps through four target engine speeds and keeps the
 * highest pressure seen for each in-band rpm value. The volatile closing flag, set by goToActivity
 * and onDestroy, ends all three loops.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityDpfBackpressure extends AppCompatActivity {

    /**
     * Number of in-band readings needed to finish each target speed above idle; the idle step
     * needs five times as many, so 20.
     */
    private static final int MAX_TRIES = 4;
    /**
     * Milliseconds the read thread sleeps before each pass over liveDataRequests.
     */
    private static final long READ_INTERVAL = 30;
    private static final Logger log = Log4jHelper.getLogger(ActivityLiveData.class);
    /**
     * Index into this array is the measurement step, testNum, and also the row index of the
     * results table.
     */
    private static final int[] RPM_SPEEDS = {900, 2000, 3000, 4000};
    /**
     * Static, but filled from string resources in onCreate, so it holds the labels of the most
     * recently created instance.
     */
    private static final String[] RPM_LABELS = new String[RPM_SPEEDS.length];
    /**
     * One map per target speed, from rpm to the highest pressure seen at that rpm; MeasureThread
     * writes it and the display loop reads it.
     */
    private List<Map<Integer, Integer>> measurements = new LinkedList<Map<Integer, Integer>>();
    /**
     * Holds the latest response per request; the read thread writes it and the display and
     * measurement threads read it, hence the concurrent map.
     */
    private Map<LiveDataRequest, LiveDataResponse> liveData = new ConcurrentHashMap<>();
    private CarAdapter adapter;
    /**
     * Order matters: each read pass stores pressure before rpm, which the rpm-change check in
     * MeasureThread relies on.
     */
    private final LiveDataRequest[] liveDataRequests = new LiveDataRequest[]{LiveDataRequest.DpfDiffPressure,
            LiveDataRequest.Rpm
    };
    private String errorText;
    /**
     * Volatile so the read, measurement and display loops see a change made on another thread.
     */
    private volatile boolean closing;
    private MeasureThread measureThread;
    /**
     * Set by startTest to stop a running MeasureThread, and by MeasureThread itself once the last
     * step is done.
     */
    private boolean testEnd;
    private String infoText;
    private String msgTestDone;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_dpf_backpressure);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Label 0 is the idle prompt; the others are formatted with their speed, e.g. index 1 with
        // 2000.
        RPM_LABELS[0] = getString(R.string.msg_dpf_backpressure_test_keep_idle_speed);
        for (int i = 1; i < RPM_LABELS.length; i++) {
            RPM_LABELS[i] = getString(R.string.msg_dpf_backpressure_test_keep_rpm_speed, RPM_SPEEDS[i]);
        }
        msgTestDone = getString(R.string.msg_done);
        setupDataTable();
        setupDisplayThread();
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(v -> goToActivity(ActivityDpfDetails.class));
        ((Button) findViewById(R.id.btn_start_test)).setOnClickListener(v -> {
            showStartDialog();
        });
        // The adapter is fetched before readThr starts; until it is set and connected, the read
        // thread skips its passes.
        setupInterface();
        closing = false;
        // A Thread object can be started only once, so this happens once per activity instance. If
        // no response has arrived yet, setupResultsTable gives the unit columns an empty string.
        readThr.start();
        setupResultsTable();
    }

    /**
     * OK disables the start button, so a test cannot be restarted from the UI, then shows the
     * results table and starts measuring.
     */
    private void showStartDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_confirmation))
                .setMessage(getString(R.string.msg_dpf_backpressure_test_info))
                .setPositiveButton(getString(R.string.btn_ok), (d, w) -> {
                    findViewById(R.id.btn_start_test).setEnabled(false);
                    findViewById(R.id.tbl_test_results).setVisibility(View.VISIBLE);
                    startTest();
                })
                .setNegativeButton(getString(R.string.btn_cancel), null);
        dialog.show();
    }

    /**
     * A previous MeasureThread is told to stop through testEnd and joined on the calling thread;
     * the new thread clears measurements, so the two never fill it at once.
     */
    private void startTest() {
        if (measureThread != null) {
            testEnd = true;
            try {
                measureThread.join();
            } catch (InterruptedException e) {
                Log.e("", "Error while thread.join");
            }
        }
        measureThread = new MeasureThread();
        measureThread.start();
    }

    @SuppressWarnings("Duplicates")
    private void setupDisplayThread() {
        final TextView outputTv = (TextView) findViewById(R.id.output_text);
        // Created on the main thread, so its Runnables may touch views.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closing) return;
                // Rescheduling before the work keeps the 200 ms cadence; the loop stops only when
                // closing is seen.
                handler.postDelayed(this, 200);
                if (infoText != null) {
                    outputTv.setText(infoText);
                }
                try {
                    populateDataTable();
                    populateresultsTable();
                } catch (Exception e) {
                    log.error("Error while populating data table", e);
                }
            }
        }, 200);
    }

    @SuppressWarnings("Duplicates")
    private void setupDataTable() {
        TableLayout table = (TableLayout) findViewById(R.id.tbl_live_data);
        int colorEven = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int colorOdd = AppResources.getThemeColor(this, R.attr.rowOddColor);
        int rowId = -1;
        for (LiveDataRequest req: liveDataRequests) {
            rowId++;
            TableRow row = new TableRow(this);
            row.setId(10000 + rowId);
            row.setBackgroundColor(rowId % 2 == 0 ? colorEven : colorOdd);
            table.addView(row);

            TextView colName = new TextView(this);
            colName.setId(11000 + rowId);
            colName.setText(req.getName());
            colName.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            row.addView(colName);

            TextView colValue = new TextView(this);
            colValue.setId(12000 + rowId);
            colValue.setText("-1");
            colValue.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            row.addView(colValue);

            TextView colUnit = new TextView(this);
            colUnit.setId(13000 + rowId);
            colUnit.setText("-");
            colUnit.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            row.addView(colUnit);
        }
    }

    @SuppressWarnings("Duplicates")
    private void populateDataTable() {
        int rowId = -1;
        for (LiveDataRequest req: liveDataRequests) {
            rowId++;
            LiveDataResponse response = liveData.get(req);
            // With no response yet, the row shows " -1.00" and " -".
            Double value = response == null? -1.0: response.getValue();
            String unit = response == null? "-": response.getUnit();

            ((TextView) findViewById(12000 + rowId)).setText(String.format(" %.2f", value));
            ((TextView) findViewById(13000 + rowId)).setText(String.format(" %s", unit));
        }
    }

    @SuppressWarnings("Duplicates")
    private void setupResultsTable() {
        TableLayout table = (TableLayout) findViewById(R.id.tbl_test_results);
        int colorEven = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int colorOdd = AppResources.getThemeColor(this, R.attr.rowOddColor);
        int rowId = -1;
        // The unit falls back from the pressure unit to the rpm unit to an empty string, depending
        // on which responses have arrived.
        String rpmDimension = liveData.containsKey(LiveDataRequest.Rpm) ? liveData.get(LiveDataRequest.Rpm).getUnit() : "";
        String presureDimension = rpmDimension;
        if (liveData.containsKey(LiveDataRequest.DpfDiffPressure)) {
            presureDimension = liveData.get(LiveDataRequest.DpfDiffPressure).getUnit();
        }
        for (Integer value : RPM_SPEEDS) {
            rowId++;
            TableRow row = new TableRow(this);
            row.setId(20000 + rowId);
            row.setBackgroundColor(rowId % 2 == 0 ? colorEven : colorOdd);
            table.addView(row);

            TextView colName = new TextView(this);
            colName.setId(21000 + rowId);
            colName.setText(value.toString());
            colName.setTextSize(34);
            row.addView(colName);

            TextView colValueDim = new TextView(this);
            colValueDim.setId(22000 + rowId);
            colValueDim.setText(presureDimension);
            row.addView(colValueDim);

            TextView colValue = new TextView(this);
            colValue.setId(23000 + rowId);
            colValue.setText("-");
            colValue.setTextSize(34);
            row.addView(colValue);

            TextView colUnit = new TextView(this);
            colUnit.setId(24000 + rowId);
            colUnit.setText("");
            row.addView(colUnit);
        }
    }

    /**
     * For each step with data, picks the highest rpm key and its stored pressure. For example,
     * {1990: 12, 2015: 15} shows 2015 and 15. It then relabels the unit columns from the current
     * responses.
     */
    private void populateresultsTable() {
        for (int i = 0; i < measurements.size(); i++) {
            Map<Integer, Integer> meas = measurements.get(i);
            if (meas != null && !meas.isEmpty()) {
                List<Integer> keys = new ArrayList<Integer>(meas.keySet());
                Collections.sort(keys, Collections.reverseOrder());
                Integer maxrpm = keys.get(0);
                Integer dpf = meas.get(maxrpm);
                ((TextView) findViewById(21000 + i)).setText(String.format(" %d", maxrpm));
                ((TextView) findViewById(22000 + i)).setText(liveData.get(LiveDataRequest.Rpm).getUnit());
                ((TextView) findViewById(23000 + i)).setText(String.format(" %d", dpf));
                ((TextView) findViewById(24000 + i)).setText(liveData.get(LiveDataRequest.DpfDiffPressure).getUnit());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the adapter in case the car was connected while this screen was in the
        // background.
        setupInterface();
        closing = false;
    }

    /**
     * When no car is connected, only a toast is shown and adapter keeps its previous value.
     */
    private void setupInterface() {
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }
        adapter = AppContext.getInstance().getAdapter();
    }

    /**
     * Each pass sleeps, skips if there is no connected adapter, then reads each request in order.
     * Every read stores a new response object, even on failure, so MeasureThread can tell passes
     * apart by reference.
     */
    private Thread readThr = new Thread() {
        @Override
        public void run() {
            do {
                // Reset per pass so only an error from the current pass is pushed to the status
                // line.
                errorText = null;
                if (closing) return;
                try {
                    Thread.sleep(READ_INTERVAL);
                } catch (InterruptedException e) {
                }
                if (adapter == null || !adapter.isConnected()) {
                    continue;
                }
                for (LiveDataRequest req : liveDataRequests) {
                    if (closing) return;
                    try {
                        // Placeholder with value 0.0 when the app context reports no car
                        // connection.
                        LiveDataResponse result = new LiveDataResponse("-", 0.0, "-");
                        if (AppContext.getInstance().isCarConnected()) {
                            result = ecu().getLiveDataBlock(req);
                        }
                        liveData.put(req, result);

                    } catch (Exception e) {
                        // On failure the value becomes -1.0, and the message names the request
                        // that failed.
                        liveData.put(req, new LiveDataResponse("-", -1.0, "-"));
                        errorText = getString(R.string.msg_error) + " " + req + " " + e.getLocalizedMessage();
                    }
                }
                if (errorText != null) {
                    showInfo(errorText);
                }
            } while (!closing);
        }
    };

    private MotorEcu ecu() {
        // Looked up on each call, so a motor ECU replaced in AppContext is picked up on the next
        // read.
        return AppContext.getInstance().getMotor();
    }

    /**
     * Only stores the text; the display loop shows it on its next tick, which lets background
     * threads call this.
     */
    public void showInfo(String status) {
        infoText = status;
    }

    private void goToActivity(Class clazz) {
        // Set first so the background loops stop before the screen goes away.
        closing = true;
        Intent myIntent = new Intent(getBaseContext(), clazz);
        // Brings an existing instance of the target activity forward instead of stacking a new
        // one.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        closing = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Drops any pending toast so it does not linger over the next screen.
        Toaster.cancel();
        super.onPause();
    }

    private class MeasureThread extends Thread {

        @Override
        public void run() {
            // Four maps are added, one per RPM_SPEEDS entry, matching the indexes used by
            // populateresultsTable.
            testEnd = false;
            measurements.clear();
            measurements.add(new ConcurrentHashMap<Integer, Integer>());
            measurements.add(new ConcurrentHashMap<Integer, Integer>());
            measurements.add(new ConcurrentHashMap<Integer, Integer>());
            measurements.add(new ConcurrentHashMap<Integer, Integer>());
            int testNum = 0;
            int numOfMeas = 0;
            LiveDataResponse lastRpm = null;
            do {
                errorText = null;
                if (closing) return;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                }
                // Written on every iteration, so the current step's prompt replaces any error text
                // within about 15 ms.
                showInfo(RPM_LABELS[testNum]);
                if (liveData.containsKey(LiveDataRequest.DpfDiffPressure) && liveData.containsKey(LiveDataRequest.Rpm)) {
                    int exprpm = RPM_SPEEDS[testNum];
                    // Each read pass stores a new rpm response after the pressure, so a reading is
                    // counted once however often this loop looks at it.
                    LiveDataResponse rpmResponse = liveData.get(LiveDataRequest.Rpm);
                    // Compares references, not values: two passes with the same rpm still count as
                    // separate readings.
                    if (rpmResponse == lastRpm) continue;
                    lastRpm = rpmResponse;
                    // The cast truncates, e.g. 12.8 becomes 12, so pressures are stored as whole
                    // numbers.
                    int presure = (int) liveData.get(LiveDataRequest.DpfDiffPressure).getValue();
                    int rpm = (int) rpmResponse.getValue();

                    Map<Integer, Integer> meas = measurements.get(testNum);
                    // skip readings outside the tolerated band around the expected rpm
                    if (testNum == 0) {
                        // Idle band for 900 rpm is 585 to 909 rpm; the wide lower margin allows
                        // for an idle dip.
                        if (rpm < exprpm * 0.65 || rpm > exprpm * 1.01) continue;
                    } else if (testNum < RPM_SPEEDS.length -1) {
                        // For 2000 rpm the band is 1800 to 2020 rpm.
                        if (rpm < exprpm * 0.90 || rpm > exprpm * 1.01) continue;
                    } else {
                        // For the last speed, 4000 rpm, the band is 3600 to 4040 rpm.
                        if (rpm < exprpm * 0.90 || rpm > exprpm * 1.01) continue;
                    }
                    // meas was fetched before this counter can advance testNum, so the reading
                    // that completes a step is still stored in that step's map.
                    numOfMeas++;
                    if ((testNum == 0 && numOfMeas >= 5 * MAX_TRIES) || (testNum != 0 && numOfMeas >= MAX_TRIES)) {
                        testNum++;
                        numOfMeas = 0;
                    }

                    // Keeps the highest pressure per distinct rpm value, e.g. readings of 14 then
                    // 11 at 2010 rpm leave 14.
                    if (!meas.containsKey(rpm)) {
                        meas.put(rpm, presure);
                    } else {
                        if (meas.get(rpm) < presure) meas.put(rpm, presure);
                    }

                    // After the fourth step testNum is 4. Ending the loop here keeps the next
                    // iteration from indexing RPM_LABELS and RPM_SPEEDS out of range.
                    if (testNum >= RPM_SPEEDS.length) {
                        testEnd = true;
                        showInfo(msgTestDone);
                    }
                }
            } while (!closing && !testEnd);
        }

    }
}

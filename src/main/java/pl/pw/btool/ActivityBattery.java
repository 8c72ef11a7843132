/*
 * Shows battery figures from the car's motor ECU in a table and can save them to a text file. A
 * background thread starts a read cycle every five seconds. It reads power-management data, or
 * single live-data blocks when that fails, and stores each value in a shared synchronized map. A
 * main-thread Handler redraws the table and a status line from that map and a status string once a
 * second. Both loops end once the volatile closing flag is set. The table rows must exist before
 * the first redraw, because populateDataTable finds views by IDs assigned in setupDataTable.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.pm.PowerManagementDataResult;
import pl.pw.edek.interf.ecu.pm.PowerManagementField1Data;
import pl.pw.edek.interf.ecu.pm.PowerManagementField2Data;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityBattery extends AppCompatActivity {

    private final static Logger log = Log4jHelper.getLogger(ActivityBattery.class);

    /**
     * Localized status texts for the read thread; they are loaded in onCreate before
     * readThr.start(), so the thread never sees them as null.
     */
    private String msgError;

    private String msgReadOk;

    /**
     * Written on the main thread and read by the read thread, hence volatile; true stops both the
     * read loop and the self-rescheduling redraw task.
     */
    private volatile boolean closing;

    /**
     * Null until setupInterface finds a connected car; the read thread skips reading while it is
     * null or reports not connected.
     */
    private CarAdapter adapter = null;

    /**
     * errorText keeps the last read failure of the current cycle and is cleared at the start of
     * each cycle; infoText is what the redraw task copies into the status view, set through
     * showInfo from the read thread.
     */
    private String errorText;
    private String infoText;

    // live data parameters filled from power management data when available
    private final List<EcuDataParameter> pmParams = Arrays.asList(
            MotorEcu.LiveDataRequest.BatteryCapacity,
            MotorEcu.LiveDataRequest.BatteryStateOfCharge,
            MotorEcu.LiveDataRequest.BatteryStateOfHealth,
            MotorEcu.LiveDataRequest.BatteryCapacityRemaining,
            MotorEcu.LiveDataRequest.BatteryMileageOnLastReplacement
    );

    // list of live data parameters currently selected and displayed
    private final List<EcuDataParameter> selectedParams = new ArrayList<>(pmParams);

    // additional selectable parameters
    private final List<EcuDataParameter> additionalParams = Arrays.asList(
            MotorEcu.LiveDataRequest.BatteryVoltage,
            MotorEcu.LiveDataRequest.BatteryVoltageIbs,
            MotorEcu.LiveDataRequest.BatteryCurrent,
            MotorEcu.LiveDataRequest.GeneratorCurrent
    );

    /**
     * Latest value per parameter, written by the read thread and read by the redraw task and
     * saveToFile, hence the synchronized wrapper. A parameter that was never read has no entry:
     * populateDataTable shows it as 0 and saveToFile leaves it out.
     */
    private final Map<EcuDataParameter, Double> liveDataDataResults = Collections.synchronizedMap(new LinkedHashMap<>());

    public ActivityBattery() {
        log.info("ActivityBattery started");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is first passed through LocaleHelper, so strings loaded later in
        // onCreate come from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView so the layout is inflated with it.
        ThemeSwitch.applySelectedTheme(this);

        setContentView(R.layout.activity_battery);

        // Keeps the display on while live values are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        msgReadOk = getString(R.string.msg_comm_ok);
        msgError = getString(R.string.msg_error);

        // The power-management parameters are always listed; each additional parameter is appended
        // only when the ECU supports it, or without a check when no motor ECU is known yet.
        for (EcuDataParameter param : additionalParams) {
            addToSelectedLiveDataIfSupported(selectedParams, param);
        }

        // The table rows are built before the redraw task is posted, so its first run finds every
        // view ID it looks up.
        setupDataTable();
        setupDisplayThread();
        setupUI();
        setupInterface();

        closing = false;

        // readThr is a single Thread held in a field and can be started only once per activity
        // instance; a second start() throws IllegalThreadStateException.
        readThr.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears closing again and re-checks the connection, so an adapter connected while the
        // activity was in the background is picked up.
        closing = false;

        setupInterface();
    }

    @Override
    public void onPause() {
        // Only a pause that leads to finishing sets closing; an ordinary pause leaves both loops
        // running.
        if (isFinishing()) {
            finishActivity();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Sets closing on every destroy, so the read thread and the redraw task stop even when
        // onPause did not set it.
        finishActivity();
        super.onDestroy();
    }

    private void finishActivity() {
        closing = true;
    }

    private void setupUI() {
    }

    /**
     * Builds one row per selected parameter, with label, value and unit cells. IDs follow the row
     * index i: row 10000+i, label 11000+i, value 12000+i, unit 13000+i. For example, the third
     * parameter gets 10002, 11002, 12002 and 13002. populateDataTable uses the same scheme over
     * the same list, so the order of selectedParams must not change after this runs.
     */
    private void setupDataTable() {
        TableLayout scrollTable = (TableLayout) findViewById(R.id.tbl_live_data);

        int colorEven = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int colorOdd = AppResources.getThemeColor(this, R.attr.rowOddColor);

        int paramsCnt = -1;
        for (EcuDataParameter param : selectedParams) {
            paramsCnt++;
            TableRow tr = new TableRow(this);
            tr.setId(10000 + paramsCnt);
            // Index 0 counts as even, so the first row uses rowEvenColor and the rows alternate
            // from there.
            tr.setBackgroundColor(paramsCnt % 2 == 0 ? colorEven : colorOdd);
            scrollTable.addView(tr);

            final TextView labelTV = new TextView(this);
            labelTV.setId(11000 + paramsCnt);
            labelTV.setText(param.getName());
            labelTV.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            labelTV.setEllipsize(TextUtils.TruncateAt.END);
            labelTV.setMaxLines(1);
            tr.addView(labelTV);

            final TextView valueTV = new TextView(this);
            valueTV.setId(12000 + paramsCnt);
            // Left empty until the first redraw fills in a value.
            valueTV.setText("");
            valueTV.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            valueTV.setGravity(Gravity.RIGHT);
            tr.addView(valueTV);

            final TextView unitTV = new TextView(this);
            unitTV.setId(13000 + paramsCnt);
            unitTV.setText(param.getUnit().getLabel());
            unitTV.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            tr.addView(unitTV);

        }
    }

    /**
     * Data display timer thread
     */
    private void setupDisplayThread() {
        final TextView outputTv = (TextView) findViewById(R.id.output_text);
        final Handler handler = new Handler();

        // The task reschedules itself before doing its work, and a failure while filling the table
        // is caught and logged, so an error never breaks the one-second chain; seeing closing is
        // the only way the chain ends.
        final Runnable drawTask = new Runnable() {
            public void run() {
                if (closing) return;
                handler.postDelayed(this, 1000);

                // infoText stays null until the read thread first reports, and until then the
                // status view keeps its layout text.
                if (infoText != null) {
                    outputTv.setText(infoText);
                }

                try {
                    populateDataTable();
                } catch (Exception e) {
                    log.error("Error while populating data table", e);
                }
            }
        };
        // The first redraw runs one second after setup.
        handler.postDelayed(drawTask, 1000);
    }

    /**
     * Data read thread
     */
    private Thread readThr = new Thread() {

        // The interval is measured from the start of one cycle to the start of the next;
        // lastReadTime 0 makes the first cycle begin at once.
        public long READ_INTERVAL = 5000;
        private long lastReadTime = 0;

        public void run() {

            while (true) {

                // Clearing the error here means a failure is shown only for the cycle in which it
                // happened.
                errorText = null;

                // Waits in 10 ms steps rather than one long sleep, so closing is seen within about
                // 10 ms. Example: a cycle started at t=1000 ms waits until t reaches 6000 ms.
                while (System.currentTimeMillis() < lastReadTime + READ_INTERVAL) {
                    if (closing) return;
                    trySleep(10);
                }

                // The timestamp is taken before reading, so a read that takes 2 s leaves only 3 s
                // of waiting before the next cycle.
                lastReadTime = System.currentTimeMillis();

                // Without a connected adapter or a known motor ECU the cycle reads nothing and
                // simply waits for the next one.
                if (adapter != null && adapter.isConnected()) {

                    if (ecu() != null) {

                        if (closing) return;

                        // One power-management reading fills the five pmParams at once; when it is
                        // unsupported or fails they are read one block at a time. The additional
                        // parameters are always read one by one.
                        if (!readPowerManagementFields()) {
                            // reading PM failed, read live data by block
                            readLiveDataInSeries(pmParams);
                        }

                        readLiveDataInSeries(additionalParams);
                    }
                }

                if (closing) return;
            }
        }

        // Returns true only when the ECU supports power management and the job status is OK. Field
        // 2 supplies capacity, state of charge, state of health and remaining capacity, and field
        // 1 the mileage at the last battery replacement, each only when the ECU reports that field
        // as supported. Any exception sets errorText, shows it and returns false, so the caller
        // falls back to single reads.
        private boolean readPowerManagementFields() {
            if (!ecu().isPowerManagementSupported()) {
                return false;
            }

            try {
                PowerManagementDataResult pmReading = ecu().readPowerManagementData();

                if (!JobStatus.OK.equals(pmReading.getJobStatus())) {
                    return false;
                }

                if (ecu().isPowerManagementField2Supported()) {
                    PowerManagementField2Data field2 = pmReading.getField2();
                    liveDataDataResults.put(MotorEcu.LiveDataRequest.BatteryCapacity, field2.getCapacity());
                    liveDataDataResults.put(MotorEcu.LiveDataRequest.BatteryStateOfCharge, field2.getSoc());
                    liveDataDataResults.put(MotorEcu.LiveDataRequest.BatteryStateOfHealth, field2.getSoh());
                    liveDataDataResults.put(MotorEcu.LiveDataRequest.BatteryCapacityRemaining, field2.getRemainingCapacity());
                }

                if (ecu().isPowerManagementField1Supported()) {
                    PowerManagementField1Data field1 = pmReading.getField1();
                    liveDataDataResults.put(MotorEcu.LiveDataRequest.BatteryMileageOnLastReplacement, field1.getMileageOnLastBatteryReplacement());
                }

                return true;

            } catch (IOException e) {
                // Both catch branches report the same text; only the log message tells an I/O
                // failure apart from any other error.
                log.error("Broken pipe", e);
                errorText = msgError + " " + e.getLocalizedMessage();
                showInfo(errorText);
            } catch (Exception e) {
                log.error("Error", e);
                errorText = msgError + " " + e.getLocalizedMessage();
                showInfo(errorText);
            }

            return false;
        }

        // Reads each supported parameter as its own live-data block. A failure on one parameter is
        // caught, so the rest of the list is still read. The status is updated after every
        // parameter. Once errorText is set, it stays set for the rest of the cycle, including any
        // error left by readPowerManagementFields, and so the error text stays on show.
        private void readLiveDataInSeries(Collection<EcuDataParameter> liveDataParams) {
            for (EcuDataParameter param : liveDataParams) {
                try {
                    // An unsupported parameter is skipped, so its map entry stays missing or keeps
                    // an earlier value.
                    if (ecu().isSupported(param)) {
                        LiveDataResponse liveDataBlock = ecu().getLiveDataBlock(param);
                        liveDataDataResults.put(param, liveDataBlock.getValue());
                    }
                } catch (IOException e) {
                    log.error("Broken pipe", e);
                    errorText = msgError + " " + e.getLocalizedMessage();
                } catch (Exception e) {
                    log.error("Error", e);
                    errorText = msgError + " " + e.getLocalizedMessage();
                }

                showInfo(errorText != null ? errorText : msgReadOk);
            }
        }

        // Interruption is ignored; the loop ends only through the closing flag.
        private void trySleep(int ms) {
            try {
                sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    };

    /**
     * Writes each selected parameter's latest value into its row, using 0 when nothing has been
     * read yet. Views are found by the index-based IDs from setupDataTable; for example, index 1
     * uses value view 12001 and row 10001. The long-click listener is replaced on every redraw, so
     * its toast shows the value from the last redraw.
     */
    private void populateDataTable() {
        int paramCnt = -1;
        for (EcuDataParameter param : selectedParams) {
            paramCnt++;

            Double valueLd = liveDataDataResults.get(param);
            if (valueLd == null) valueLd = 0d;

            TextView labelTV = (TextView) findViewById(11000 + paramCnt);
            TextView valueTV = (TextView) findViewById(12000 + paramCnt);

            // The parameter's own format string is applied to a Double, so it must take a
            // floating-point argument.
            final String valueText = String.format(param.getFormat(), valueLd);
            valueTV.setText(valueText);

            final TextView finalLabelTV = labelTV;
            TableRow tr = (TableRow) findViewById(10000 + paramCnt);

            tr.setOnLongClickListener(view -> {
                Toaster.toast(this, String.format("%s: %s %s", finalLabelTV.getText(), valueText, param.getUnit().getLabel()));
                return true;
            });
        }
    }

    /**
     * Takes the adapter from the application context only when a car is connected. Otherwise it
     * asks the user to connect and leaves adapter as it was, which is null on the first call.
     */
    private void setupInterface() {
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }
        adapter = AppContext.getInstance().getAdapter();
    }

    /**
     * Called from the read thread; the redraw task copies the text into the status view within a
     * second.
     */
    public void showInfo(String text) {
        infoText = text;
    }

    /**
     * The ECU is looked up on every call, so one set in the application context later is picked
     * up; it may be null, and callers check for that.
     */
    private MotorEcu ecu() {
        return AppContext.getInstance().getMotor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_battery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_back:
                Intent dashboard = new Intent(getBaseContext(), ActivityDashboard.class);
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing dashboard instance forward
                // instead of stacking a new one.
                dashboard.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(dashboard);
                return true;
            case R.id.menu_item_save:
                saveToFile();
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The extra is added only when the name is not blank, and the activity is started after a 200
     * ms delay through a new Handler.
     */
    private void goToActivity(Class activityClass, String paramName, String paramValue) {
        final Intent intent = new Intent(getBaseContext(), activityClass);
        if (StringUtils.isNotBlank(paramName)) {
            intent.putExtra(paramName, paramValue);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        new Handler().postDelayed(() -> startActivity(intent), 200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // MENU

    private void saveToFile() {
        // Writes one line for each selected parameter that has a value: the name padded to a
        // common width, a tab, the value, a tab and the unit. The car profile for the file header
        // is the first saved connection profile. On LoggerException a failure toast is shown and
        // the success toast is skipped.
        CarDataFileWriter file;
        String logFileName = getText(R.string.log_file_battery).toString();
        // At least one and at most two decimals: 80 becomes "80.0" and 12.678 becomes "12.68".
        DecimalFormat ldFormat = new DecimalFormat("0.0#");

        AppConfig cfg = AppConfig.getInstance(this);
        CarConnectionProfileManager profileManager = new CarConnectionProfileManager();
        profileManager.fromJson(cfg.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));

        file = CarDataFileWriter.builder()
                .setDir(cfg.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(logFileName)
                .setCarProfile(profileManager.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build();

        // The name column is as wide as the longest name, but never narrower than 10; names of 8
        // and 15 characters are both padded to 15.
        int paramNameLength = 10;
        for (EcuDataParameter param : selectedParams) {
            if (param.getName().length() > paramNameLength)
                paramNameLength = param.getName().length();
        }

        try {
            file.open();

            for (EcuDataParameter param : selectedParams) {
                // Parameters never read are left out of the file rather than written as 0.
                if (!liveDataDataResults.containsKey(param)) continue;

                Double valueLd = liveDataDataResults.get(param);
                file.writeLine(
                        StringUtils.rightPad(param.getName(), paramNameLength, ' '),
                        "\t",
                        ldFormat.format(valueLd),
                        "\t",
                        param.getUnit().getLabel()
                );
            }
        } catch (LoggerException e) {
            Toaster.toast(this, R.string.msg_cannot_create_file);
            return;
        } finally {
            // Runs even after the return in the catch block, so the file is closed on failure as
            // well.
            file.close();
        }
        Toaster.toast(this, getText(R.string.msg_file_created).toString() + " " + file.getFilePath());
    }

    // LIVE DATA HELPERS

    private void addToSelectedLiveDataIfSupported(Collection<EcuDataParameter> selectedList, EcuDataParameter... params) {
        // When no motor ECU is known, every given parameter is added without a support check.
        for (EcuDataParameter param : params) {
            if (ecu() == null || ecu().isSupported(param)) {
                selectedList.add(param);
            }
        }
    }
}

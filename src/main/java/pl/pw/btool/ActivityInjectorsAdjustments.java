/*
 * Runs an injector-adjustment test routine on the motor ECU and shows the adjustment values, plus
 * optional user-selected parameters, in a live table. onCreate builds the ordered parameter map
 * selectedLiveData, creates one table row per entry, starts a 300 ms refresh loop on the main
 * thread and starts CommunicationThread. That thread starts the test mode, polls values into the
 * shared synchronized liveDataResults map and reports status through a listener. The listener
 * hands status text to the UI loop through messageQueue and outputText, and the loop toasts at
 * most one message per tick. Current values can be logged periodically, saved to a file or copied
 * to the clipboard, and cleanup signals the thread to end the test mode and stop.
 */
package pl.pw.btool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.livedata.UserLiveDataSupport;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.CarDataStringWriter;
import pl.pw.btool.data.CarDataWriter;
import pl.pw.btool.data.DataLogger;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.car.FuelType;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityInjectorsAdjustments extends AppCompatActivity implements UserLiveDataSupport {

    private static final Logger log = Log4jHelper.getLogger("ActivityInjectorsAdjustments");
    /**
     * Static, but filled from resources in every onCreate, so they hold the strings of the most
     * recently created instance.
     */
    private static String MSG_ERROR;
    private static String MSG_READ_OK;
    private String MSG_TEST_MODE_STARTING;
    private String MSG_TEST_MODE_FINISHING;
    private String MSG_TEST_MODE_FINISHED;
    private String MSG_TEST_MODE_START_FAILED;
    private String MSG_START_ENGINE;
    private String MSG_LOGGING_ERROR;

    /**
     * Insertion-ordered map from parameter to row label. Its iteration order fixes the row index
     * used for view ids in setupDataTable and populateDataTable, so both walks must see the same
     * unchanged key set.
     */
    private final HashMap<EcuDataParameter, String> selectedLiveData = new LinkedHashMap<>();
    /**
     * Holds only the user-selected extra parameters, not the injector requests. The thread passes
     * them to readInjectorsAdjustments so they are read in the same cycle as the injector values.
     */
    private final List<EcuDataParameter> liveDataExtra = new LinkedList<>();
    /**
     * Written by the communication thread and read on the UI thread by the table refresh and the
     * writers, hence the synchronized wrapper. The thread clears it when its loop ends normally.
     */
    private final Map<EcuDataParameter, LiveDataResponse> liveDataResults = Collections.synchronizedMap(new HashMap<>());
    private final Map<EcuDataParameter, String> userParamsNames = new HashMap<>(10);
    /**
     * Set by the start dialog's OK button, or directly for petrol engines. Until it is true the
     * thread only reads RPM and never starts the test mode.
     */
    private boolean confirmed;
    /**
     * Read mode passed to every readInjectorsAdjustments call; the thread switches it off for good
     * after an EcuException.
     */
    private boolean blockMode;
    /**
     * Last RPM read by the thread. It starts at 0, so if no read has succeeded it still counts as
     * below the start threshold.
     */
    private int rpm = 0;

    private CommunicationThread commThread;
    private MenuIconHighlighter iconHighlighter;

    /**
     * Set through showInfo, possibly from the communication thread, and copied into the output
     * view by the UI loop.
     */
    private String outputText;

    private final String filename = "injectors.txt";
    private DataLogger dataLogger;

    /**
     * One-element array so the reconnect lambda in onResume can store an intent; the UI loop takes
     * it out, clears the slot and navigates.
     */
    private final Intent[] reconnectIntent = {null};
    /**
     * Concurrent queue because the communication thread adds messages while the UI loop polls
     * them.
     */
    private final Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * onDestroy removes its callbacks to end the refresh loop.
     */
    private final Handler displayHandler = new Handler();

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_injectors_adjustments);

        iconHighlighter = new MenuIconHighlighter(this);

        // Locks the screen to its current orientation and keeps the display on while the test
        // runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MSG_ERROR = getString(R.string.msg_error);
        MSG_READ_OK = getString(R.string.msg_comm_ok);
        MSG_TEST_MODE_STARTING = getString(R.string.msg_test_mode_starting);
        MSG_TEST_MODE_FINISHING = getString(R.string.msg_test_mode_finishing);
        MSG_TEST_MODE_FINISHED = getString(R.string.msg_test_mode_finished);
        MSG_TEST_MODE_START_FAILED = getString(R.string.msg_cannot_start_test_mode);
        MSG_START_ENGINE = getString(R.string.msg_start_engine);
        MSG_LOGGING_ERROR = getString(R.string.msg_logging_error);


        confirmed = false;

        AppConfig config = AppConfig.getInstance(this);
        blockMode = config.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE);
        setupUserLiveDataParams(config);

        // Stored selection strings become requests; entries for which ofNullable returns null are
        // skipped.
        final Set<String> userSelectedParameters = config.getStringSet(AppConfig.ConfigKey.INJECTORS_SELECTED_PAR);
        for (String param : userSelectedParameters) {
            MotorEcu.LiveDataRequest maybeLdr = MotorEcu.LiveDataRequest.ofNullable(param);
            if (maybeLdr != null) {
                addToSelectedLiveDataIfSupported(maybeLdr);
            }
        }

        // Injector requests are added after the user selections, so they appear below them. Each
        // gets a 1-based label, for example the second request is labelled "<injector label> 2". A
        // request already present keeps its earlier position and only its label is replaced.
        if (ecu() != null) {
            int idx = 0;
            for (EcuDataParameter injectorsAdjRequest : ecu().getInjectorsAdjustmentsRequests()) {
                selectedLiveData.put(injectorsAdjRequest, String.format(
                        "%s %d",
                        getText(R.string.lbl_param_injector).toString(),
                        ++idx
                ));
            }
        }


        // Order matters: the table rows must exist before the refresh loop looks them up by id,
        // and the logger is built only after selectedLiveData is complete, since its parameter
        // list is copied at build time.
        setupUI();
        setupDataTable();
        setupDisplayThread();
        setupDataLogger();
        setupInterface();

        commThread = new CommunicationThread();
        // The listener is set before start so no status from the first cycle is lost.
        commThread.setTestRoutineStatusListener(this::handleTestRoutineStatus);
        commThread.start();

        // The thread is already running here, but it waits for confirmed before starting the test
        // mode.
        showStartDialog();
    }

    /**
     * Called on the communication thread, so it only queues messages or sets outputText and never
     * touches views. TEST_ROUTINE_PENDING fires on every successful read, so it updates the output
     * line instead of queueing a toast. TEST_ROUTINE_ERROR falls to the default branch, which
     * appends the exception message.
     */
    private void handleTestRoutineStatus(TestRoutineStatus status, String msg) {
        switch (status) {
            case START_ENGINE:
                queueMessage(MSG_START_ENGINE);
                break;
            case TEST_ROUTINE_STARTING:
                queueMessage(MSG_TEST_MODE_STARTING);
                break;
            case TEST_ROUTINE_START_FAILED:
                queueMessage(MSG_TEST_MODE_START_FAILED);
                break;
            case TEST_ROUTINE_FINISHING:
                queueMessage(MSG_TEST_MODE_FINISHING);
                break;
            case TEST_ROUTINE_FINISHED:
                queueMessage(MSG_TEST_MODE_FINISHED);
                break;
            case TEST_ROUTINE_PENDING:
                showInfo(MSG_READ_OK);
                break;
            default:
                queueMessage(MSG_ERROR + " " + msg);
        }
    }

    private void queueMessage(String msg) {
        // An identical message that is still waiting is not added again. This way START_ENGINE,
        // reported on every cycle while RPM is too high, produces one pending toast rather than a
        // backlog.
        if (!messageQueue.contains(msg)) {
            messageQueue.add(msg);
        }
    }

    /**
     * With no ECU every request is accepted. Hidden requests are skipped even when supported, and
     * accepted ones go into both the label map and the extra-read list.
     */
    private void addToSelectedLiveDataIfSupported(MotorEcu.LiveDataRequest... ldrs) {
        for (MotorEcu.LiveDataRequest ldr : ldrs) {
            if (ecu() == null || ecu().isSupported(ldr)) {
                if (!ldr.isHidden()) {
                    selectedLiveData.put(ldr, ldr.getName());
                    liveDataExtra.add(ldr);
                }
            }
        }
    }

    private void setupUserLiveDataParams(AppConfig config) {
        // User names are read before the ECU gets the user-defined definitions, and the
        // definitions are applied only when an ECU is present.
        userParamsNames.putAll(readUserLiveDataParamsNames(config));
        if (ecu() != null) {
            ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(config));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void showStartDialog() {
        // Petrol engines skip the dialog and are confirmed at once. Otherwise OK confirms and
        // Cancel closes the activity, whose pause then signals the thread to stop.
        if (ecu() != null && ecu().getFuelType() == FuelType.Petrol) {
            confirmed = true;
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setTitle(getString(R.string.msg_confirmation));
        alertDialogBuilder.setMessage(getString(R.string.msg_injectors_test_info));

        alertDialogBuilder.setPositiveButton(getString(R.string.btn_ok), (dialog, id) -> {
            confirmed = true;
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> {
            finish();
        });

        alertDialogBuilder.show();
    }

    private void setupUI() {
        getOnBackPressedDispatcher().addCallback(this, backBtnCallback);
    }

    /**
     * Each row i gets view ids by fixed offsets: the row is 10000+i, the name is 11000+i, the
     * value is 12000+i and the unit is 13000+i. For example, the third parameter (i = 2) shows its
     * value in view 12002, which populateDataTable finds again by the same arithmetic.
     */
    private void setupDataTable() {
        int rowColorEven = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowColorOdd = AppResources.getThemeColor(this, R.attr.rowOddColor);

        TableLayout table = this.findViewById(R.id.tbl_live_data);
        table.removeAllViews();
        table.setColumnShrinkable(0, true);
        table.setColumnStretchable(0, true);

        int i = -1;
        for (EcuDataParameter key : selectedLiveData.keySet()) {
            // user defined parameters are shown with their user given name
            String name = key.getKey().startsWith("user.defined") && userParamsNames.containsKey(key)
                    ? "*" + userParamsNames.get(key) + " (" + key.getName() + ")"
                    : selectedLiveData.get(key);
            i++;

            TableRow row = new TableRow(this);
            row.setId(i + 10000);
            // Even-indexed rows use the even color and odd-indexed rows the odd color, so adjacent
            // rows alternate.
            row.setBackgroundColor((i % 2) == 0 ?
                    rowColorEven : rowColorOdd);
            table.addView(row);

            TextView tv = new TextView(this);
            tv.setId(i + 11000);
            tv.setText(name);
            tv.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setMaxLines(1);
            row.addView(tv);

            tv = new TextView(this);
            tv.setId(i + 12000);
            tv.setText("");
            tv.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            tv.setGravity(6);
            row.addView(tv);

            tv = new TextView(this);
            tv.setId(i + 13000);
            tv.setText("");
            tv.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            row.addView(tv);
        }
    }

    private void setupDisplayThread() {
        final int UPDATE_INTERVAL = 300;

        final TextView outputTv = this.findViewById(R.id.output_text);
        final Handler handler = displayHandler;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable re-posts itself first, so the refresh repeats every 300 ms until
                // onDestroy removes the handler callbacks.
                handler.postDelayed(this, UPDATE_INTERVAL);

                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                populateDataTable();

                // Only one queued message is shown per tick, so a burst of messages is spread out
                // at least 300 ms apart.
                String msg = messageQueue.poll();
                if (msg != null) {
                    Toaster.toast(ActivityInjectorsAdjustments.this, msg);
                }

                // The reconnect intent is consumed once: the slot is cleared before navigating, so
                // the next tick does not start it again.
                if (reconnectIntent[0] != null) {
                    Intent nextActivity = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    goToActivity(nextActivity);
                }

                // Keeps the toolbar logging icon in step with the logger state, which can change
                // outside the menu.
                iconHighlighter.updateState(R.id.action_toggle_logging, dataLogger != null && dataLogger.isRunning());
            }
        }, UPDATE_INTERVAL);
    }

    /**
     * Parameters without a response yet show -1 formatted with the parameter's own format string
     * and "-" as unit. This relies on the same key order as setupDataTable to hit the right views.
     */
    private void populateDataTable() {
        int i = -1;
        for (EcuDataParameter key : selectedLiveData.keySet()) {
            i++;
            LiveDataResponse resp = liveDataResults.get(key);
            Double value = resp == null ? -1d : resp.getValue();
            String unit = resp == null ? "-" : resp.getUnit();

            TextView tv = this.findViewById(i + 12000);
            tv.setText(String.format(key.getFormat(), value));

            tv = this.findViewById(i + 13000);
            tv.setText(String.format(" %s", unit));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reconnect requests only store the intent; the UI loop performs the navigation on its
        // next tick.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), intent ->
                reconnectIntent[0] = intent
        );
        // The data logger is rebuilt on every resume unless it is running, so current logging
        // settings from config are used.
        setupInterface();
        if (dataLogger == null || !dataLogger.isRunning()) {
            setupDataLogger();
        }
    }

    private void setupInterface() {
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    public void showInfo(String msg) {
        outputText = msg;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onPause() {
        // Cleanup runs only when the activity is finishing, so the thread keeps polling while the
        // activity is merely in the background.
        if (isFinishing()) {
            performCleanUpActions();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The refresh loop is stopped before cleanup so no tick touches views of a destroyed
        // activity.
        displayHandler.removeCallbacksAndMessages(null);
        performCleanUpActions();
        super.onDestroy();
    }

    /**
     * signalFinish only sets a flag, so the test mode is stopped later by the thread itself, while
     * logging is stopped here immediately.
     */
    private void performCleanUpActions() {
        if (commThread != null)
            commThread.signalFinish();
        stopDataLogging();
    }


    private MotorEcu ecu() {
        return AppContext.getInstance().getMotor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only in the full version, which is why onPrepareOptionsMenu applies the
        // same check before looking up its item.
        if (AppContext.isFullVersion(this)) {
            getMenuInflater().inflate(R.menu.menu_injectors, menu);
            iconHighlighter.setMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_back) {
            Intent nextActivity = new Intent(getBaseContext(), ActivityDashboard.class);
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(nextActivity);
            return true;
        }

        else if (itemId == R.id.menu_item_toggle_logging || itemId == R.id.action_toggle_logging) {
            // Starting goes through the dialog, so a new log starts only after the user confirms
            // the directory and interval.
            if (dataLogger != null && dataLogger.isRunning()) {
                stopDataLogging();
            } else {
                dataLoggingDialog();
            }
            invalidateOptionsMenu();
            return true;
        }

        else if (itemId == R.id.menu_save_to_file) {
            saveToFile();
            invalidateOptionsMenu();
            return true;
        }

        else if (itemId == R.id.menu_item_copy) {
            copyToClipboard();
            invalidateOptionsMenu();
            return true;
        }

        else if (itemId == R.id.menu_item_live_data_config || itemId == R.id.action_live_data_config) {
            // This activity finishes, which triggers cleanup in onPause, and the selection screen
            // receives the config key and this class so it knows which selection to edit and where
            // to return.
            finish();
            Intent nextActivity = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
            nextActivity.putExtra("LD_SELECTION_CONFIG_KEY", AppConfig.ConfigKey.INJECTORS_SELECTED_PAR);
            nextActivity.putExtra("CALLING_ACTIVITY_KEY", getClass());
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(nextActivity);
            return true;
        }

        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppContext.isFullVersion(this)) {
            menu.findItem(R.id.menu_item_toggle_logging).setChecked(dataLogger != null && dataLogger.isRunning());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Settings come from config on every call. If building fails, dataLogger keeps its previous
     * value (null on first setup), and dataLoggingDialog then reports a logging error instead of
     * opening.
     */
    private void setupDataLogger() {
        AppConfig config = AppConfig.getInstance(this);
        final String dataLoggingDir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        final String logColSep = config.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        final String logDecSep = config.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
        final int logDecPlaces = config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
        final int interval = config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);
        try {
            this.dataLogger = (DataLogger.builder()
                    .directory(dataLoggingDir)
                    .filename(getText(R.string.log_file_injectors).toString())
                    .columnSeparator(logColSep)
                    .decimalSeparator(logDecSep)
                    .decimalPlaces(logDecPlaces)
                    .data(liveDataResults)
                    .interval(interval)
                    .params(this.toList(selectedLiveData.keySet()))
                    ).build();
        } catch (Exception e) {
            log.error("Data logger setup failed", e);
            Toaster.toast(this, MSG_LOGGING_ERROR + ": " + e.getMessage());
        }
    }

    /**
     * Copies the key set into a list in its current iteration order.
     */
    private List<? extends EcuDataParameter> toList(Set<EcuDataParameter> params) {
        List<EcuDataParameter> ldrList = new ArrayList<>(params.size());
        ldrList.addAll(params);
        return ldrList;
    }

    private void dataLoggingDialog() {
        if (dataLogger == null) {
            Toaster.toast(this, MSG_LOGGING_ERROR);
            return;
        }
        // The dialog listeners write the chosen interval and directory into the logger before
        // confirm starts it, and cancel stops any running log.
        new DialogLiveDataLogger.Builder()
                .setContext(this)
                .setDataLoggingDir(dataLogger.getDirectory())
                .setDataLoggingInterval(dataLogger.getInterval())
                .setIntervalListener(interval -> dataLogger.setInterval(interval))
                .setLoggingDirListener(dir -> dataLogger.setDirectory(dir))
                .setOnConfirmListener(view -> startDataLogging())
                .setOnCancelListener(view -> stopDataLogging())
                .build()
                .show();
    }

    private void startDataLogging() {
        try {
            String filePath = dataLogger.start();
            Toaster.toast(this, getString(R.string.msg_file_created) + ": " + filePath);

            AppConfig appConfig = AppConfig.getInstance(getContext());
            // The interval is written back to config only when the dialog changed it, so the next
            // setupDataLogger uses it too.
            if (appConfig.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                appConfig.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                appConfig.saveConfig();
            }


        } catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(this, MSG_LOGGING_ERROR + ": " + e.getLocalizedMessage());
        }
    }

    private void stopDataLogging() {
        if (dataLogger == null) {
            return;
        }
        // The ended message appears only if a log was running, but close is called in every case.
        if (dataLogger.isRunning()) {
            Toaster.toast(this, R.string.lbl_logging_ended);
        }
        dataLogger.close();
    }


    private void saveToFile() {
        AppConfig config = AppConfig.getInstance(getContext());
        // The file header uses the first stored car connection profile, not necessarily the
        // current one.
        CarConnectionProfileManager ccpm = new CarConnectionProfileManager();
        ccpm.fromJson(config.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));
        CarDataFileWriter writer = (CarDataFileWriter.builder()
                .setDir(config.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(filename)
                .setCarProfile(ccpm.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build());

        // On failure writeCurrentData has already shown an error, so no success message follows.
        if (!writeCurrentData(writer)) {
            return;
        }

        Toaster.toast(this, getText(R.string.msg_file_created).toString() + " " + writer.getFilePath());
    }

    private void copyToClipboard() {
        AppConfig config = AppConfig.getInstance(this);

        CarDataStringWriter writer = (CarDataStringWriter.builder()
                .setCarProfile(config.getCurrentCarProfile())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build());

        // The result is ignored, so the clipboard is set even if writing failed.
        writeCurrentData(writer);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Dpf Monitor", writer.getText());
        clipboard.setPrimaryClip(clip);

        Toaster.toast(this, getText(R.string.msg_copied_to_clipboard).toString());
    }

    /**
     * Formats current values as three aligned columns (name, value, unit), skipping parameters
     * with no response yet. Widths are the longest entry per column: with names "Injector 1" (10
     * chars) and "Rpm", every name is padded on the right to 10. Values are padded on the left so
     * they line up at the right. The pattern "0.0#" gives one or two decimals, for example 3
     * becomes "3.0" and 2.456 becomes "2.46".
     */
    private boolean writeCurrentData(CarDataWriter writer) {
        DecimalFormat df = new DecimalFormat("0.0#");
        List<String[]> dataLines = new ArrayList<>();
        int[] colWidth = {0,0,0};

        for (EcuDataParameter ldr : selectedLiveData.keySet()) {
            LiveDataResponse resp = liveDataResults.get(ldr);
            if (resp == null) {
                continue;
            }
            String val, name, unit;
            val = df.format(resp.getValue());
            name = ldr.getName();
            unit = resp.getUnit();
            String[] line = {name, val, unit};

            dataLines.add(line);

            for (int i=0; i<3; i++) {
                if (colWidth[i] < line[i].length()) colWidth[i] = line[i].length();
            }
        }

        try {
            writer.open();
            for (String[] line : dataLines) {
                writer.writeLine(StringUtils.rightPad(line[0], colWidth[0]), " ",
                        StringUtils.leftPad(line[1], colWidth[1]), " ",
                        StringUtils.rightPad(line[2], colWidth[2]));
            }
        } catch (LoggerException e) {
            Toaster.toast(getActivity(), R.string.msg_cannot_create_file);
            return false;
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Cannot close", e);
            }
        }
        return true;
    }

    private void goToActivity(Class activityClass, String extraKey, String extraValue) {
        Intent nextActivity = new Intent(getBaseContext(), activityClass);
        // The extra is attached only when the key is non-blank.
        if (StringUtils.isNotBlank(extraKey)) {
            nextActivity.putExtra(extraKey, extraValue);
        }
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(nextActivity);
    }

    private void goToActivity(Intent nextActivity) {
        // Start is delayed by 200 ms on the calling thread's looper.
        new Handler().postDelayed(() -> startActivity(nextActivity), 200);
    }

    private Activity getActivity() {
        return this;
    }


    /**
     * Background loop that reads at most once every READ_INTERVAL milliseconds, sleeping 5 ms
     * between checks. The finish flag is checked at several points so a stop request ends the loop
     * within one cycle.
     */
    private class CommunicationThread extends Thread {
        private volatile boolean finish;
        private boolean testModeStarted;
        private long READ_INTERVAL = 10;
        private long lastReadTime = System.currentTimeMillis();

        private TestModeFinishListener testModeFinishListener;

        @Override
        public void run() {
            while (true) {
                // For example, with lastReadTime at 1000 ms, a check at 1007 sleeps and a check at
                // 1010 reads.
                boolean mayRead = (System.currentTimeMillis() >= (lastReadTime + READ_INTERVAL));

                if (!mayRead) {
                    if (finish) break;
                    trySleep(5);
                    continue;
                }

                lastReadTime = System.currentTimeMillis();
                // While the car is disconnected nothing is read, but the loop keeps running until
                // finish is set.
                if (AppContext.getInstance().isCarConnected()) {
                    if (finish) break;

                    // Before the test mode starts, a non-petrol engine has its RPM read on every
                    // cycle. A failed read keeps the previous rpm value.
                    if (!testModeStarted) {
                        if (ecu() != null && ecu().getFuelType() == FuelType.Petrol) {
                            testModeStarted = true;
                        } else {
                            try {
                                rpm = (int) ecu().getLiveDataBlock(MotorEcu.LiveDataRequest.Rpm).getValue();
                            } catch (Exception e) {
                                log.warn("Cannot read RPM");
                            }
                        }
                    }
                    // Parsed as (confirmed and not started) or (started and restart needed). The
                    // start itself requires rpm in [0, 1800) or a petrol engine; for example rpm
                    // 2000 reports START_ENGINE and is retried next cycle.
                    if (confirmed && !testModeStarted || (testModeStarted && isTestModeRestartNeeded())) {
                        if ((rpm >= 0 && rpm < 1800) || ecu() != null && ecu().getFuelType() == FuelType.Petrol) {
                            notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_STARTING);
                            try {
                                // The second start attempt runs only when the first is not
                                // successful. testModeStarted is set even if both fail, so reading
                                // begins either way after the failure is reported.
                                boolean res0 = ecu().startInjectorsAdjustmentsTestMode().isSuccess() ||
                                        ecu().startInjectorsAdjustmentsTestMode().isSuccess();
                                if (!res0) {
                                    notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_START_FAILED);
                                }
                                testModeStarted = true;
                            } catch (Exception e) {
                                log.error("Error while starting test mode", e);
                                notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_ERROR, e.getMessage());
                                stopInjectorsTestMode();
                                return;
                            }
                        } else {
                            notifyStatusListener(TestRoutineStatus.START_ENGINE);
                        }
                    }
                    try {
                        if (testModeStarted) {
                            // Injector values and the extra parameters come back in one response
                            // and are merged into the shared map. PENDING is then reported so the
                            // output line shows the read succeeded.
                            liveDataResults.putAll(ecu().readInjectorsAdjustments(false, blockMode, liveDataExtra).getLiveData());
                            notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_PENDING);
                        }
                        AppContext.getInstance().getConnectionMonitor().onSuccess();
                    } catch (IOException e) {
                        log.error("IO error", e);
                        notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_ERROR, e.getMessage());
                        AppContext.getInstance().getConnectionMonitor().onException(e);
                    } catch (EcuException e) {
                        log.error("EcuException", e);
                        if (blockMode) blockMode = false;
                    } catch (Exception e) {
                        log.error("Communication error", e);
                        notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_ERROR, e.getMessage());
                    }
                }

                if (finish) break;
            }

            // The test mode is stopped and the results are cleared after a normal exit, so the
            // table falls back to -1 values.
            stopInjectorsTestMode();
            liveDataResults.clear();
        }

        private void stopInjectorsTestMode() {
            if (!testModeStarted) {
                return;
            }

            try {
                ecu().stopInjectorsAdjustmentsTestMode();
            } catch (Exception e) {
                log.error("Cannot stop test mode", e);
            } finally {
                log.info("Test mode stopped: " + !testModeStarted);
                testModeStarted = false;
                notifyStatusListener(TestRoutineStatus.TEST_ROUTINE_FINISHED);
            }
        }

        /**
         * A restart is needed only when every injector request has a result that is exactly 0; any
         * missing or non-zero value means no restart. For example, results 0, 0, 0, 0 trigger a
         * restart, while 0, 0.3, 0, 0 do not, and before the first read nothing is present, so
         * there is no restart. Petrol engines never restart.
         */
        private boolean isTestModeRestartNeeded() {
            if (ecu() != null && ecu().getFuelType() == FuelType.Petrol) {
                return false;
            }

            boolean notZero = false;
            for (EcuDataParameter ldr : ecu().getInjectorsAdjustmentsRequests()) {
                if (!liveDataResults.containsKey(ldr) || liveDataResults.get(ldr).getValue() != 0) {
                    notZero = true;
                    break;
                }
            }
            return !notZero;
        }

        /**
         * Interruption is ignored; the loop relies on the finish flag to stop.
         */
        private void trySleep(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }

        public boolean isTestModeFinished() {
            return !this.testModeStarted;
        }

        private void notifyStatusListener(TestRoutineStatus status) {
            notifyStatusListener(status, null);
        }

        /**
         * Runs on this thread, so the listener must hand UI work back to the main thread.
         */
        private void notifyStatusListener(TestRoutineStatus status, String msg) {
            if (testModeFinishListener != null) {
                testModeFinishListener.onTestModeFinished(status, msg);
            }
        }

        public void setTestRoutineStatusListener(TestModeFinishListener testModeFinishListener) {
            this.testModeFinishListener = testModeFinishListener;
        }

        /**
         * The flag is volatile so the loop sees it promptly when it is set from the UI thread.
         */
        public void signalFinish() {
            this.finish = true;
        }
    }

    public enum TestRoutineStatus {
        START_ENGINE, TEST_ROUTINE_STARTING, TEST_ROUTINE_START_FAILED, TEST_ROUTINE_FINISHING, TEST_ROUTINE_FINISHED, TEST_ROUTINE_PENDING, TEST_ROUTINE_ERROR
    }

    public interface TestModeFinishListener {

        void onTestModeFinished(TestRoutineStatus status, String msg);

    }

    /**
     * When onBackBtnPressed allows leaving, the callback disables itself and re-dispatches, so the
     * default back handling runs instead of looping back here.
     */
    private final OnBackPressedCallback backBtnCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (onBackBtnPressed()) {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    private Context getContext() {
        return this;
    }

    /**
     * Each press signals the thread to stop. If the test mode is still active, the press is
     * consumed and a finishing message is queued. A later press after the thread has stopped the
     * test mode returns true and lets the activity close.
     */
    public boolean onBackBtnPressed() {
        performCleanUpActions();
        if (this.commThread == null || this.commThread.isTestModeFinished()) {
            return true;
        } else {
            performCleanUpActions();
            messageQueue.add(MSG_TEST_MODE_FINISHING);
        }
        return false;
    }

}

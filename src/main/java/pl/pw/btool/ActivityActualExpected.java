/*
 * Shows a live table of actual and expected values for the selected engine ECU parameters, reads
 * them on a background thread and redraws them on a main-thread timer. onCreate builds two request
 * lists from the saved selection: one entry per table row in selectedLiveData, and the same rows
 * plus their supported expected partners in selectedFullLiveData. It then builds the table, starts
 * the 300 ms display loop, creates the DataLogger and finally starts commThread. The thread writes
 * into the synchronized liveDataResults map, and the display loop, data logger, chart dialog and
 * clipboard/file export all read that same map. The volatile closing flag ends the thread, and
 * table rows are found again by fixed id bases plus the row index, so building and populating must
 * walk selectedLiveData in the same order.
 */
package pl.pw.btool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import pl.pw.btool.ui.Dialogs;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.leftPad;
import static org.apache.commons.lang3.StringUtils.rightPad;
import static pl.pw.btool.config.AppConfig.ConfigKey.ACTUAL_EXPECTED_SELECTED_PAR;
import static pl.pw.btool.config.AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE;
import static pl.pw.btool.config.AppConfig.ConfigKey.APP_HOME_DIR;
import static pl.pw.btool.config.AppConfig.ConfigKey.CAR_CONN_PROFILES;
import static pl.pw.btool.config.AppConfig.ConfigKey.LOG_COL_SEP;
import static pl.pw.btool.config.AppConfig.ConfigKey.LOG_DEC_PLACES;
import static pl.pw.btool.config.AppConfig.ConfigKey.LOG_DEC_SEP;
import static pl.pw.btool.config.AppConfig.ConfigKey.LOG_INTERVAL_MS;
import static pl.pw.btool.ui.AppResources.getFontSize;
import static pl.pw.btool.ui.AppResources.getThemeColor;
import static pl.pw.btool.ui.Toaster.toast;
import static pl.pw.edek.interf.ecu.MotorEcu.ACTUAL_EXPECTED_MAP;

/**
 * Representation of Actual and expected value on display. Permanent display vs. logging.
 */
public class ActivityActualExpected extends AppCompatActivity implements UserLiveDataSupport {

    private static final Logger log = Log4jHelper.getLogger(ActivityActualExpected.class.getSimpleName());

    /**
     * Application context
     */
    private static AppContext APPCTX;

    /**
     * Set in onCreate and used as the prefix of every data-logger error toast.
     */
    public String loggingErrorMsg;
    private MenuIconHighlighter iconHighlighter;

    /**
     * Stays null until setupInterface finds the car connected; while it is null or disconnected,
     * commThread skips its reads.
     */
    private CarAdapter adapter;
    
    /**
     * Written by commThread through showInfo and read by the display runnable on its next tick, so
     * the last message stays on screen until a newer one arrives.
     */
    private String infoText;
    /**
     * Cleared at the start of each read cycle; inside a cycle, each failing read overwrites it, so
     * only the last error of the cycle is shown.
     */
    private String errorText;
    private String msgReadOk;
    private String msgError;
    private String msgConnBroken;
    /**
     * Loaded from config; readInParallel sets it to false on an EcuException, so later cycles use
     * per-parameter reads for the rest of this activity instance.
     */
    private boolean blockMode;
    
    /**
     * Stays null when setupDataLogger fails; the menu handlers check for null before using it.
     */
    private DataLogger dataLogger;

    /**
     * Created during construction on the main thread, so its posted runnables run there and may
     * touch views; onDestroy removes all of its callbacks.
     */
    private final Handler displayHandler = new Handler();

    /**
     * Set when the activity is closing; stops the communication thread.
     */
    private volatile boolean closing;
    /**
     * One request per table row, in the order the saved selection set yields them; row index idx
     * in the table is the position in this list.
     */
    private final List<MotorEcu.LiveDataRequest> selectedLiveData = new LinkedList<>();
    /**
     * Row requests plus each supported, non-hidden expected partner; used for block reads and
     * handed to the chart dialog.
     */
    private final List<MotorEcu.LiveDataRequest> selectedFullLiveData = new LinkedList<>();
    /**
     * Synchronized because commThread writes it while the main thread, logger and chart read it.
     * Actual and expected values share it, keyed by their own parameter. No entries are removed,
     * so a row keeps its last value until a new read replaces it.
     */
    private final Map<EcuDataParameter, LiveDataResponse> liveDataResults = Collections.synchronizedMap(new HashMap<>());
    /**
     * Display names for user-defined parameters, used only to build row labels.
     */
    private final Map<EcuDataParameter, String> userParamsNames = new HashMap<>(10);
    /**
     * Fixed in onCreate; every save writes under this same name in the app home directory.
     */
    private String filename;


    /** Intent to start when the connection monitor requests a reconnect */
    private final Intent[] reconnectIntent = {null};

    /**
     * Started once at the end of onCreate; each cycle waits until READ_INTERVAL has passed since
     * the previous cycle began, reads all parameters, then reports the status through showInfo,
     * until closing is set.
     */
    private Thread commThread = new Thread() {
        // Placeholder stored when the car is not connected or a series read fails; the table then
        // shows -1.0 formatted with the row's format.
        public final LiveDataResponse EMPTY_RESP = new LiveDataResponse("-", -1.0, "-");

        // Minimum milliseconds between cycle starts: a cycle starting at t=1000 lets the next
        // begin at t=1050 at the earliest, or right away if the reads took longer than 50 ms.
        public long READ_INTERVAL = 50;
        private long lastReadTime;

        {
            // Starts the clock at construction, so the first cycle also waits about 50 ms.
            lastReadTime = System.currentTimeMillis();
        }

        public void run() {
            // Runs once, and only if a connected adapter and an ECU already exist when the thread
            // starts.
            if (adapter != null && adapter.isConnected() && ecu() != null) {
                ecu().clearLiveDataBlock();
            }

            do {
                errorText = null;
                // Polls the clock in 10 ms steps and checks closing each time, so shutdown is
                // noticed within about 10 ms instead of after the full interval.
                while (System.currentTimeMillis() < lastReadTime + READ_INTERVAL) {
                    if (closing) return; //terminate if requested

                    trySleep(10);

                }
                // Taken before reading, so the interval counts from cycle start to cycle start,
                // not from the end of the reads.
                lastReadTime = System.currentTimeMillis();

                // With no connected adapter or no ECU, the cycle reads nothing and leaves infoText
                // unchanged.
                if (adapter != null && adapter.isConnected() && ecu() != null) {

                    // Block reads need both the config switch and ECU support; once an
                    // EcuException clears blockMode, this always picks the series path.
                    if(blockMode && ecu().isLiveDataBlockSupported()){
                        readInParallel();
                    } else {
                        readInSeries();
                    }

                    // Shows the cycle's last error, or msgReadOk when no read in this cycle set
                    // errorText.
                    showInfo(errorText != null ? errorText : msgReadOk);
                }

            } while (!closing);
        }

        // Fetches every parameter in selectedFullLiveData with one block request and merges the
        // returned map into liveDataResults, overwriting older values.
        private void readInParallel(){
            if (closing) {
                return;
            }

            try {
                liveDataResults.putAll(ecu().getLiveDataBlock( selectedFullLiveData));
                APPCTX.getConnectionMonitor().onSuccess();
            } catch (IOException e) {
                log.error("Broken pipe", e);
                APPCTX.getConnectionMonitor().onException(e);
                errorText = msgConnBroken + " " + e.getLocalizedMessage();
            } catch (EcuException e) {
                log.error("EcuException", e);
                if(blockMode){
                    blockMode = false;
                }
            } catch(Exception e){
                log.error("Error", e);
                errorText = msgError + " " + e.getLocalizedMessage();
            }
        }

        // Reads the row parameters one by one; each call returns the actual value at index 0 and
        // the expected value at index 1, stored under the request and under its
        // ACTUAL_EXPECTED_MAP partner. closing is checked before each request, so shutdown can cut
        // a cycle short.
        private void readInSeries(){
            for (MotorEcu.LiveDataRequest dataRequest : selectedLiveData) {
                if (closing) {
                    return;
                }

                try {
                    LiveDataResponse[] liveData = new LiveDataResponse[2];
                    // Both slots default to EMPTY_RESP, so when AppContext reports no car the row
                    // shows the placeholder instead of failing.
                    liveData[1] = liveData[0] = EMPTY_RESP;
                    if(AppContext.getInstance().isCarConnected()){
                        liveData = ecu().getActualAndExpectedLiveData(dataRequest);
                    }

                    if (liveData != null && liveData.length > 0) {
                        liveDataResults.put(dataRequest, liveData[0]);

                        if(ACTUAL_EXPECTED_MAP.containsKey(dataRequest) && liveData.length > 0) {
                            liveDataResults.put(ACTUAL_EXPECTED_MAP.get(dataRequest), liveData[1]);
                        }
                    }
                    // Reported after each successful parameter, so the connection monitor sees one
                    // success per row per cycle.
                    APPCTX.getConnectionMonitor().onSuccess();
                } catch (IOException e) {
                    log.error("Broken pipe", e);
                    APPCTX.getConnectionMonitor().onException(e);
                    errorText = msgConnBroken + " " + e.getLocalizedMessage();
                } catch (Exception e) {
                    log.error("Cannot read live data", e);
                    liveDataResults.put(dataRequest, EMPTY_RESP);
                    errorText = msgError + " " + dataRequest + " " + e.getMessage();
                }
            }
        }

        // An interrupt is ignored; the thread ends only through the closing flag.
        private void trySleep(int i) {
            try {
                Thread.sleep(i);
            } catch (InterruptedException e) {}
        }
    };

    /**
     * Each new instance refreshes the shared static APPCTX from the AppContext singleton.
     */
    public ActivityActualExpected() {
        super();
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper so resources resolve in the app's chosen
        // language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout and the later
        // getThemeColor lookups use it.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_actual_expected);

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        iconHighlighter = new MenuIconHighlighter(this);

        msgReadOk = getString(R.string.msg_comm_ok);
        msgError = getString(R.string.msg_error);
        msgConnBroken = getString(R.string.msg_conn_broken);
        
        AppConfig appConfig = AppConfig.getInstance(this);
        filename = "actual-expected.txt";
        // Starting value for the read mode; it can only go from true to false while this activity
        // lives.
        blockMode = appConfig.getBoolean(ADAPTER_LIVE_DATA_BLOCK_MODE);

        //setup user defined live data parameters (names and selected definitions)
        setupUserLiveDataParams(appConfig);

        //add selected live data params
        final Set<String> selectedParams = appConfig.getStringSet(ACTUAL_EXPECTED_SELECTED_PAR);

        // Names that ofNullable does not map to a request are skipped; the rest pass the support
        // and hidden checks in addToSelectedLiveDataIfSupported.
        for (String paramName : selectedParams) {
            final MotorEcu.LiveDataRequest dataRequest = MotorEcu.LiveDataRequest.ofNullable(paramName);
            if (dataRequest != null) {
                addToSelectedLiveDataIfSupported(dataRequest);
            }
        }

        //disable some if full version is not active
        if (!AppContext.isFullVersion(this)) {
            // Without the full version these three requests are removed from both lists after
            // selection, so they get no rows and are not read.
            selectedLiveData.remove(MotorEcu.LiveDataRequest.Rpm);
            selectedFullLiveData.remove(MotorEcu.LiveDataRequest.Rpm);
            selectedLiveData.remove(MotorEcu.LiveDataRequest.CoolantTemperature);
            selectedFullLiveData.remove(MotorEcu.LiveDataRequest.CoolantTemperature);
            selectedLiveData.remove(MotorEcu.LiveDataRequest.RailPressureActual);
            selectedFullLiveData.remove(MotorEcu.LiveDataRequest.RailPressureActual);
        }
        loggingErrorMsg = getString(R.string.msg_logging_error);

        // Order matters: the table and the logger parameters are built from the final lists, and
        // closing is reset just before the thread starts so the first loop check sees false.
        setupDataTable();

        setupDisplayThread();

        setupDataLogger();

        setupInterface();

        closing = false;

        commThread.start();
    }

    /**
     * Names are always loaded; the user-defined definitions are passed to the ECU only when an ECU
     * is present.
     */
    private void setupUserLiveDataParams(AppConfig appConfig) {
        userParamsNames.putAll(readUserLiveDataParamsNames(appConfig));

        if(ecu() != null){
            ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(appConfig));
        }
    }

    /**
     * A request is added when there is no ECU yet or the ECU supports it, and it is not hidden.
     * Example: if X maps to Y in ACTUAL_EXPECTED_MAP and both pass the check, selectedLiveData
     * gets X and selectedFullLiveData gets X then Y; if Y fails, only X is added to both.
     */
    private void addToSelectedLiveDataIfSupported(MotorEcu.LiveDataRequest ... dataRequest){
        for(MotorEcu.LiveDataRequest request: dataRequest){
            if((ecu() == null || ecu().isSupported(request)) && !request.isHidden()){
                selectedLiveData.add(request);
                selectedFullLiveData.add(request);

                if(ACTUAL_EXPECTED_MAP.containsKey(request)){
                    final MotorEcu.LiveDataRequest expected = ACTUAL_EXPECTED_MAP.get(request);
                    if((ecu() == null || ecu().isSupported(expected)) && !expected.isHidden()){
                        selectedFullLiveData.add(expected);
                    }
                }
            }
        }
    }

    /**
     * Builds a header row (an empty Space over the name column, then right-aligned actual and
     * expected labels) and one row per selected request. Views get ids base plus row index: row
     * 10000, name 11000, actual 12000, expected 13000, unit 14000, so the third row's actual value
     * view is 12002. populateDataTable finds the views by these ids.
     */
    private void setupDataTable() {
        TableLayout table = findViewById(R.id.tbl_live_data);

        int rowEvenColor = getThemeColor(ActivityActualExpected.this, R.attr.rowEvenColor);
        int rowOddColor = getThemeColor(ActivityActualExpected.this, R.attr.rowOddColor);

        final TableRow headerRow = new TableRow(this);
        table.addView(headerRow);
        headerRow.addView(new Space(this));

        TextView actualHeader = new TextView(this);
        actualHeader.setText(getText(R.string.lbl_actual));
        actualHeader.setGravity(Gravity.RIGHT);
        headerRow.addView(actualHeader);

        TextView expectedHeader = new TextView(this);
        expectedHeader.setText(getText(R.string.lbl_expected));
        expectedHeader.setGravity(Gravity.RIGHT);
        expectedHeader.setPadding(5, actualHeader.getPaddingTop(),
                actualHeader.getPaddingRight(), actualHeader.getPaddingBottom());
        headerRow.addView(expectedHeader);

        int idx = -1;
        for (final MotorEcu.LiveDataRequest dataRequest : selectedLiveData) {
            final String paramName;
            idx++;

            // A user-defined parameter with a stored name is shown as an asterisk, the user's
            // name, then the built-in name in parentheses; others show only the built-in name.
            if(dataRequest.getKey().startsWith("user.defined") && userParamsNames.containsKey(dataRequest)) {
                paramName = "*" + userParamsNames.get(dataRequest) + " (" + dataRequest.getName() + ")";
            } else {
                paramName = dataRequest.getName();
            }

            final TableRow row = new TableRow(this);
            row.setId(10000+idx);
            // Even indexes use rowEvenColor and odd ones rowOddColor, starting with even for the
            // first data row.
            row.setBackgroundColor(idx % 2 == 0 ? rowEvenColor : rowOddColor);
            table.addView(row);

            TextView paramNameView = new TextView(this);

            paramNameView.setId(11000+idx);
            paramNameView.setText(paramName);
            paramNameView.setTextSize(getFontSize(this, R.attr.font_medium));
            paramNameView.setEllipsize(TextUtils.TruncateAt.END);
            paramNameView.setMaxLines(1);
            row.addView(paramNameView);

            TextView actualTextView = new TextView(this);
            actualTextView.setId(12000+idx);
            // A single space holds the cell until the first refresh fills it.
            actualTextView.setText(" ");
            actualTextView.setTextSize(getFontSize(this, R.attr.font_xlarge));
            actualTextView.setGravity(Gravity.RIGHT);
            row.addView(actualTextView);

            TextView expectedTextView = new TextView(this);
            expectedTextView.setId(13000+idx);
            expectedTextView.setText(" ");
            expectedTextView.setTextSize(getFontSize(this, R.attr.font_xlarge));
            expectedTextView.setGravity(Gravity.RIGHT);
            row.addView(expectedTextView);

            TextView paramUnitView = new TextView(this);
            paramUnitView.setId(14000+idx);
            paramUnitView.setText(" ");
            paramUnitView.setTextSize(getFontSize(this, R.attr.font_small));
            row.addView(paramUnitView);
        }
    }

    /**
     * A main-thread timer rather than a thread: the runnable first runs 300 ms after setup and
     * re-posts itself every 300 ms until onDestroy removes the handler's callbacks.
     */
    private void setupDisplayThread() {
        final TextView outputTv = findViewById(R.id.output_text);

        final Handler handler = displayHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-posted before doing any work, so the refresh keeps going even if a later step
                // throws.
                handler.postDelayed(this, 300);

                //show messages
                if (infoText != null) {
                    outputTv.setText(infoText);
                }

                // Errors while filling the table are only logged, so one bad value does not stop
                // the other steps of this tick.
                try {
                    populateDataTable();
                } catch(Exception ex) {
                    log.error("Error while populating data table", ex);
                }

                // The intent stored by the reconnect callback is taken and cleared here, so it is
                // used once, and the navigation starts on the main thread after goToActivity's 200
                // ms delay.
                if(reconnectIntent[0] != null) {
                    final Intent intent = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    goToActivity(intent);
                }

                // Keeps the logging icon's highlight in step with the logger state on every tick.
                iconHighlighter.updateState(R.id.action_toggle_logging, dataLogger != null && dataLogger.isRunning());
            }
        }, 300);
    }

    /**
     * For each row, looks up the actual value and, if the request has a partner in
     * ACTUAL_EXPECTED_MAP, the expected value; missing values show as four spaces. Both values use
     * the actual request's format string, and the unit comes from the actual response. Views are
     * found by the id scheme of setupDataTable.
     */
    private void populateDataTable() {
        int idx = -1;
        for (MotorEcu.LiveDataRequest dataRequest : selectedLiveData) {
            idx++;

            final LiveDataResponse actualResp = liveDataResults.get(dataRequest);

            final LiveDataResponse expectedResp;
            if (ACTUAL_EXPECTED_MAP.containsKey(dataRequest)) {
                final MotorEcu.LiveDataRequest expectedParam = ACTUAL_EXPECTED_MAP.get(dataRequest);
                expectedResp = liveDataResults.get(expectedParam);
            } else {
                expectedResp = null;
            }

            // The request's format string decides precision; the value is formatted with the
            // default locale.
            final String actualTextValue = actualResp == null ? "    " : String.format(dataRequest.getFormat(), actualResp.getValue());
            final String expectedTextValue = expectedResp == null ? "    " : String.format(dataRequest.getFormat(), expectedResp.getValue());
            final String unit = actualResp == null ? " " : actualResp.getUnit();

            final TextView paramName = findViewById(11000 + idx);

            final TextView actualTextView = findViewById(12000 + idx);
            actualTextView.setText(actualTextValue);
            actualTextView.setPadding(10, actualTextView.getPaddingTop(),
                            10, actualTextView.getPaddingBottom());

            final TextView expectedTextView = findViewById(13000 + idx);
            expectedTextView.setText(expectedTextValue);
            expectedTextView.setPadding(10, expectedTextView.getPaddingTop(),
                    10, expectedTextView.getPaddingBottom());

            final TextView paramUnit = findViewById(14000 + idx);
            paramUnit.setText(String.format(" %s", unit));

            final TableRow row = findViewById(10000 + idx);
            // Replaced on every tick; the toast shows the strings captured at the last refresh,
            // not a fresh read.
            row.setOnLongClickListener(v -> {
                toast(ActivityActualExpected.this, String.format("%s: %s/%s %s",
                        paramName.getText(), actualTextValue, expectedTextValue, unit));
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback only stores the intent; the display runnable does the navigation on the
        // main thread.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), (i) -> reconnectIntent[0] = i);
        closing = false;

        setupInterface();
    }

    /**
     * When connected, caches the adapter for commThread; when not, only shows a toast and leaves
     * adapter as it was, null on first start.
     */
    private void setupInterface() {
        if(! APPCTX.isCarConnected()){
            toast( this, R.string.msg_connect_car);
            return;
        } else {
            adapter = APPCTX.getAdapter();
        }
    }

    /**
     * Only stores the text; the screen changes on the next 300 ms tick of the display runnable.
     */
    public void showInfo(String msg) {
        infoText = msg;
    }

    @Override
    public void onPause() {
        // When the activity is finishing, the thread and logger stop here instead of waiting for
        // onDestroy; when it is merely paused, reading continues.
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
        // Removes the display loop first so no queued runnable touches the views after
        // destruction.
        displayHandler.removeCallbacksAndMessages(null);
        finishActivity();

        super.onDestroy();
    }

    /**
     * Can run from both onPause and onDestroy; setting closing makes commThread leave at its next
     * check.
     */
    private void finishActivity() {
        closing = true;
        stopDataLogging();
    }

    /**
     * Looked up from AppContext on each call and may be null when no ECU is set, so callers check
     * it.
     */
    private MotorEcu ecu() {
        return APPCTX.getMotor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items exist only in the full version; the icon highlighter gets the menu only when
        // it has been inflated.
        if(AppContext.isFullVersion(this)) {
            getMenuInflater().inflate(R.menu.menu_live_data, menu);
            iconHighlighter.setMenu(menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Reorder-to-front brings an existing dashboard forward instead of stacking a new one.
        if (id == R.id.action_back) {
            Intent intent = new Intent(getBaseContext(), ActivityDashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            return true;
        } else if (id == R.id.menu_item_live_data_config || id == R.id.action_live_data_config) {
            finish();

            Intent intent = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
            intent.putExtra("LD_SELECTION_CONFIG_KEY", ACTUAL_EXPECTED_SELECTED_PAR);
            intent.putExtra("CALLING_ACTIVITY_KEY", this.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            return true;
        } else if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
            if (dataLogger == null) {
                toast(this, loggingErrorMsg);
            } else if (dataLogger.isRunning()) {
                stopDataLogging();
            } else {
                dataLoggingDialog();
            }
            invalidateOptionsMenu();

            return true;
        } else if (id == R.id.menu_save_to_file) {
            saveToFile();
            invalidateOptionsMenu();

            return true;
        } else if (id == R.id.menu_item_copy) {
            copyToClipboard();
            invalidateOptionsMenu();

            return true;
        } else if (id == R.id.menu_item_chart) {
            if(! AppContext.isFullVersion(getContext())){
                onlyInFullVersionDialog();
            } else {
                // The chart gets the full request list and the live map itself, so it sees values
                // as commThread writes them.
                final DialogLiveDataChart chartDialog = new DialogLiveDataChart(getContext(), selectedFullLiveData, liveDataResults);
                chartDialog.show();
            }

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu ) {
        // The logging item's checked state follows the logger only when the full-version menu is
        // inflated.
        if(AppContext.isFullVersion(getContext())) {
            MenuItem item = menu.findItem(R.id.menu_item_toggle_logging);
            item.setChecked(dataLogger != null && dataLogger.isRunning());
        }

        MenuItem chartItem = menu.findItem(R.id.menu_item_chart);
        chartItem.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds the extra only when the key is not blank, then starts the target through the delayed
     * goToActivity.
     */
    private void goToActivity(Class activity, String targetMenuItemKey, String targetItemName) {
        Intent intent = new Intent(getBaseContext(), activity);

        if (isNotBlank(targetMenuItemKey)) {
            intent.putExtra(targetMenuItemKey, targetItemName);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(intent);
    }

    /**
     * Uses a new Handler on the calling thread's looper and starts the activity 200 ms later.
     */
    private void goToActivity(Intent intent) {
        final Handler handler = new Handler();
        handler.postDelayed(() -> startActivity(intent), 200);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads directory, separators, decimal places and interval from config, and builds the logged
     * parameter list: each row request followed by its expected partner. The LinkedHashSet keeps
     * that order and drops repeats, so rows A and B with A paired to A2 log as A, A2, B. The
     * logger reads the shared liveDataResults map; on any failure dataLogger stays null and a
     * toast shows the reason.
     */
    private void setupDataLogger() {
        final AppConfig appConfig = AppConfig.getInstance(this);
        final String dataLoggingDir = appConfig.getString(APP_HOME_DIR);
        final String logColSep = appConfig.getString(LOG_COL_SEP);
        final String logDecimalSep = appConfig.getString(LOG_DEC_SEP);
        final int logDecimalPlaces = appConfig.getInt(LOG_DEC_PLACES);
        final int interval = appConfig.getInt(LOG_INTERVAL_MS);

        try {
            final Set<MotorEcu.LiveDataRequest> requests = new LinkedHashSet<>();

            for (MotorEcu.LiveDataRequest request: selectedLiveData) {
                requests.add(request);

                if (ACTUAL_EXPECTED_MAP.containsKey(request)) {
                    final MotorEcu.LiveDataRequest expectedParam = ACTUAL_EXPECTED_MAP.get(request);
                    requests.add(expectedParam);
                }
            }

            dataLogger = DataLogger.builder()
                    .directory(dataLoggingDir)
                    .filename(getText(R.string.log_file_actual_expected).toString())
                    .columnSeparator(logColSep)
                    .decimalSeparator(logDecimalSep)
                    .decimalPlaces(logDecimalPlaces)
                    .data(liveDataResults)
                    .interval(interval)
                    .params(new ArrayList<>(requests))
                    .build();

        } catch (Exception ex) {
            log.error("Data logger setup failed", ex);
            toast(this, loggingErrorMsg + ": " + ex.getMessage());
        }
    }

    /**
     * The dialog changes the logger's interval and directory in place through its listeners;
     * confirm starts logging and cancel stops it.
     */
    private void dataLoggingDialog() {
        new DialogLiveDataLogger
                .Builder()
                .setContext(this)
                .setDataLoggingDir(dataLogger.getDirectory())
                .setDataLoggingInterval(dataLogger.getInterval())
                .setIntervalListener(i -> dataLogger.setInterval(i))
                .setLoggingDirListener(d -> dataLogger.setDirectory(d))
                .setOnConfirmListener(view -> startDataLogging())
                .setOnCancelListener(view -> stopDataLogging())
                .build()
                .show();
    }

    /**
     * start returns the created file path; an interval changed in the dialog is saved to config
     * only when it differs, so the next setupDataLogger uses it.
     */
    private void startDataLogging() {
        try {
            String filePath = dataLogger.start();
            toast(this, getString(R.string.msg_file_created) + ": " + filePath);

            AppConfig config = AppConfig.getInstance(getContext());
            if (config.getInt(LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                config.setValue(LOG_INTERVAL_MS, dataLogger.getInterval());
                config.saveConfig();
            }

        } catch (LoggerException ex) {
            log.warn("Cannot start data logger", ex);
            toast(this, loggingErrorMsg + ": " + ex.getLocalizedMessage());
        }
    }

    private void stopDataLogging() {
        if (dataLogger == null) {
            return;
        }
        // The toast appears only if logging was running; close() is called either way when a logger exists.
        if (dataLogger.isRunning()) {
            toast(this, R.string.lbl_logging_ended);
        }

        dataLogger.close();
    }

    /**
     * Formats the current values with writeCurrentData into a string writer and puts the text on
     * the clipboard, labelled with the current car profile and ECU name.
     */
    private void copyToClipboard() {
        final AppConfig appConfig = AppConfig.getInstance(this);
        final CarDataStringWriter dataWriter = CarDataStringWriter.builder()
                .setCarProfile(appConfig.getCurrentCarProfile())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build();

        writeCurrentData(dataWriter);

        final ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("Actual Expected", dataWriter.getText());
        clipboard.setPrimaryClip(clip);

        toast( ActivityActualExpected.this, getText(R.string.msg_copied_to_clipboard).toString());
    }

    /**
     * Writes the same text as the clipboard copy to the fixed file name, taking the car profile
     * from the first entry of the stored connection profiles; the success toast is shown only when
     * writing succeeded.
     */
    private void saveToFile() {
        final AppConfig appConfig = AppConfig.getInstance(getContext());
        final CarConnectionProfileManager profileManager = new CarConnectionProfileManager();
        profileManager.fromJson(appConfig.getString(CAR_CONN_PROFILES));

        final CarDataFileWriter dataWriter = CarDataFileWriter.builder()
                .setDir(appConfig.getString(APP_HOME_DIR))
                .setFilename(filename)
                .setCarProfile(profileManager.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build();

        if (!writeCurrentData(dataWriter)) {
            return;
        }

        toast(this.getActivity(),
                getText(R.string.msg_file_created).toString()
                        + " " + dataWriter.getFilePath());
    }

    /**
     * Works in two passes: first it builds a four-column row (name, actual, expected, unit) for
     * each request that has a result and tracks each column's widest text, then it pads and
     * writes. Names and units are right-padded (left-aligned), values left-padded (right-aligned):
     * with values "12.5" and "1013.25", the width is 7 and "12.5" becomes "   12.5". Returns false
     * after a toast if writing fails; the writer is closed either way.
     */
    private boolean writeCurrentData(CarDataWriter dataWriter) {
        // Pattern "0.0#" gives one or two decimals: 3 becomes "3.0" and 2.456 becomes "2.46",
        // using the default locale's decimal separator.
        final DecimalFormat fmt = new DecimalFormat("0.0#");

        final List<String[]> dataRows = new ArrayList<>();
        final int[] tableCellSize = new int[]{0,0,0,0};

        for (final MotorEcu.LiveDataRequest dataRequest: selectedLiveData) {
            // Requests never read yet are left out of the output instead of printed empty.
            if (!liveDataResults.containsKey(dataRequest)) continue;

            final LiveDataResponse actualResp = liveDataResults.get(dataRequest);
            final LiveDataResponse expectedResp;

            if (ACTUAL_EXPECTED_MAP.containsKey(dataRequest)) {
                final MotorEcu.LiveDataRequest liveDataParameter = ACTUAL_EXPECTED_MAP.get(dataRequest);
                expectedResp = liveDataResults.get(liveDataParameter);
            } else {
                expectedResp = null;
            }

            final String actualTextValue
                    = (actualResp == null) ? "" : fmt.format(actualResp.getValue());
            final String expectedTextValue
                    = (expectedResp == null) ? "" : fmt.format(expectedResp.getValue());
            final String unit = (actualResp.getUnit() == null) ? "" : actualResp.getUnit();
            final String[] dataRow = new String[]{
                    dataRequest.getName(),
                    actualTextValue,
                    expectedTextValue,
                    unit
            };

            dataRows.add(dataRow);

            // Widths grow to the longest text seen in each column over all rows.
            for (int i=0; i < 4; i++) {
                if (tableCellSize[i] < dataRow[i].length()) {
                    tableCellSize[i] = dataRow[i].length();
                }
            }
        }

        try {
            dataWriter.open();
            for (final String[] row: dataRows) {
                // Each line is laid out as name, space, actual, slash, expected, space, unit.
                final String[] output = new String[]{
                        rightPad(row[0], tableCellSize[0]),
                        " ",
                        leftPad(row[1], tableCellSize[1]),
                        "/",
                        leftPad(row[2], tableCellSize[2]),
                        " ",
                        rightPad(row[3], tableCellSize[3])
                };
                dataWriter.writeLine(output);
            }
        } catch (LoggerException ex) {
            toast(this.getActivity(), R.string.msg_cannot_create_file);
            return false;
        } finally {
            try {
                dataWriter.close();
            } catch (IOException ex) {
                log.error("Cannot close", ex);
            }
        }
        return true;
    }

    private void onlyInFullVersionDialog() {
        Dialogs.onlyInFullVersionDialog(this.getContext()).show();
    }

    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }

}

/*
 * Shows live engine data in four tabbed blocks and lets the user log, chart, copy or save the
 * readings. A background LiveDataReadingThread fills the shared liveDataResults map for whichever
 * parameter list is active, and the tab fragments, the DataLogger, the chart dialog and the text
 * export all read from that same map. Selecting a tab swaps the active list on both the thread and
 * the logger. A Handler loop on the main thread shows the status text every 300 ms and carries out
 * a pending reconnect navigation. finishActivity stops the thread and the logger.
 */
package pl.pw.btool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.comm.LiveDataReadingThread;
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
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityLiveData extends AppCompatActivity implements UserLiveDataSupport {

    private static final Logger log = Log4jHelper.getLogger (ActivityLiveData.class);

    /**
     * Set by finishActivity and cleared in onResume; once true, the display loop stops posting
     * itself again.
     */
    private volatile boolean closing;
    /**
     * While true, the display loop keeps rescheduling but skips all UI work.
     */
    private volatile boolean paused;
    /**
     * Fixed name of the text file written by saveToFile inside the app home directory.
     */
    private final String filename = "live-data.txt";
    /**
     * A one-element array so the reconnect lambda in onResume can assign it; the display loop
     * reads the intent, clears the slot and navigates, so each intent is used only once.
     */
    private final Intent[] reconnectIntent = new Intent[] { null };
    /**
     * Index (0 to 3) of the current tab; it picks the config key passed to the selection screen.
     */
    int tabNo = 0;

    public String loggingErrorMsg;
    public String lblActive = "Active";
    public String lblInactive = "Inactive";

    private String msgReadOk;
    private String msgError;

    /**
     * Starts empty and is replaced by a tab's unmodifiable list on selection, so the logger built
     * in setupDataLogger first gets an empty list and is updated later through setParams.
     */
    private List<LiveDataRequest> selectedLiveData = new LinkedList<>();
    /**
     * Shared with the reading thread, every tab, the logger and the chart dialog; the synchronized
     * wrapper serialises single get and put calls only.
     */
    private final Map<EcuDataParameter, LiveDataResponse> liveDataResults = Collections.synchronizedMap(new HashMap<>());
    private LiveDataReadingThread readThr;
    private DataLogger dataLogger;
    /**
     * Status line text, written by the reading thread's listener callbacks and by showInfo, and
     * copied to the TextView by the display loop.
     */
    private String outputText;

    private MenuIconHighlighter iconHighlighter;

    public ActivityLiveData() {
        log.info("ActivityLiveData started");
    }

    /**
     * Callbacks through which the reading thread reports the result of each read.
     */
    public interface ErrorListener {
        void onException(Exception e);
        void onIOException(IOException e);
        void onSuccess();
    }

    /**
     * Listener that ignores every callback, for callers that don't need results.
     */
    public static class NopErrorListener implements ErrorListener {
        @Override
        public void onException(Exception e) {
        }

        @Override
        public void onIOException(IOException e) {
        }

        @Override
        public void onSuccess() {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale before any resources are resolved.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The theme is applied before setupUI calls setContentView, so the inflated views pick it
        // up.
        ThemeSwitch.applySelectedTheme (this);

        // User-defined parameters are registered on the ECU first, because tab building filters
        // requests through ecu().isSupported.
        setupUserLiveDataParams();
        setupUI();
    }

    private void setupUserLiveDataParams() {
        // With no ECU available there is nothing to register.
        if (ecu() == null) {
            return;
        }

        AppConfig appConfig = AppConfig.getInstance(getContext());
        ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(appConfig));
    }

    private void setupUI() {
        setContentView (R.layout.activity_live_data_main);
        // Keeps the display on while readings stream in.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppConfig appConfig = AppConfig.getInstance(getContext());
        lblActive = getString(R.string.lbl_param_val_active);
        lblInactive = getString(R.string.lbl_param_val_inactive);
        loggingErrorMsg = getString(R.string.msg_logging_error);

        msgReadOk = getString(R.string.msg_comm_ok);
        msgError = getString(R.string.msg_error);

        // The display loop and the logger are set up before the tabs exist; the logger therefore
        // receives the still-empty selectedLiveData and gets the real list at the setParams call
        // further down.
        setupDisplayThread();
        setupDataLogger();
        checkCarConnected();
        closing = false;
        iconHighlighter = new MenuIconHighlighter(getContext());

        final ViewPager viewPager = findViewById(R.id.live_data_pager);
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Add Fragments to Tabs
        final ActivityLiveDataTab[] tabs = new ActivityLiveDataTab[4];

        for (int i = 0; i < 4; i++) {
            ActivityLiveDataTab tab = new ActivityLiveDataTab();
            tab.setSelectedLiveData(getSelectedParams(i));
            tab.setLiveDataDataResults(liveDataResults);
            adapter.addFragment(tab, "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _");
            tabs[i] = tab;
        }

        viewPager.setAdapter(adapter);

        final TabLayout tabLayout = findViewById(R.id.live_data_tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                log.info("Tab selected " + tab.getPosition());
                tabNo = tab.getPosition();
                // Points the reading thread, and the logger if it exists, at the newly selected
                // tab's parameter list.
                selectedLiveData = tabs[tabNo].getSelectedLiveData();
                readThr.setParams(selectedLiveData);
                if (dataLogger != null) {
                    dataLogger.setParams(selectedLiveData);
                }

                // The toast shows a 1-based number, e.g. tab position 2 reads "block 3".
                int sl = tabNo + 1;
                String msg = getString(R.string.lbl_live_data_block) + " " + sl;
                Toaster.toast(ActivityLiveData.this, msg);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                log.info("Tab unselected " + tab.getPosition());
                // Logging stops whenever a tab loses focus, since the logger's parameter list is
                // about to change.
                stopDataLogging();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                log.info("Tab reselected " + tab.getPosition());
                // Reselecting also stops logging and reapplies the same tab's list to the thread
                // and the logger.
                stopDataLogging();

                tabNo = tab.getPosition();
                selectedLiveData = tabs[tabNo].getSelectedLiveData();

                readThr.setParams(selectedLiveData);
                if (dataLogger != null) {
                    dataLogger.setParams(selectedLiveData);
                }
            }
        });

        // Tab 0 is active at start, so the thread is created with its list.
        selectedLiveData = tabs[0].getSelectedLiveData();

        if (dataLogger != null) {
            dataLogger.setParams(selectedLiveData);
        }
        readThr = new LiveDataReadingThread(AppContext.getInstance(), selectedLiveData, liveDataResults);
        readThr.setErrorListener(new ErrorListener() {
            @Override
            public void onException(Exception e) {
                // Generic failures only update the status line; the connection monitor is not
                // told.
                outputText = msgError + " " + e.getLocalizedMessage();
            }

            @Override
            public void onIOException(IOException e) {
                // I/O failures are passed to the connection monitor, which may later supply a
                // reconnect intent through the handler set in onResume.
                AppContext.getInstance().getConnectionMonitor().onException(e);
                outputText = msgError + " " + e.getLocalizedMessage();
            }

            @Override
            public void onSuccess() {
                AppContext.getInstance().getConnectionMonitor().onSuccess();
                outputText = msgReadOk;
            }
        });

        // Block mode comes from config at start and can be toggled later from the menu.
        boolean blockModeEnabled = appConfig.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE);
        readThr.setBlockMode(blockModeEnabled);
        readThr.start();
    }

    /**
     * Builds the request list for tab i from the stored code set; codes that
     * LiveDataRequest.ofNullable can't map are dropped, and the list is returned read-only.
     */
    private List<LiveDataRequest> getSelectedParams(int i) {
        final List<LiveDataRequest> result = new LinkedList<>();
        final AppConfig appConfig = AppConfig.getInstance(getContext());
        final Set<String> selectedParamsCodes = appConfig.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[i]);
        log.info("Selected params: " + selectedParamsCodes);

        for (String selectedParam : selectedParamsCodes) {
            LiveDataRequest req = LiveDataRequest.ofNullable(selectedParam);
            if (req != null) {
                addToSelectionIfSupported(result, req);
            }
        }
        return Collections.unmodifiableList(result);
    }

    private void addToSelectionIfSupported(
            final List<LiveDataRequest> paramsList,
            final LiveDataRequest... params) {

        for (final LiveDataRequest param : params) {
            // Hidden requests are always left out; with no ECU, every non-hidden request is kept,
            // otherwise only those the ECU supports.
            if ((ecu() == null || ecu().isSupported(param)) && !param.isHidden()) {
                paramsList.add(param);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reconnect handler only stores the intent; the display loop starts it on the next
        // tick unless paused.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler (getContext(),
                intent -> reconnectIntent[0] = intent);
        closing = false;
        paused = false;
        checkCarConnected();
    }

    @Override
    public void onPause() {
        paused = true;
        // When finishing, the thread and logger are stopped already at pause; onDestroy then calls
        // finishActivity a second time.
        if (this.isFinishing()) {
            finishActivity();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        finishActivity();
        super.onDestroy();
    }

    private void finishActivity() {
        closing = true;
        if (readThr != null) {
            readThr.finish();
        }
        stopDataLogging();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate (R.menu.menu_live_data, menu);
        iconHighlighter.setMenu(menu);
        MenuItem menuItemTwoColView = menu.findItem(R.id.menu_two_column_view);

        // Both checkable items reflect the saved config each time the menu is inflated.
        if (menuItemTwoColView != null) {
            AppConfig appConfig = AppConfig.getInstance(getContext());
            menuItemTwoColView.setVisible(true);
            menuItemTwoColView.setChecked(
                    appConfig.getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW));
        }

        MenuItem menuItemBlockMode = menu.findItem(R.id.menu_block_mode);

        if (menuItemBlockMode != null) {
            AppConfig appConfig = AppConfig.getInstance(getContext());
            menuItemBlockMode.setVisible(true);
            menuItemBlockMode.setChecked(
                    appConfig.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.action_back) {
            Intent intent = new Intent (getBaseContext(), ActivityDashboard.class );
            intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity (intent);
            return true;
        } else if (itemId == R.id.menu_item_live_data_config ||
                itemId == R.id.action_live_data_config) {
            // This activity finishes before the selection screen opens, so coming back creates a
            // new instance whose tabs reread the edited selection.
            finish();

            Intent intent = new Intent (getBaseContext(), ActivityLiveDataSelection.class );
            // The selection screen edits the key of the current tab only, and receives this class
            // to know where to return.
            intent.putExtra( "LD_SELECTION_CONFIG_KEY", AppConfig.LIVE_DATA_SELECTED_PARAMS[tabNo]);
            intent.putExtra( "CALLING_ACTIVITY_KEY", getClass() );
            intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_item_toggle_logging ||
                itemId == R.id.action_toggle_logging) {
            if (!AppContext.isFullVersion(this)) {
                onlyInFullVersionDialog();
            } else {
                // A null logger means setupDataLogger failed, so only the error toast is shown.
                if (dataLogger == null) {
                    Toaster.toast(getActivity(), loggingErrorMsg);
                } else if (isDataLoggerRunning()) {
                    stopDataLogging();
                } else {
                    dataLoggingDialog();
                }
                // Forces onPrepareOptionsMenu to run again so the logging item's check state
                // matches the logger.
                invalidateOptionsMenu();
            }
            return true;
        } else if (itemId == R.id.menu_save_to_file) {
            saveToFile();
            invalidateOptionsMenu();
            return true;
        } else if (itemId == R.id.menu_item_copy) {
            copyToClipboard();
            invalidateOptionsMenu();
            return true;
        } else if (itemId == R.id.menu_two_column_view) {
            AppConfig appConfig = AppConfig.getInstance(getContext());
            // The toggle is saved to config at once and the item's check mark is updated by hand.
            boolean on = ! appConfig.getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW);
            appConfig.setValue(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW, on);
            appConfig.saveConfig();
            item.setChecked(on);
            return true;
        } else if (itemId == R.id.menu_block_mode) {
            AppConfig appConfig = AppConfig.getInstance(getContext());
            boolean on = ! appConfig.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE);
            appConfig.setValue(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE, on);
            appConfig.saveConfig();
            item.setChecked(on);

            // Block mode reaches the running thread immediately as well as being saved.
            if (readThr != null) {
                readThr.setBlockMode(on);
            }
            return true;
        } else if (itemId == R.id.menu_item_chart) {
            if (!AppContext.isFullVersion(this)) {
                onlyInFullVersionDialog();
            } else {
                DialogLiveDataChart dlg;
                // The chart reads the current tab's list and the live shared map.
                dlg = new DialogLiveDataChart(getContext(), selectedLiveData, liveDataResults);
                dlg.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onlyInFullVersionDialog() {
        Dialogs.onlyInFullVersionDialog (this).show();
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The logging toggle's check state is only kept in the full version.
        if (AppContext.isFullVersion(this)) {
            MenuItem menuItemToggleLogging = menu.findItem(R.id.menu_item_toggle_logging);
            menuItemToggleLogging.setChecked(isDataLoggerRunning());
        }
        MenuItem menuItemChart = menu.findItem(R.id.menu_item_chart);
        menuItemChart.setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState (outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Refreshes the status line every 300 ms until the activity is closing
    private void setupDisplayThread() {
        final TextView outputTv = (TextView) findViewById(R.id.output_text);
        // Created on the main thread in setupUI, so every tick runs on the UI thread.
        final Handler handler = new Handler ();

        handler.postDelayed (new Runnable() {
            @Override
            public void run() {
                // closing is tested before reposting so the loop ends; paused is tested after
                // reposting so the loop keeps ticking in the background and resumes without a
                // restart.
                if (closing) return;
                handler.postDelayed (this, 300);
                if (paused) return;
                if (outputText != null) {
                    outputTv.setText (outputText);
                }
                // The slot is cleared before navigating so a single intent can't trigger twice.
                if (reconnectIntent[0] != null) {
                    Intent intent = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    goToActivity(intent);
                }
                // Highlights the toolbar logging icon while the logger is running, checked on
                // every tick.
                iconHighlighter.updateState(R.id.action_toggle_logging, isDataLoggerRunning());
            }
        }, 300);
    }

    private void checkCarConnected() {
        if (!AppContext.getInstance().isCarConnected()) {
            Toaster.toast (getActivity(), R.string.msg_connect_car);
        }
    }

    public void showInfo (String text) {
        outputText = text;
    }

    private MotorEcu ecu() {
        return AppContext.getInstance().getMotor();
    }

    /**
     * The extra is added only when the key is not blank; the intent reorders an existing instance
     * to the front.
     */
    private void goToActivity (Class goToClass, String intentKey, String intentValue) {
        Intent intent = new Intent (getActivity().getBaseContext(), goToClass);
        if (StringUtils.isNotBlank(intentKey)) {
            intent.putExtra (intentKey, intentValue);
        }
        intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(intent);
    }

    private void goToActivity (final Intent intent) {
        // Starts the activity after a 200 ms delay instead of at once.
        new Handler().postDelayed (() -> startActivity (intent), 200);
    }

    private void startDataLogging() {
        try {
            // start returns the file path shown to the user; the interval chosen in the dialog is
            // written back to config only when it differs from the stored value.
            final String loggerFilePath = dataLogger.start();
            Toaster.toast (getActivity(), getString (R.string.msg_file_created) + ": " + loggerFilePath);
            final AppConfig appConfig = AppConfig.getInstance(getContext());
            if (appConfig.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                appConfig.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                appConfig.saveConfig();
            }
        } catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(getActivity(), loggingErrorMsg + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * The "logging ended" toast appears only if logging was running, but close is called whenever
     * a logger exists.
     */
    private void stopDataLogging() {
        if (dataLogger != null && dataLogger.isRunning()) {
            Toaster.toast (getActivity(), R.string.lbl_logging_ended);
        }
        if (dataLogger != null) {
            dataLogger.close();
        }
    }

    /**
     * Settings come from config; if building fails, dataLogger stays null and later logging
     * requests just show an error. loggingErrorMsg has already been loaded by setupUI at this
     * point.
     */
    private void setupDataLogger() {
        final AppConfig config = AppConfig.getInstance(getContext());
        String logDir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String logFile = "live-data.csv";
        String logColSep = config.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        String logDecSep = config.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
        int logDecPlaces = config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
        int logInterval = config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);

        try {
            dataLogger = DataLogger.builder()
                    .directory(logDir)
                    .filename(logFile)
                    .columnSeparator(logColSep)
                    .decimalSeparator(logDecSep)
                    .decimalPlaces(logDecPlaces)
                    .data(liveDataResults)
                    .params(selectedLiveData)
                    .interval(logInterval)
                    .build();
        } catch (Exception e) {
            log.error("Data logger setup failed", e);
            Toaster.toast(getActivity(), this.loggingErrorMsg + ": " + e.getMessage());
        }
    }

    private void dataLoggingDialog() {
        DialogLiveDataLogger.Builder builder;

        // The dialog's listeners change the logger's interval and directory directly; confirming
        // starts logging and cancelling stops it.
        builder = new DialogLiveDataLogger.Builder()
                .setContext(getActivity())
                .setDataLoggingDir(dataLogger.getDirectory())
                .setDataLoggingInterval(dataLogger.getInterval())
                .setIntervalListener(integer -> dataLogger.setInterval(integer))
                .setLoggingDirListener(s -> dataLogger.setDirectory(s))
                .setOnConfirmListener(view -> startDataLogging())
                .setOnCancelListener(view -> stopDataLogging());

        builder.build().show();
    }

    private void copyToClipboard() {
        // The clipboard text uses the current car profile, while saveToFile takes the first
        // profile parsed from the stored connection profiles JSON.
        final AppConfig ac = AppConfig.getInstance(this);
        final CarDataStringWriter writer =
                CarDataStringWriter.builder()
                        .setCarProfile(ac.getCurrentCarProfile())
                        .setEcuName(ecu() == null ? "" : ecu().getName())
                        .setAppVersion("bimmer-tool 3.9.1-L")
                        .build();

        writeCurrentData(writer);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Live data",  writer.getText());
        clipboard.setPrimaryClip(clip);
        Toaster.toast (this, getText (R.string.msg_copied_to_clipboard).toString());
    }

    private void saveToFile() {
        final AppConfig ac = AppConfig.getInstance(getContext());
        final CarDataFileWriter writer;
        final CarConnectionProfileManager cpm = new CarConnectionProfileManager();

        cpm.fromJson(ac.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));

        writer = CarDataFileWriter.builder()
                .setDir(ac.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(filename)
                .setCarProfile(cpm.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build();

        // The success toast is shown only when writing succeeded; on failure writeCurrentData has
        // already shown its own toast.
        if (!writeCurrentData(writer)) {
            return;
        }
        Toaster.toast(getActivity(), getText(R.string.msg_file_created).toString() + " " + writer.getFilePath());
    }

    /**
     * Formats the current tab's readings as three aligned columns. Parameters with no response yet
     * are skipped, and each column is as wide as its longest entry. Names and units are
     * right-padded, while values are left-padded so they line up on the right. Example: values
     * "850.0" and "90.46" give a width of 5, so the shorter one is written as " 90.46"... in that
     * case both are 5 wide; "1.2" would become "  1.2".
     */
    private boolean writeCurrentData(final CarDataWriter writer) {
        // The pattern "0.0#" keeps one or two decimals, e.g. 850 gives "850.0", 90.456 gives
        // "90.46" and 1.2 gives "1.2".
        final DecimalFormat decFormat = new DecimalFormat("0.0#");
        final List<String[]> lines = new ArrayList<>();
        final int[] colWidth = new int[] {0, 0, 0};

        for (LiveDataRequest param : selectedLiveData) {
            final LiveDataResponse response = liveDataResults.get(param);
            if (response == null) {
                continue;
            }

            final String[] values = new String[3];
            final String formattedValue = decFormat.format(response.getValue());

            values[0] = param.getName();
            values[1] = formattedValue;
            values[2] = response.getUnit();
            lines.add(values);

            for (int i = 0; i < 3; i++) {
                if (colWidth[i] < values[i].length()) {
                    colWidth[i] = values[i].length();
                }
            }
        }

        // Returns false only on LoggerException, and close runs in finally even when opening or
        // writing failed.
        try {
            writer.open();

            for (String[] values : lines) {
                writer.writeLine(
                    StringUtils.rightPad(values[0], colWidth[0]),
                    " ",
                    StringUtils.leftPad(values[1], colWidth[1]),
                    " ",
                    StringUtils.rightPad(values[2], colWidth[2])
                );
            }
        } catch (LoggerException e) {
            Toaster.toast (this.getActivity(), R.string.msg_cannot_create_file);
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

    /**
     * False when the logger could not be built.
     */
    public boolean isDataLoggerRunning() {
        return dataLogger != null && dataLogger.isRunning();
    }

    /**
     * These return the activity itself and are used wherever an Activity or Context is needed.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }


    /**
     * Keeps fragments and their titles in two parallel lists that share the same index, filled
     * through addFragment before the adapter is attached.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private Fragment currentFragment;

        public ViewPagerAdapter (FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem (int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment (Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment the pager is currently showing, so getCurrentFragment can
            // return it.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle (int position) {
            return titles.get(position);
        }
    }

}

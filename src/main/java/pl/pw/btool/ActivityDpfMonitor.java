/*
 * Polls a user-chosen list of motor ECU live data parameters on a background thread and shows them
 * in a table, with a soot-mass gauge, DPF regeneration requests, status notifications, CSV logging
 * and text export. onCreate builds selectedLiveData from saved names, filtered by ECU support,
 * then creates table rows with fixed view IDs, a 300 ms UI refresh loop, a 2 s notification loop
 * and the data logger, and finally starts commThread. commThread writes the latest responses into
 * liveDataResults and status text into outputText and errorText, and both main-thread loops read
 * them from there. Regeneration requests and periodic fault clearing are set as flags by the
 * dialog and carried out by commThread. Setting closing to true, through finishActivity, ends the
 * polling loop.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sccomponents.gauges.ScLinearGauge;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.livedata.UserLiveDataSupport;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.CarDataStringWriter;
import pl.pw.btool.data.CarDataWriter;
import pl.pw.btool.data.DataLogger;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.notifications.NotificationChannelId;
import pl.pw.btool.notifications.NotificationPublisher;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * Live data monitor activity for DPF-related parameters
 * @see CarAdapter
 */
public class ActivityDpfMonitor extends AppCompatActivity implements UserLiveDataSupport {
    /**
     * Minimum milliseconds between the starts of two read passes in commThread; the wait is done
     * in 10 ms sleeps.
     */
    private static final long READ_INTERVAL = 50;
    /**
     * Static, and reassigned from the AppContext singleton each time an instance is constructed;
     * it supplies the adapter, the motor ECU and the connection monitor.
     */
    private static AppContext APPCTX;
    private static final Logger log = Log4jHelper.getLogger("ActivityDpfMonitor");

    public String loggingErrorMsg;

    /**
     * Fixed once onCreate is done; the position i of each entry sets its table view IDs (10000+i
     * and up), and the list is also handed to the data logger as its parameters.
     */
    private final List<MotorEcu.LiveDataRequest> selectedLiveData = new LinkedList<>();
    /**
     * Latest response per parameter, in insertion order; commThread writes it, and the display
     * loop, the notification loop, writeCurrentData and the data logger read it.
     */
    private final Map<MotorEcu.LiveDataRequest, LiveDataResponse> liveDataResults = new LinkedHashMap<>();
    /**
     * Display names for user-defined parameters, used only for row labels in setupDataTable.
     */
    private final Map<EcuDataParameter, String> userParamsNames = new HashMap<>(10);

    private CarAdapter adapter;
    private StringsHelper stringHelper;


    /**
     * outputText and infoText are set through showData and showInfo, mostly from commThread, and
     * copied to the output TextView every 300 ms.
     */
    private String outputText;
    private String infoText;
    private String msgError;
    private String msgReadOk;

    /**
     * Cleared at the start of each read pass, so it holds only the last failure of the current
     * pass.
     */
    private String errorText;
    private String msgSendingRegenRequest;
    /**
     * Set by the regeneration confirmation dialog and cleared by commThread once the request has
     * been sent, so one confirmation sends one request.
     */
    private boolean regenRequested;
    /**
     * Once true, commThread clears the ECU error memory on every pass; nothing in this class sets
     * it back to false.
     */
    private boolean clearTcPeriodically;

    /**
     * Volatile so that commThread sees a write made on the main thread; true makes the polling
     * loop return.
     */
    private volatile boolean closing;
    /**
     * Target of the plain-text snapshot made by saveToFile; the CSV logger writes to its own file
     * name.
     */
    private final String filename = "dpf-monitor.txt";
    private DataLogger dataLogger;
    /**
     * One-element array so the reconnect lambda in onResume can store an intent; the display loop
     * starts it and clears the slot.
     */
    private final Intent[] reconnectIntent = new Intent[] {null};
    private MenuIconHighlighter iconHighlighter;

    public ActivityDpfMonitor() {
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper so the resources of this activity use the
        // selected language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_dpf_monitor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        iconHighlighter = new MenuIconHighlighter(this);

        // Cached up front; commThread reads msgSendingRegenRequest, msgReadOk and msgError on
        // every pass.
        msgSendingRegenRequest = getText(R.string.msg_regen_sending_request).toString();
        msgReadOk = getString(R.string.msg_comm_ok);
        msgError = getString(R.string.msg_error);
        loggingErrorMsg = getString(R.string.msg_logging_error);

        stringHelper = new StringsHelper(this);

        AppConfig appConf = AppConfig.getInstance(this);
        // Must run before setupDataTable, which labels user-defined rows from userParamsNames.
        setupUserLiveDataParams(appConf);

        // Names saved by ActivityLiveDataSelection under the same key, which onOptionsItemSelected
        // passes to it.
        Set<String> defaultLiveData = appConf.getStringSet(AppConfig.ConfigKey.DPF_MON_SELECTED_PAR);
        if (!defaultLiveData.contains(MotorEcu.LiveDataRequest.DpfSootMass)) {
            // The soot mass name is added so the gauge in populateDataTable has a reading to show.
            defaultLiveData.add(MotorEcu.LiveDataRequest.DpfSootMass.name());
        }

        // ofNullable turns each stored name into a request; names it cannot match give null and
        // are skipped, and the rest are kept only if the ECU supports them.
        for (String smth : defaultLiveData) {
            MotorEcu.LiveDataRequest liveDataRequest = MotorEcu.LiveDataRequest.ofNullable(smth);
            if (liveDataRequest != null) {
                addToSelectedLiveDataIfSupported(liveDataRequest);
            }
        }

        // Order matters: rows must exist before the display loop looks them up by ID, and the
        // logger is built after selectedLiveData is complete.
        setupDataTable();
        setupDisplayThread();
        setupDataLogger();
        setupNotifications();

        Button regenBtn = (Button) findViewById(R.id.dpf_regeneration_btn);
        // Ignored without a connected adapter; otherwise a confirmation dialog is shown, and
        // commThread sends the actual request later.
        regenBtn.setOnClickListener(v -> {
            if (adapter == null || !adapter.isConnected()) {
                return;
            }
            askForDpfRegenConfirmationAndRun();
        });

        Button moreBtn = (Button) findViewById(R.id.btn_more);
        // Finishing first makes onPause stop polling and logging before the details screen opens.
        moreBtn.setOnClickListener(v -> {
            finish();
            Intent intent = new Intent(getBaseContext(), ActivityDpfDetails.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });

        customizeProduct();
        setupInterface();
        // closing is reset before the start; a Thread can be started only once, and onCreate runs
        // once per instance.
        closing = false;
        commThread.start();
    }

    private void customizeProduct() {
        Button moreBtn = findViewById(R.id.btn_more);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        moreBtn.setVisibility(Customizations.getFeatures().isDpfMoreOptions() ?
                View.VISIBLE : View.INVISIBLE);
    }

    private void askForDpfRegenConfirmationAndRun() {
        // The listener only sets flags; commThread acts on them at the start of its next pass,
        // roughly within 50 ms.
        new DialogRegenConfirmation.Builder(this)
                .onConfirmListener(answers -> {
                    regenRequested = true;
                    clearTcPeriodically = answers.isClearTc();
                })
                .insructions(getText(R.string.msg_regen_info_dpf).toString())
                .build().show();
    }

    private void setupDisplayThread() {
        TextView outputTv = (TextView) findViewById(R.id.output_text);
        // Created on the main thread, so every scheduled run may touch views.
        Handler TvHandler = new Handler();
        TvHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop ends once the activity is destroyed; rescheduling before the work keeps
                // the 300 ms loop alive even if a later step throws.
                if (isDestroyed()) return;
                TvHandler.postDelayed(this, 300);
                if (infoText != null) {
                    outputTv.setText(infoText);
                }
                // Set after infoText, so when both exist outputText is the one left showing.
                if (outputText != null) {
                    outputTv.setText(outputText);
                }

                try {
                    populateDataTable();
                } catch (Exception e) {
                    log.error("Error while populating data table", e);
                }
                // The slot is cleared before starting, so each reconnect intent is started only
                // once, on the main thread.
                if (reconnectIntent[0] != null) {
                    Intent reconnectToClass = reconnectIntent[0];
                    reconnectIntent[0] = null;
                    goToActivity(reconnectToClass);
                }

                // Keeps the logging menu icon highlighted while the logger runs.
                iconHighlighter.updateState(R.id.action_toggle_logging, dataLogger != null && dataLogger.isRunning());
            }
        }, 300);

    }

    private void setupNotifications() {
        // Checks regeneration state every 2 s on the main thread and posts a notification on each
        // change.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            private Context ctx = ActivityDpfMonitor.this;
            private NotificationPublisher publisher = new NotificationPublisher(ctx);
            private final String regenPlannedTxt = ActivityDpfMonitor.this.getText(R.string.notif_dpf_regen_planned).toString();
            private final String regenActiveTxt = ActivityDpfMonitor.this.getText(R.string.notif_dpf_regen_active).toString();
            private final String regenFinishedTxt = ActivityDpfMonitor.this.getText(R.string.notif_dpf_regen_stopped).toString();
            // These counters shadow the activity's boolean of the same name; they hold the last
            // value seen and start at 0.
            int regenRequested = 0;
            int regenActive = 0;

            @Override
            public void run() {
                if (isDestroyed()) return;
                handler.postDelayed(this, 2000);

                int currentRegenRequested = 0;
                if (liveDataResults.containsKey(MotorEcu.LiveDataRequest.DpfRegenerationRequested)) {
                    // A value of -1 marks a failed read (commThread stores -1 on errors) and is
                    // skipped. A change from 0 to 1 posts the "planned" text; a change from 1 to 0
                    // only updates the counter.
                    currentRegenRequested = (int) liveDataResults.get(MotorEcu.LiveDataRequest.DpfRegenerationRequested).getValue();
                    if (currentRegenRequested != -1 && regenRequested != currentRegenRequested) {
                        regenRequested = currentRegenRequested;
                        if (currentRegenRequested == 1) {
                            publisher.sendNotification(NotificationChannelId.DPF_MONITOR, regenPlannedTxt, ActivityDpfMonitor.class, true);
                        }
                    }
                }

                int currentRegenActive = 0;
                if (liveDataResults.containsKey(MotorEcu.LiveDataRequest.DpfRegenerationActive)) {
                    currentRegenActive = (int) liveDataResults.get(MotorEcu.LiveDataRequest.DpfRegenerationActive).getValue();
                    // A change to 1 posts the "active" text; any other change, except to -1, posts
                    // the "stopped" text. For example, 0→1→0 gives two notifications.
                    if (currentRegenActive != -1 && regenActive != currentRegenActive) {
                        regenActive = currentRegenActive;
                        String msg = currentRegenActive == 1 ? regenActiveTxt : regenFinishedTxt;

                        publisher.sendNotification(NotificationChannelId.DPF_MONITOR, msg, ActivityDpfMonitor.class, true);
                    }
                }

            }
        }, 2000);
    }



    /**
     * Runs on commThread; shows the job's localized status, or the error text if the execution
     * throws, and does nothing without a connected adapter.
     */
    private void runJob(MotorEcu.Job job) {
        if (adapter == null || !adapter.isConnected()) {
            return;
        }

        try {
            showData(ecu().execute(job).getJobStatus().getLocalizedValue());
        } catch (Exception e) {
            log.error("Cannot execute job", e);
            showData(getString(R.string.msg_error) + " " + e.getLocalizedMessage());
        }
    }

    /**
     * The single polling thread: each pass waits for the interval, carries out any pending fault
     * clearing and regeneration request, then reads every selected parameter.
     */
    private final Thread commThread = new Thread() {
        // Set when the thread object is built, so the first pass starts after at least 50 ms.
        private long lastReadTime = System.currentTimeMillis();

        public void run() {

            do {
                errorText = null;

                // Checks closing every 10 ms while waiting, so shutdown does not have to wait for
                // a full pass.
                while (System.currentTimeMillis() < (lastReadTime + READ_INTERVAL)) {
                    if (closing) {
                        return;
                    }

                    trySleep(10);
                }

                // Timing is measured from start to start; a pass that takes 120 ms is followed at
                // once by the next one.
                lastReadTime = System.currentTimeMillis();

                // Failures go to infoText and the log, and the pass carries on.
                if (clearTcPeriodically) {
                    try {
                        ecu().clearErrorMemory();
                    } catch (Exception e) {
                        showInfo(e.getMessage());
                        log.error("Cannot clear TC", e);
                    }
                }

                if (regenRequested) {
                    // Cleared before the job runs, so the request is sent once; the one-second
                    // pause lets the "sending" message show.
                    regenRequested = false;
                    showData(msgSendingRegenRequest);
                    trySleep(1000);
                    runJob(MotorEcu.Job.DPF_REGEN_REQUEST);
                }

                // adapter stays null until setupInterface finds a connected car, so no reads
                // happen before that.
                if (adapter != null && adapter.isConnected() && ecu() != null) {
                    for (MotorEcu.LiveDataRequest param : selectedLiveData) {
                        // Checked per parameter, so closing is seen during a long list.
                        if (closing) {
                            return;
                        }

                        try {
                            // Without a connected car a placeholder with value 0.0 is stored
                            // instead of an ECU read.
                            LiveDataResponse response = new LiveDataResponse("-", 0.0, "-");
                            if (AppContext.getInstance().isCarConnected()) {
                                response = ecu().getLiveDataBlock(param);
                            }
                            liveDataResults.put(param, response);
                            APPCTX.getConnectionMonitor().onSuccess();
                        } catch (IOException e) {
                            log.error("Broken pipe", e);
                            APPCTX.getConnectionMonitor().onException(e);
                            errorText = msgError + " " +
                                    param + " " + e.getLocalizedMessage();
                        } catch (Exception e) {
                            liveDataResults.put(param, new LiveDataResponse("-", -1D, "-"));
                            errorText = msgError + " " +
                                    param + " " + e.getLocalizedMessage();
                        }

                    } // of for
                    // The status line shows the last error of this pass, or the OK message.
                    showData(errorText != null ? errorText : msgReadOk);
                }

            } while (!closing);
        }

        // Interrupts are ignored; the loop ends only through closing.
        private void trySleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                //ignore
            }
        }
    };

    /**
     * Row i gets ID 10000+i, and its name, value and unit cells get 11000+i, 12000+i and 13000+i;
     * for example, index 2 gives 10002, 11002, 12002 and 13002. The ranges stay apart only below
     * 1000 parameters.
     */
    private void setupDataTable() {
        TableLayout tl = (TableLayout) findViewById(R.id.tbl_live_data);

        int rowEvenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(this, R.attr.rowOddColor);
        int i = -1;

        for (MotorEcu.LiveDataRequest ld : selectedLiveData) {
            i++;
            String l = ld.getName();
            // A user-defined parameter with a saved name is labelled "*name (parameter name)".
            if (ld.getKey().startsWith("user.defined") && userParamsNames.containsKey(ld)) {
                l = '*' + userParamsNames.get(ld) + " (" + ld.getName() + ")";
            }

            TableRow row = new TableRow(this);
            row.setId(10000 + i);
            row.setBackgroundColor(i % 2 == 0 ? rowEvenColor :
                    rowOddColor);
            tl.addView(row);

            final TextView nameCol = new TextView(this);
            nameCol.setId(11000 + i);
            nameCol.setText(l);
            nameCol.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            nameCol.setEllipsize(TextUtils.TruncateAt.END);
            nameCol.setMaxLines(1);
            row.addView(nameCol);

            TextView valueCol = new TextView(this);
            valueCol.setId(12000 + i);
            // Placeholder text until the first refresh fills the cell.
            valueCol.setText("-1");
            valueCol.setGravity(Gravity.RIGHT);
            valueCol.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            row.addView(valueCol);

            TextView unitCol = new TextView(this);
            unitCol.setId(13000 + i);
            unitCol.setText("-");
            unitCol.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            row.addView(unitCol);
        }
    }

    private void populateDataTable() {

        // Soot mass as a percentage of 60 g, capped at 100: 45 g gives 75, 72 g gives 120 and is
        // capped to 100, and a -1 failure value gives -1.
        int sootValue = 0;
        if (liveDataResults.containsKey(MotorEcu.LiveDataRequest.DpfSootMass)) {
            double sootMassInGrams = liveDataResults.get(MotorEcu.LiveDataRequest.DpfSootMass).getValue();

            sootValue = (int) ((sootMassInGrams / 60) * 100);

            sootValue = Math.min(sootValue, 100);
        }

        ScLinearGauge sootGauge = (ScLinearGauge) findViewById(R.id.sootGauge);
        sootGauge.setHighValue(sootValue);
        sootGauge.setTextTokens(new String[] {sootValue + "%"});

        int i = -1;
        for (MotorEcu.LiveDataRequest ldr : selectedLiveData) {
            i++;
            LiveDataResponse resp = liveDataResults.get(ldr);
            // A parameter with no response yet shows -1, an empty unit and empty text.
            Double value = resp == null ? -1 : resp.getValue();
            String unit = resp == null ? "" : resp.getUnit();
            String strValue = resp == null ? "" : resp.getStr();
            String nameValue;

            TextView nameCol = (TextView) findViewById(11000 + i);
            TextView valueCol = (TextView) findViewById(12000 + i);
            // Boolean values show a check mark in green when above 0 and a cross in grey
            // otherwise; the text is translated for the long-press toast.
            if (ldr.getType() == LiveDataType.BOOLEAN) {
                nameValue = value > 0 ? "\u2713" : "\u2715"; //check mark : X mark
                strValue = stringHelper.get(strValue);
                valueCol.setTextColor(value > 0 ? 0xff4CAF50 : 0xff888888);
            } else if (ldr.getType() == LiveDataType.STRING) {
                // String-typed values show their numeric code as an integer, so 3.0 becomes " 3";
                // the translated text appears only in the toast.
                nameValue = String.format(" %d", value.intValue());
                strValue = stringHelper.get(strValue);
            } else {
                // Other types use the parameter's own format pattern, and the toast shows the same
                // formatted text.
                nameValue = String.format(ldr.getFormat(), value);
                strValue = nameValue;
            }
            valueCol.setText(nameValue);
            TextView unitCol = (TextView) findViewById(13000 + i);
            unitCol.setText(String.format(" %s", unit));

            final String finalStrValue = strValue;
            final String finalUnit = unit;

            final TableRow row = (TableRow) findViewById(10000 + i);
            // Replaced on every 300 ms refresh so that a long press shows the latest "name: value
            // unit".
            row.setOnLongClickListener(v -> {
                String msg = String.format("%s: %s %s",
                        nameCol.getText(), finalStrValue, finalUnit);
                Toaster.toast(ActivityDpfMonitor.this, msg);
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler only stores the intent; the display loop starts it on the main thread.
        APPCTX.getConnectionMonitor().setReconnectHandler(this.getContext(), intent -> {
            reconnectIntent[0] = intent;
        });

        // Clears closing on resume; a non-full version is sent to the dashboard after the 200 ms
        // delay in goToActivity.
        closing = false;
        setupInterface();
        if (!AppContext.isFullVersion(this)) {
            goToActivity(ActivityDashboard.class, null, null);
        }
    }

    private void setupInterface() {
        // Without a connected car only a toast is shown and adapter keeps its previous value, so
        // on first start commThread does no reads.
        if (!APPCTX.isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }

        adapter = APPCTX.getAdapter();
    }

    public void showInfo(String msg) {
        infoText = msg;
    }

    public void showData(String data) {
        outputText = data;
    }


    @Override
    public void onPause() {
        // Polling and logging are stopped only when the activity is finishing; a plain pause
        // leaves them running.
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
        finishActivity();
        super.onDestroy();
    }

    /**
     * Called from onPause when finishing and again from onDestroy.
     */
    private void finishActivity() {
        closing = true;
        stopDataLogging();
    }

    private MotorEcu ecu() {
        // May be null; callers here check for that before use.
        return APPCTX.getMotor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_data, menu);
        iconHighlighter.setMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Brings the dashboard to the front without finishing this activity.
        if (id == R.id.action_back) {
            Intent intent = new Intent(getBaseContext(), ActivityDashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
        if (id == R.id.menu_item_live_data_config || id == R.id.action_live_data_config) {
            // Finishing matters because the parameter list and table are built only in onCreate,
            // so a changed selection needs a new instance.
            finish();
            Intent intent = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
            intent.putExtra("LD_SELECTION_CONFIG_KEY", AppConfig.ConfigKey.DPF_MON_SELECTED_PAR);
            intent.putExtra("CALLING_ACTIVITY_KEY", this.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
            // With no logger, or one already running, this stops logging; otherwise it opens the
            // setup dialog.
            if (dataLogger == null || dataLogger.isRunning()) {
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
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_toggle_logging);
        // The checkable menu item mirrors whether the logger is running.
        item.setChecked(dataLogger != null && dataLogger.isRunning());
        return super.onPrepareOptionsMenu(menu);
    }

    private void addToSelectedLiveDataIfSupported(MotorEcu.LiveDataRequest...liveDataRequests) {
        for (MotorEcu.LiveDataRequest ldr : liveDataRequests) {
            // With no ECU every request is accepted; hidden requests are never added.
            if (ecu() == null || ecu().isSupported(ldr)) {
                if (!ldr.isHidden()) {
                    selectedLiveData.add(ldr);
                }
            }
        }
    }

    private void setupUserLiveDataParams(AppConfig appConf) {
        // Names are kept even without an ECU; the parameter definitions are pushed only when an
        // ECU exists.
        userParamsNames.putAll(readUserLiveDataParamsNames(appConf));
        if (ecu() != null) {
            ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(appConf));
        }
    }

    private void goToActivity(Class gotoClass, String argName, String argValue) {
        Intent intent = new Intent(getBaseContext(), gotoClass);
        // A blank argName adds no extra to the intent.
        if (StringUtils.isNotBlank(argName)) {
            intent.putExtra(argName, argValue);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(intent);
    }

    private void goToActivity(Intent intent) {
        Handler handler = new Handler();
        // The start is delayed by 200 ms through a main-thread Handler.
        handler.postDelayed(() -> startActivity(intent), 200);
    }

    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // data logging //

    private void setupDataLogger() {
        // Column separator, decimal separator, decimal places and interval all come from the app
        // settings.
        AppConfig config = AppConfig.getInstance(this);
        String homedir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String sep = config.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        String dec = config.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
        int decimals = config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
        int interval = config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);

        try {
            dataLogger = DataLogger.builder()
                    .directory(homedir)
                    .filename("dpf-monitor.csv")
                    .columnSeparator(sep)
                    .decimalSeparator(dec)
                    .decimalPlaces(decimals)
                    .data(liveDataResults)
                    .params(selectedLiveData)
                    .interval(interval).build();
        } catch (Exception e) {
            // On failure dataLogger stays null; toggling logging then only calls stopDataLogging,
            // which returns at once.
            log.error("Data logger setup failed", e);
            Toaster.toast(this, loggingErrorMsg + ": " + e.getMessage());
        }
    }

    private void dataLoggingDialog() {
        // The dialog edits the logger's interval and directory directly; confirm starts logging
        // and cancel stops it.
        new DialogLiveDataLogger.Builder()
                .setContext(this)
                .setDataLoggingDir(dataLogger.getDirectory())
                .setDataLoggingInterval(dataLogger.getInterval())
                .setIntervalListener(value -> dataLogger.setInterval(value))
                .setLoggingDirListener(value -> dataLogger.setDirectory(value))
                .setOnConfirmListener(vw -> {
                    startDataLogging();
                })
                .setOnCancelListener(vw -> {
                    stopDataLogging();
                })
                .build().show();
    }

    private void startDataLogging() {
        try {
            String fullpath = dataLogger.start();
            Toaster.toast(this, getString(R.string.msg_file_created) + ": " + fullpath);
            AppConfig config = AppConfig.getInstance(getContext());
            // The interval is saved back to the settings only when the dialog changed it.
            if (config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                config.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                config.saveConfig();
            }
        } catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(this, loggingErrorMsg + ": " +e.getLocalizedMessage());
        }
    }

    private void stopDataLogging() {
        // Does nothing without a logger; the "ended" toast appears only if it was running, but
        // close is called either way.
        if (dataLogger == null) {
            return;
        }
        if (dataLogger.isRunning()) {
            Toaster.toast(this, R.string.lbl_logging_ended);
        }
        dataLogger.close();
    }

    private void copyToClipboard() {
        AppConfig config = AppConfig.getInstance(this);
        // Text built with the current car profile and ECU name, then put on the clipboard.
        CarDataStringWriter textFileWriter = CarDataStringWriter.builder()
                .setCarProfile(config.getCurrentCarProfile())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L").build();
        writeCurrentData(textFileWriter);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Dpf Monitor", textFileWriter.getText());
        clipboard.setPrimaryClip(clip);
        Toaster.toast(this, getText(R.string.msg_copied_to_clipboard).toString());
    }

    private void saveToFile() {
        AppConfig config = AppConfig.getInstance(getContext());
        CarConnectionProfileManager cpsMgr = new CarConnectionProfileManager();
        // Profiles are parsed from their stored JSON, and the first one labels the file.
        cpsMgr.fromJson(config.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));
        CarDataFileWriter textFileWriter = CarDataFileWriter.builder()
                .setDir(config.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                .setFilename(filename)
                .setCarProfile(cpsMgr.getFirst())
                .setEcuName(ecu() == null ? "" : ecu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L").build();
        // On failure writeCurrentData has already shown a toast.
        if (!writeCurrentData(textFileWriter)) {
            return;
        }
        Toaster.toast(this, getText(R.string.msg_file_created)
                .toString() + " " + textFileWriter.getFilePath());
    }

    private boolean writeCurrentData(CarDataWriter writer) {
        // "0.0#" keeps one to two decimals: 7 becomes "7.0" and 2.5 stays "2.5".
        DecimalFormat dfm = new DecimalFormat("0.0#");
        List<String[]> liveVals = new ArrayList<>();
        // Tracks the widest name, value and unit; parameters with no result yet are skipped.
        int[] lengths = new int[] {0, 0, 0};
        for (MotorEcu.LiveDataRequest param : selectedLiveData) {
            if (!liveDataResults.containsKey(param)) {
                continue;
            }

            String[] texts = new String[3];
            LiveDataResponse resp = liveDataResults.get(param);
            String value = dfm.format(resp.getValue());
            texts[0] = param.getName();
            texts[1] = value;
            texts[2] = resp.getUnit();
            liveVals.add(texts);
            for (int i = 0; i < lengths.length; i++) {
                if (lengths[i] < texts[i].length()) {
                    lengths[i] = texts[i].length();
                }
            }
        }

        try {
            writer.open();
            for (String[] texts : liveVals) {
                // Names and units are padded on the right and values on the left, so with a value
                // width of 5, "7.0" becomes "  7.0".
                writer.writeLine(new String[] {
                        StringUtils.rightPad(texts[0], lengths[0]), " ",
                        StringUtils.leftPad(texts[1], lengths[1]), " ",
                        StringUtils.rightPad(texts[2], lengths[2])});
            }
        } catch (LoggerException e) {
            // A failed open or write shows a toast and returns false; the finally block still
            // closes the writer.
            Toaster.toast(getActivity(), R.string.msg_cannot_create_file);
            return false;
        } finally {
            try {
                writer.close();
            } catch (IOException ioe) {
                log.error("Cannot close", ioe);
            }
        }
        return true;
    }

}

/*
 * Shows four diesel particulate filter readings from the motor ECU in a table and keeps them
 * current while the screen is open. A background thread reads each selected live-data request
 * about once per second through the adapter and ECU held by AppContext. It stores the responses in
 * a map and a status message in outputText. A handler on the UI thread redraws the table and
 * status text from those fields every 300 ms, and also starts any activity the connection
 * monitor's reconnect handler has asked for. The volatile closing flag stops the reading thread;
 * it is set when the activity is destroyed or a button moves to another screen.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.Job;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * Connect to ECU and show DPF details
 */
public class ActivityDpfDetails extends AppCompatActivity {

    private static final String TAG = "DpfDetail";

    /** Interval between successive reads. */
    private static final long READ_INTERVAL = 1000;

    /** Centralized configuration data - connection to host device, application settings, etc */
    private static AppContext APPCTX;

    private Context CTX;
    private CarAdapter adapter;
    private String infoText;
    private String outputText;
    private String errorText;

    /** Set to true to terminate polling thread */
    private volatile boolean closing;
    /**
     * Requests shown in the table, in row order; it is filled in onCreate before setupDataTable,
     * and populateDataTable and the reading thread iterate it in the same order, so its contents
     * must not change once the rows exist.
     */
    private List<LiveDataRequest> selectedLiveData = new LinkedList<>();
    /**
     * Latest response per request, written by the reading thread and read by populateDataTable on
     * the UI thread; a missing entry is shown as -1 with no unit.
     */
    private Map<LiveDataRequest, LiveDataResponse> liveDataDataResults = new HashMap<>();
    /**
     * Tooltip texts for boolean values; onCreate replaces them with localized strings.
     */
    public String lblActive = "Active";
    public String lblInactive = "Inactive";
    private String msgSendingDpfResetRequest;

    // set by other thread to start other activity.
    private final Intent[] reconnectIntent = {null};

    /**
     * Stores the AppContext singleton in the static APPCTX field each time an instance is created.
     */
    public ActivityDpfDetails() {
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Passes the base context through LocaleHelper.onAttach so the activity's resources come
        // from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout and the theme
        // attributes read in setupDataTable use it.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_dpf_details);

        // The list must be filled before setupDataTable, which builds one row per entry.
        selectedLiveData.add(LiveDataRequest.DpfRegenerationLocked);
        selectedLiveData.add(LiveDataRequest.DpfRegenerationInterrupted);
        selectedLiveData.add(LiveDataRequest.DpfDistSinceSuccessfulReg);
        selectedLiveData.add(LiveDataRequest.DpfTotalRemainingDistance);

        msgSendingDpfResetRequest = getText(R.string.msg_sending_request).toString();

        lblActive = getString(R.string.lbl_param_val_active);
        lblInactive = getString(R.string.lbl_param_val_inactive);

        // keep screen ON permanently
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Rows are built before the display runnable's first run 300 ms later, because it looks
        // them up by id.
        setupDataTable();

        setupDisplayThread();
        Button backButton = (Button) this.findViewById(R.id.dpf_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToActivity(ActivityDpfMonitor.class);
            }
        });
        Button forcedRegenButton = (Button) this.findViewById(R.id.dpf_backpressure_btn);
        forcedRegenButton.setOnClickListener(view -> {
            goToActivity(ActivityDpfBackpressure.class);
        });

        // Fetches the adapter before the reading thread starts; without a connected car, adapter
        // stays null and the thread skips each cycle.
        setupInterface();
        closing = false;
        // Starts the reading thread; it runs until it sees closing set to true.
        commThread.start();

        try {
            // Lets the calling UI thread do disk and network access without StrictMode penalties;
            // the policy is per thread, so commThread is not affected.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            Log.e(TAG, "Cannot set permitAll policy", e);
        }
    }

    /**
     * Schedules a runnable on a Handler created on the UI thread that copies the status strings
     * into the output view, redraws the table values and performs any pending reconnect
     * navigation.
     */
    private void setupDisplayThread() {
        final TextView output = (TextView) findViewById(R.id.output_text);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposts itself first, so the UI refreshes every 300 ms until the activity is
                // destroyed.
                if (isDestroyed()) return;
                handler.postDelayed(this, 300);

                // outputText is applied after infoText, so when both are set the view ends up
                // showing outputText.
                if (infoText != null) {
                    output.setText(infoText);
                }

                if (outputText != null) {
                    output.setText(outputText);
                }

                populateDataTable();

                // The reconnect handler only stores the intent; navigation happens here so
                // startActivity runs on the UI thread.
                if (reconnectIntent[0] != null) {
                    // start the activity requested by the reconnect handler
                    Intent actIntent = reconnectIntent[0];
                    // Cleared before navigating so the same intent is not started again on the
                    // next 300 ms tick.
                    reconnectIntent[0] = null;
                    goToActivity(actIntent);
                }

            }
        }, 300);
    }

    /**
     * Run simple Job on the calling thread.
     * @param job
     */
    private void runJob(final Job job) {

        if (adapter == null || !adapter.isConnected()) {
            return;
        }

        try {
            showData(ecu().execute(job).getJobStatus().getLocalizedValue());
        } catch (Exception e) {
            Log.e(TAG, "Cannot execute job", e);
            showData(getString(R.string.msg_error) + " " + e.getLocalizedMessage());
            return;
        }

    }


    /**
     * Builds one row per selected request with label, value and unit views, using ids offset by
     * the row index x: row 10000+x, label 11000+x, value 12000+x, unit 13000+x. For the third
     * request (x = 2) these are 10002, 11002, 12002 and 13002. populateDataTable uses the same
     * offsets, so the list must stay under 1000 entries for the ranges not to overlap.
     */
    private void setupDataTable() {
        // Table live data store
        TableLayout tbl = (TableLayout) findViewById(R.id.tbl_live_data);

        int rowEvenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(this, R.attr.rowOddColor);
        int x = -1;
        for (LiveDataRequest liveData : selectedLiveData) {
            x++;
            TableRow tr = new TableRow(this);
            tr.setId(10000 + x);
            // Index 0 gets rowEvenColor, index 1 rowOddColor, and so on.
            tr.setBackgroundColor(x % 2 == 0 ? rowEvenColor : rowOddColor); // zebra
            tbl.addView(tr);

            TextView labelTV = new TextView(this);
            labelTV.setId(11000 + x);
            labelTV.setText(liveData.getName());
            labelTV.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            labelTV.setEllipsize(TextUtils.TruncateAt.END);
            labelTV.setMaxLines(1);
            tr.addView(labelTV);

            TextView valueTV = new TextView(this);
            valueTV.setId(12000 + x);
            // Placeholder texts shown until the first refresh replaces them.
            valueTV.setText("-1");
            valueTV.setGravity(Gravity.RIGHT);
            valueTV.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));

            tr.addView(valueTV);

            TextView unitTV = new TextView(this);
            unitTV.setId(13000 + x);
            unitTV.setText("-");
            unitTV.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            tr.addView(unitTV);
        }
    }

    // refresh data values


    private void populateDataTable() {
        // Runs on the UI thread every 300 ms and walks selectedLiveData in the same order as
        // setupDataTable, so x matches the ids assigned there.
        int x = -1;
        for (LiveDataRequest liveData : selectedLiveData) {
            final double value;
            final String unit;
            x++;
            LiveDataResponse response = liveDataDataResults.get(liveData);
            // With no response yet, the value is -1 and the unit empty, so a boolean row shows the
            // cross and a numeric row shows -1.00.
            value = (response == null) ? -1 : response.getValue();
            String displayValue;
            String tippValue;
            unit = (response == null) ? "" : response.getUnit();
            final TextView labelTV = (TextView) findViewById(11000 + x);
            final TextView valueTV = (TextView) findViewById(12000 + x);

            // For boolean requests any value above zero counts as active: a green check mark with
            // the lblActive tooltip; zero or below gives a gray cross with lblInactive.
            if (liveData.getType() == LiveDataType.BOOLEAN) {
                // boolean values are displayed as character strings.
                displayValue = value > 0 ? "\u2713" : "\u2715";
                tippValue  = value > 0 ? lblActive : lblInactive;
                valueTV.setTextColor(value > 0 ? Color.parseColor("#4CAF50") : Color.GRAY);
            } else {
                // other values are displayed as formatted numeric value.
                displayValue = String.format(" %.2f", value);
                // Numeric values get two decimals and a leading space, e.g. 123.456 becomes "
                // 123.46"; the tooltip reuses that text.
                tippValue = displayValue;
            }
            valueTV.setText(displayValue);
            TextView unitTV = (TextView) findViewById(13000 + x);
            unitTV.setText(String.format(" %s", unit)); // prefix with space character
            final String tooltipVal = tippValue;
            final String tooltipUnit = unit;

            // show "tooltip" on long click.
            View tr = findViewById(10000 + x);
            // The listener is replaced on each refresh, so the long-press toast shows this pass's
            // values, formatted as "label: value unit".
            tr.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String toastMsg = String.format("%s: %s %s", labelTV.getText(), tooltipVal, tooltipUnit);
                    Toaster.toast(ActivityDpfDetails.this, toastMsg);
                    return true;
                }
            });
        }
    }

    // Thread that runs in background and reads live data

    private Thread commThread = new Thread() {
        // Time of the last read cycle; it starts at thread-object creation, so the first read
        // comes about one second after that.
        private long lastReadTime = System.currentTimeMillis();

        @Override
        public void run() {
            // Each cycle waits until READ_INTERVAL has passed since the previous one, then reads
            // every selected request once and publishes a status message.
            while (true) {
                errorText = null;
                // Waits in 10 ms steps instead of one long sleep, so a closing request is noticed
                // within about 10 ms.
                while (System.currentTimeMillis() < lastReadTime + READ_INTERVAL) {
                    if (closing) {
                        return;
                    }
                    trySleep(10);
                }
                // Set before the connection check, so a skipped cycle still waits a full interval
                // before the next attempt.
                lastReadTime = System.currentTimeMillis();

                if (adapter == null || !adapter.isConnected() || ecu() == null) {
                    // not connected. Skip current execution
                    continue;
                }
                LiveDataResponse response;

                for (LiveDataRequest liveData : selectedLiveData) {
                    if (closing) return;

                    try {
                        // When AppContext reports no car, this placeholder response with value 0
                        // is stored instead of an ECU read.
                        response = new LiveDataResponse("-", 0d, "-");
                        if (AppContext.getInstance().isCarConnected()) {
                            response = ecu().getLiveDataBlock(liveData);
                        }
                        liveDataDataResults.put(liveData, response);
                        APPCTX.getConnectionMonitor().onSuccess();
                    } catch (IOException ex) {
                        // On an I/O failure the connection monitor is notified, and the previous
                        // response for this request stays in the map.
                        Log.e("LiveData", "Broken pipe", ex);
                        APPCTX.getConnectionMonitor().onException(ex);
                        errorText = getString(R.string.msg_error) + " " + liveData + " " + ex.getLocalizedMessage();
                    } catch (Exception ex) {
                        // Other failures store value -1, so the row shows -1.00 or an inactive
                        // cross.
                        liveDataDataResults.put(liveData, new LiveDataResponse("-", -1d, "-"));
                        errorText = getString(R.string.msg_error) + " " + liveData + " " + ex.getLocalizedMessage();
                    }
                }
                // errorText is reset at the start of each cycle and holds this cycle's last
                // failure, so the OK message appears only when every request succeeded.
                showData(errorText != null ? errorText : getString(R.string.msg_comm_ok));
            }
        }

        // Interruption is ignored; the loop stops only through closing.
        private void trySleep(final int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // ignore
            }
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // The handler only stores the intent; the display runnable picks it up on its next tick
        // and starts it.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), intent -> {
            reconnectIntent[0] = intent;
        });

        // Re-fetches the adapter from AppContext on every resume, so a car connected while the
        // screen was paused is used by the reading thread.
        setupInterface();
        closing = false;
    }

    /**
     * Take the adapter from the application context if the car is connected.
     */
    private void setupInterface() {

        // When no car is connected, adapter is left unchanged and a prompt is shown.
        if (!APPCTX.isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }
        adapter = APPCTX.getAdapter();
    }

    /**
     * Show text message
     *
     * @param text
     */
    public void showInfo(String text) {
        // Only stores the text; the display runnable shows it on its next 300 ms tick.
        infoText = text;
    }

    /**
     * Show text messaged
     *
     * @param text
     */
    public void showData(String text) {
        // Called from the reading thread; the display runnable copies it to the output view, where
        // it takes precedence over infoText.
        outputText = text;
    }

    @Override
    protected void onDestroy() {
        // Stops the reading thread, which checks closing between reads and while waiting.
        closing = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Toaster.cancel();
        super.onPause();
    }

    /**
     * Returns whichever motor ECU AppContext currently holds; the reading thread checks it for
     * null each cycle.
     */
    private MotorEcu ecu() {
        return APPCTX.getMotor();
    }

    private void goToActivity(Class<?> to) {
        // Sets closing so the reading thread ends, and finishes this activity after starting the
        // target. REORDER_TO_FRONT brings an existing instance of the target forward instead of
        // creating another.
        closing = true;
        final Intent actIntent = new Intent(getBaseContext(), to);
        actIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(actIntent);
        ActivityDpfDetails.this.finish();
    }

    private void goToActivity(Class<?> to, String paramName, String paramValue) {
        final Intent actIntent = new Intent(getBaseContext(), to);
        if (StringUtils.isNotBlank(paramName)) {
            // put variable to intent. This variable can be read in embedded activity using getIntent().getExtras().getString(paramName);
            actIntent.putExtra(paramName, paramValue);
        }
        actIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(actIntent);
    }

    /**
     * Run activity in 200ms
     *
     * @param actIntent
     */
    private void goToActivity(Intent actIntent) {
        // Starts the intent 200 ms later on the UI thread; unlike the Class overload, this one
        // neither sets closing nor finishes this activity.
        final Runnable timerTask = () -> {
            startActivity(actIntent);
        };
        Handler handler = new Handler();
        handler.postDelayed(timerTask, 200);
    }

    private Context getContext() {
        return this;
    }

}

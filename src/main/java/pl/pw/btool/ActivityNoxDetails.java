/*
 * Shows a live table of three motor-ECU readings: operating mode, catalyst status and
 * desulphurization status. A background thread polls them about once per second, and a main-thread
 * handler redraws every 500 ms. The poll thread writes responses into a shared map and a status
 * string; the handler reads both, fills the table cells built at startup under computed view ids,
 * and carries out any reconnect navigation queued by the connection monitor. onCreate must fill
 * the request list before building the table, because the table, the poll loop and the redraw all
 * walk that list in the same order.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityNoxDetails extends AppCompatActivity {

    private static final String TAG = "NoxDetail";

    /**
     * Static, yet reassigned by every constructor call to the same AppContext singleton.
     */
    private static AppContext APPCTX;
    /**
     * Minimum gap between the starts of two consecutive poll rounds.
     */
    private static final long READ_INTERVAL = 1000L; // 1 sec

    /**
     * List order defines each row's index, and so the view ids used for that row.
     */
    private List<LiveDataRequest> selectedLiveData = new LinkedList<>();
    /**
     * A request with no entry has not been read yet and is drawn as -1 with an empty unit and
     * text.
     */
    private Map<LiveDataRequest, LiveDataResponse> liveDataDataResults = new HashMap<>();

    private CarAdapter adapter;
    private String infoText;
    private String outputText;
    private String errorText;

    /**
     * Volatile so the poll thread sees a change made on the main thread.
     */
    private volatile boolean closing;

    /**
     * One-element array so the lambda in onResume can store an intent; the display handler takes
     * it and clears the slot.
     */
    private final Intent[] reconnectIntent = new Intent[]{null};
    private StringsHelper stringHelper;

    private Thread commThread = new Thread() {
        // Set when the activity object is built, so the first round starts about one second after
        // construction.
        private long lastReadTime = System.currentTimeMillis();

        @Override
        public void run() {
            do {
                // Cleared each round, so the status line reflects only failures from the current
                // round.
                errorText = null;
                // Waits in 10 ms steps rather than one long sleep, so closing is noticed quickly;
                // e.g. with a round starting at t=0, the next starts at t>=1000.
                while (System.currentTimeMillis() < lastReadTime + READ_INTERVAL) {
                    if (closing) {
                        return;
                    }
                    trySleep(10);
                }

                // Stamped before reading, so the interval runs start to start; a round longer than
                // one second is followed at once by the next.
                lastReadTime = System.currentTimeMillis();
                // Without an adapter connection or a motor ECU, nothing is read and the status
                // text keeps its previous value.
                if (adapter != null && adapter.isConnected() && ecu() != null) {
                    for (final LiveDataRequest req : selectedLiveData) {
                        if (closing) {
                            return;
                        }
                        try {
                            // Placeholder with value 0, stored when AppContext reports no car
                            // connection.
                            LiveDataResponse data = new LiveDataResponse("-", 0.00, "-");
                            if (AppContext.getInstance().isCarConnected()) {
                                data = ecu().getLiveDataBlock(req);
                            }

                            liveDataDataResults.put(req, data);
                            APPCTX.getConnectionMonitor().onSuccess();
                        } catch (IOException e) {
                            Log.e("LiveData", "Broken pipe", e);
                            APPCTX.getConnectionMonitor().onException(e);
                            // An I/O failure leaves the request's previous map value in place and
                            // only records an error message.
                            errorText = getString(R.string.msg_error) + " " + req + " " + e.getLocalizedMessage();
                        } catch (Exception e) {
                            // Other failures store a -1 placeholder, so the cell shows -1.00 or a
                            // cross.
                            liveDataDataResults.put(req, new LiveDataResponse("-", -1.00, "-"));
                            errorText = getString(R.string.msg_error) + " " + req + " " + e.getLocalizedMessage();
                        }
                    }
                    // When several requests fail, the status shows only the last error.
                    showData(errorText != null ? errorText : getString(R.string.msg_comm_ok));
                }
            } while (!closing);
        }

        // Interruption is ignored; the loop ends only through the closing flag.
        private void trySleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
        }
    };

    public ActivityNoxDetails() {
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated afterwards.
        ThemeSwitch.applySelectedTheme(this);

        setContentView(R.layout.activity_nox_details);

        selectedLiveData.add(LiveDataRequest.OperatingMode);
        selectedLiveData.add(LiveDataRequest.CatalystStatus);
        selectedLiveData.add(LiveDataRequest.DesulphurizationStatus);

        stringHelper = new StringsHelper(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupDataTable();
        setupDisplayThread();

        ((Button) findViewById(R.id.dpf_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToActivity(ActivityNoxMonitor.class);
            }
        });

        setupInterface();

        // Cleared before start so the first loop check does not exit.
        closing = false;
        commThread.start();
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            Log.e(TAG, "Cannot set permitAll policy", e);
        }
    }

    private void setupDisplayThread() {
        final TextView outputTv = (TextView) findViewById(R.id.output_text);
        // Created on the main thread, so the runnable and its view updates run there.
        final Handler h = new Handler();

        final int delay = 500;
        h.postDelayed(new Runnable() {
            public void run() {
                // Stops rescheduling once the activity is destroyed; otherwise it posts itself
                // again every 500 ms.
                if (isDestroyed()) return;
                h.postDelayed(this, delay);

                if (infoText != null) {
                    outputTv.setText(infoText);
                }
                // outputText is applied second, so it replaces infoText whenever both are set.
                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                populateDataTable();

                if (reconnectIntent[0] != null) {
                    Intent intent = reconnectIntent[0];
                    // The slot is cleared before navigating, so a later tick does not start the
                    // same intent again.
                    reconnectIntent[0] = null;
                    goToActivity(intent);
                }
            }
        }, delay);
    }

    private void setupDataTable() {
        int rowEvenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(this, R.attr.rowOddColor);

        TableLayout table = (TableLayout) findViewById(R.id.tbl_live_data);
        // Id scheme per index: value row +10000, info row +20000, name +11000, value +12000, unit
        // +13000, info text +21000; index 2 gives 10002, 20002, 11002, and so on.
        int index = -1;
        for (LiveDataRequest req : selectedLiveData) {
            index++;
            TableRow row = new TableRow(this);
            TableRow infoRow = new TableRow(this);
            row.setId(index + 10000);
            infoRow.setId(index + 20000);

            // Each value row and its info row share one colour, alternating between request pairs.
            row.setBackgroundColor(index % 2 == 0 ? rowEvenColor : rowOddColor);
            infoRow.setBackgroundColor(index % 2 == 0 ? rowEvenColor : rowOddColor);
            table.addView(row);
            table.addView(infoRow);

            TextView tvName = new TextView(this);
            tvName.setId(index + 11000);
            tvName.setText(req.getName());
            tvName.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            tvName.setMaxLines(1);
            row.addView(tvName);

            TextView tvValue = new TextView(this);
            tvValue.setId(index + 12000);
            tvValue.setText("-1");
            tvValue.setGravity(Gravity.RIGHT);
            tvValue.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            row.addView(tvValue);

            TextView tvUnit = new TextView(this);
            tvUnit.setId(index + 13000);
            tvUnit.setText("-");
            tvUnit.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            row.addView(tvUnit);

            TextView tvStr = new TextView(this);
            tvStr.setId(index + 21000);
            tvStr.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            tvStr.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            tvStr.setEllipsize(TextUtils.TruncateAt.END);
            tvStr.setMaxLines(1);
            infoRow.addView(tvStr);

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The info text spans the name, value and unit columns beneath them.
            params.span = 3;
            tvStr.setLayoutParams(params);
            tvStr.setPadding(20, tvStr.getPaddingTop(), tvStr.getPaddingRight(), tvStr.getPaddingBottom());
        }
    }

    private void populateDataTable() {
        int index = -1;
        for (LiveDataRequest liveDataRequest : selectedLiveData) {
            index++;
            final LiveDataResponse data = liveDataDataResults.get(liveDataRequest);
            // A missing response becomes -1 with an empty unit and text.
            final Double value = data == null ? -1 : data.getValue();
            final String unit = data == null ? "" : data.getUnit();
            final String str = data == null ? "" : data.getStr();

            final TextView tvName = (TextView) findViewById(index + 11000);
            final TextView tvValue = (TextView) findViewById(index + 12000);
            final TextView tvStr = (TextView) findViewById(index + 21000);

            final String stringValue;
            final String stringStr;
            // BOOLEAN shows a green check when the value is above zero, otherwise a grey cross
            // (the -1 placeholder gives a cross); STRING shows the integer code with translated
            // text; any other type shows two decimals, repeated in the info row.
            if (liveDataRequest.getType() == LiveDataType.BOOLEAN) {
                stringValue = value > 0 ? "\u2713" : "\u2715";
                stringStr = stringHelper.get(str);
                tvValue.setTextColor(value > 0 ? Color.parseColor("#4CAF50") : Color.GRAY);
            } else if (liveDataRequest.getType() == LiveDataType.STRING) {
                stringValue = String.format(" %d", value.intValue());
                stringStr = stringHelper.get(str);
            } else {
                stringValue = String.format(" %.2f", value);
                stringStr = stringValue;
            }

            tvValue.setText(stringValue);
            tvStr.setText(stringStr);
            ((TextView) findViewById((index + 13000))).setText(String.format(" %s", unit));

            ((TableRow) findViewById(index + 10000)).setOnLongClickListener(view -> {
                Toaster.toast(this, String.format("%s: %s %s", tvName.getText(), stringStr, unit));
                return true;
            });

            ((TableRow) findViewById(index + 20000)).setOnLongClickListener(view -> {
                Toaster.toast(this, String.format("%s: %s %s", tvName.getText(), stringStr, unit));
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume; the callback only queues the intent for the display
        // handler.
        AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), intent -> reconnectIntent[0] = intent);
        setupInterface();

        // Resets the flag but does not restart a poll thread that has already ended.
        closing = false;
    }

    private void setupInterface() {
        // Without a connection the adapter keeps its previous value, null on first use, so polling
        // skips reads.
        if (!APPCTX.isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }

        adapter = APPCTX.getAdapter();
    }

    public void showInfo(String text) {
        infoText = text;
    }

    public void showData(String text) {
        outputText = text;
    }

    @Override
    protected void onDestroy() {

        // The poll loop notices this at its next check.
        closing = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Toaster.cancel();
        super.onPause();
    }

    private MotorEcu ecu() {
        return APPCTX.getMotor();
    }

    private void goToActivity(Class clazz) {
        // Stops polling before leaving; REORDER_TO_FRONT brings an existing instance of the target
        // forward, and finish closes this one.
        closing = true;
        Intent intent = new Intent(getBaseContext(), clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private void goToActivity(Class clazz, String extraLabel, String extraText) {
        Intent intent = new Intent(getBaseContext(), clazz);
        // The extra is added only when its label is not blank.
        if (StringUtils.isNotBlank(extraLabel)) {
            intent.putExtra(extraLabel, extraText);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToActivity(intent);
    }

    private void goToActivity(Intent intent) {
        // Starts the intent after 200 ms without finishing this activity or setting closing, so
        // polling continues.
        new Handler().postDelayed(() -> {
            startActivity(intent);
        }, 200);
    }

    private Context getContext() {
        return this;
    }
}

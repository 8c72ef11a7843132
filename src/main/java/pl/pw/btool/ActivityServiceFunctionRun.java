/*
 * Runs one ECU service function, chosen by the request type passed in the launching intent. The
 * screen shows the function's related live data, collects its input parameters and can record that
 * live data to a CSV file. The communication thread's listeners only write plain fields: status
 * and output text, the live data map, and the pending and finish flags. A 500 ms handler loop on
 * the UI copies those fields into the views. onCreate builds and starts the thread, onResume hands
 * it the ECU and function and resumes it, and onPause pauses it. The back paths and onDestroy ask
 * the thread to finish; its finish listener then closes the screen through the loop.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.comm.JobExecutionListener;
import pl.pw.btool.comm.LiveDataListener;
import pl.pw.btool.comm.SfCommThread;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.DataLogger;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.Dialogs;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityServiceFunctionRun extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger("ActivityServiceFunctionRun");

    /**
     * Set from the AppContext singleton in every constructor call, so all instances share it; it
     * supplies the selected module, the ECU and the connection state.
     */
    private static AppContext APPCTX;
    /**
     * Opaque black. The key listener compares the current text colour against it to tell whether
     * an input is still marked as an error.
     */
    private static final int INPUT_DEFAULT_COLOR = 0xff000000;
    private static final int INPUT_ERROR_COLOR = 0xffff0000;

    /**
     * Filled from string resources in onCreate, after the locale context is attached; they are
     * null until the first onCreate runs.
     */
    private static String MSG_ERROR;
    private static String MSG_SF_FINISHING_WAIT;
    private static String MSG_SF_ENDED_OK;
    private static String MSG_SF_ENDED_NOK;

    /**
     * Intent extra key read in onResume and passed to JobRequestType.ofNullable to pick the
     * function.
     */
    public static String FUNCTION_REQ_TYPE = "function.request.type";

    private final int infoImageId = android.R.drawable.ic_dialog_info;
    private String loggingErrorMsg;

    /**
     * When onBackBtnPressed reports that communication has finished, the callback disables itself
     * before re-dispatching, so the default back handling runs instead of re-entering this
     * callback. Otherwise the press is consumed while the thread finishes.
     */
    private final OnBackPressedCallback backBtnCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (onBackBtnPressed()) {
                setEnabled(false);
                ActivityServiceFunctionRun.this.getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    private MenuIconHighlighter iconHighlighter;

    /**
     * Match-parent width, wrap-content height and weight 1. It is a single static instance reused
     * by every holder, spinner and input.
     */
    public static TableRow.LayoutParams MP_WC = new TableRow.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

    private SfCommThread commThread;
    /**
     * True from execute() until the execution listener reports success or failure; while true, the
     * display loop leaves the execute button disabled.
     */
    private boolean executionPending;
    /**
     * Mirrors the checkbox and is passed to commFinish on each finish request.
     */
    private boolean skipSfCleanup;
    /**
     * Written by showStatus and read by the display loop; null until the first status is set.
     */
    private String statusText;
    private String outputText;
    /**
     * Set by the finish listener; the display loop resets it and closes the screen on its next
     * tick.
     */
    private boolean finishActivity;
    /**
     * Latest response per live data parameter. The live data listener writes it, populateDataTable
     * reads it, and it is passed to the data logger as its data.
     */
    private Map<EcuDataParameter, LiveDataResponse> liveDataResults = new HashMap<>();
    /**
     * Stays null if setupDataLogger fails, which startDataLogging reports as a logging error.
     */
    private DataLogger dataLogger;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, which
     * is the main thread, so the posted loop may touch views.
     */
    private final Handler displayHandler = new Handler();

    /**
     * Resolved in onResume from the intent extra; getSelectedFunction looks the function up by it
     * on every call.
     */
    private Ecu.JobRequestType functionType;

    public ActivityServiceFunctionRun() {
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's resources and getString calls go through the context returned by
        // LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so any theme it applies is in effect when the layout is
        // inflated.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_service_function_run);

        // Keeps the display awake for as long as this window is shown, while a function may be
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MSG_ERROR = getString(R.string.msg_error);
        MSG_SF_FINISHING_WAIT = getString(R.string.msg_wait);
        MSG_SF_ENDED_OK = getString(R.string.msg_service_function_finished_ok);
        MSG_SF_ENDED_NOK = getString(R.string.msg_service_function_finished_nok);

        // Created before the display loop starts, because every loop tick calls updateState on it.
        iconHighlighter = new MenuIconHighlighter(getContext());
        // Must follow setContentView: the loop looks up its two text views only once, when it is
        // set up.
        setupDisplayThread();
        AppConfig config = AppConfig.getInstance(getContext());
        commThread = new SfCommThread.Builder()
                .setLiveDataListener(new LiveDataListener() {
                    @Override
                    public void onSuccess(EcuDataParameter requestedData, LiveDataResponse response) {
                        // Overwrites the previous response for the same parameter, so the table
                        // and the logger always see the most recent value.
                        liveDataResults.put(requestedData, response);
                    }

                    @Override
                    public void onFailure(EcuDataParameter requestedData, String errMsg) {
                        // Stores a placeholder response with value -1.0. Numeric rows then show "
                        // -1.00" and boolean rows the cross, because -1 is not greater than 0.
                        showStatus(errMsg);
                        liveDataResults.put(requestedData, new LiveDataResponse("-", -1.0, "-"));
                    }
                })
                .setExecutionListener(new JobExecutionListener() {
                    @Override
                    public void onSuccess(JobResult result) {
                        // Clearing the flag lets the display loop re-enable the execute button
                        // within about 500 ms.
                        executionPending = false;
                        showStatus(result.getJobStatus().getLocalizedValue());
                        ActivityServiceFunctionRun.this.showOutput(result.getResult());
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        executionPending = false;
                        showStatus(MSG_ERROR);
                        showOutput(errMsg);
                    }
                })
                .setCleanUpListener(new JobExecutionListener() {
                    @Override
                    public void onSuccess(JobResult result) {
                        // Reports the cleanup job's status after the function ends with its
                        // cleanup step.
                        showStatus(result.getJobStatus().getLocalizedValue());
                        showOutput(MSG_SF_ENDED_OK);
                    }

                    @Override
                    public void onFailure(String message) {
                        executionPending = false;
                        showStatus(MSG_ERROR);
                        showOutput(MSG_SF_ENDED_NOK);
                    }
                })
                .setFinishListener(new JobExecutionListener() {
                    // Only sets a flag; the display loop performs the actual finish on the UI, and
                    // a failed finish leaves the screen open.
                    @Override
                    public void onSuccess(JobResult result) {
                        showOutput(MSG_SF_ENDED_OK);
                        finishActivity = true;
                    }

                    @Override
                    public void onFailure(String message) {
                    }
                })
                .setBlockMode(config.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE))
                .build();
        // Started once per activity instance. The ECU and function are handed over later, in
        // onResume, before commResume.
        commThread.start();
    }

    /**
     * Starts the target at once. REORDER_TO_FRONT brings an existing instance of that activity
     * forward instead of stacking a new one.
     */
    private void gotToActivity(Class activityClass) {
        Intent myIntent = new Intent(getBaseContext(), activityClass);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);
    }

    /**
     * Repeating UI refresh. The runnable reposts itself at the start of each run, so it keeps
     * ticking every 500 ms until onDestroy removes all callbacks from displayHandler.
     */
    private void setupDisplayThread() {
        final TextView statusTv = findViewById(R.id.tv_status);
        final TextView outputTv = findViewById(R.id.tv_output);
        final Handler handler = displayHandler;
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.postDelayed(this, 500);
                // Null means nothing has been reported yet. execute() sets both texts to an empty
                // string, which clears the views on the next tick.
                if (statusText != null) {
                    statusTv.setText(statusText);
                }
                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                populateDataTable();
                // Once no execution is pending, the execute button is enabled again.
                if (!executionPending && !(findViewById(R.id.btn_execute).isEnabled())) {
                    findViewById(R.id.btn_execute).setEnabled(true);
                }
                if (finishActivity) {
                    // The flag is cleared first, so a repeated tick cannot finish the activity
                    // twice.
                    finishActivity = false;
                    finishActivity();
                }
                // Refreshing every tick keeps the logging icon correct when logging is stopped
                // elsewhere, for example by the back button.
                iconHighlighter.updateState(R.id.action_toggle_logging, isDataLoggerRunning());
            }
        }, 500);
    }

    /**
     * Builds one row per related data request: name, value and unit. rowId starts at -1, so the
     * first row's views get ids 10000, 11000, 12000 and 13000 and the second row's 10001, 11001
     * and so on. populateDataTable recomputes the same ids to find the views. The table is cleared
     * first because onResume rebuilds it every time.
     */
    private void setupDataTable() {
        if (getSelectedFunction() != null) {
            TableLayout dataTable = findViewById(R.id.tbl_live_data);
            dataTable.removeAllViews();
            int rowId = -1;
            for (EcuDataParameter dataPar : getSelectedFunction().getRelatedDataRequests()) {
                TableRow row = new TableRow(this);
                row.setId(rowId + 10001);
                dataTable.addView(row);
                String descr = dataPar.getName();
                TextView description = new TextView(this);
                description.setId(rowId + 11001);
                description.setText(descr);
                description.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                description.setEllipsize(TextUtils.TruncateAt.END);
                description.setMaxLines(1);
                row.addView(description);
                TextView valueTxtView = new TextView(this);
                valueTxtView.setId(rowId + 12001);
                // Placeholder shown until the first display tick writes the real or default value.
                valueTxtView.setText("-1");
                valueTxtView.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
                valueTxtView.setGravity(Gravity.RIGHT);
                row.addView(valueTxtView);
                TextView unitTxtView = new TextView(this);
                unitTxtView.setId(rowId + 13001);
                unitTxtView.setText(dataPar.getUnit().toString());
                unitTxtView.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
                row.addView(unitTxtView);
                ++rowId;
            }
        }
    }

    /**
     * Only for parametrized functions. Each parameter gets a label row (name, unit in brackets,
     * info icon) and a value row holding either a spinner or a numeric input. The input's id is
     * 22000 plus the parameter index, because rowId starts at -1: the third parameter has rowId 1
     * and id 22002. getParamsValues reads values through the same ids.
     */
    private void setupParamsTable() {
        if (getSelectedFunction() != null && getSelectedFunction() instanceof ParametrizedJobRequest) {
            // Resolved once and made final so the spinner listener can use it.
            final int inputTextColour = AppResources.getThemeColor(this, R.attr.inputTextColor);
            TableLayout dataTable = findViewById(R.id.tbl_params);
            dataTable.removeAllViews();
            findViewById(R.id.tv_job_params_new_values).setVisibility(View.VISIBLE);
            int rowId = -1;
            List<JobParameter> params = ((ParametrizedJobRequest) getSelectedFunction()).getRequiredParams();
            for (JobParameter param : params) {
                TableRow row = new TableRow(this);
                row.setPadding(5, 10, 5, 5);
                row.setId(rowId + 20001);
                dataTable.addView(row);
                String descr = param.getType().getName();
                TextView description = new TextView(this);
                description.setId(rowId + 21001);
                description.setText(descr);
                description.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                description.setEllipsize(TextUtils.TruncateAt.END);
                description.setMaxLines(1);
                row.addView(description);
                TextView unitTxtView = new TextView(this);
                unitTxtView.setId(rowId + 23001);
                unitTxtView.setText(String.format("[%s]", param.getType().getUnit().toString()));
                unitTxtView.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
                row.addView(unitTxtView);
                ImageView info = new ImageView(this);
                info.setImageResource(infoImageId);
                info.setId(rowId + 25001);
                info.setPadding(5, 0, 5, 0);
                row.addView(info);
                // Copied into finals for the dialog lambda. Bounds 0 and 100 display as "min. 0.0
                // max. 100.0".
                final double minValue = param.getMinValue();
                final double maxValue = param.getMaxValue();
                info.setOnClickListener(v -> new AlertDialog.Builder(ActivityServiceFunctionRun.this)
                        .setIcon(infoImageId)
                        .setTitle(getString(R.string.msg_info))
                        .setMessage(String.format("min. %.1f max. %.1f", minValue, maxValue))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show()
                );
                TableRow rowValue = new TableRow(this);
                rowValue.setId(rowId + 30001);
                rowValue.setPadding(5, 5, 5, 5);
                dataTable.addView(rowValue);
                rowValue.setPadding(30, 10, 30, 10);
                // The dark grey background behind 2 px of padding draws a thin frame around the
                // yellow input.
                LinearLayout holder = new LinearLayout(this);
                holder.setLayoutParams(MP_WC);
                holder.setBackgroundColor(Color.DKGRAY);
                holder.setPadding(2, 2, 2, 2);
                rowValue.addView(holder);
                // A choice specification gets a spinner of its choices; any other specification
                // gets a free-text numeric field.
                if (param.getSpecification() instanceof ChoiceValueSpec) {
                    ChoiceValueSpec valSpec = (ChoiceValueSpec) param.getSpecification();
                    Spinner spinner = new Spinner(this);
                    // After each selection, the shown item's text is recoloured with the theme
                    // input colour, replacing the black set in getView.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((TextView) parent.getChildAt(0)).setTextColor(inputTextColour);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    spinner.setId(22000 + rowId + 1);
                    spinner.setGravity(Gravity.RIGHT);
                    spinner.setBackgroundColor(Color.YELLOW);
                    spinner.setAdapter(new ArrayAdapter(this,
                            android.R.layout.simple_spinner_dropdown_item, valSpec.getChoices()) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = (TextView) view;
                            textView.setTextSize(AppResources.getFontSize(ActivityServiceFunctionRun.this, R.attr.font_small));
                            textView.setTextColor(INPUT_DEFAULT_COLOR);
                            return view;
                        }
                    });
                    // With at least one choice, this makes getSelectedItem non-null before the
                    // user touches the spinner.
                    spinner.setSelection(0);
                    spinner.setLayoutParams(MP_WC);
                    holder.addView(spinner);
                } else {
                    EditText input = new EditText(this);
                    input.setId(22000 + rowId + 1);
                    // Pre-filled with the parameter's default so an untouched field still parses
                    // as a number.
                    input.setText(String.valueOf(param.getDefValue()));
                    input.setMinEms(3);
                    input.setTextColor(INPUT_DEFAULT_COLOR);
                    // Any key press on a field marked red by getParamsValues turns it back to the
                    // default colour. Returning false lets the key reach the editor as usual.
                    input.setOnKeyListener((v, keyCode, event) -> {
                        if (input.getCurrentTextColor() != INPUT_DEFAULT_COLOR) {
                            input.setTextColor(INPUT_DEFAULT_COLOR); // clear error on repeated edit
                        }
                        return false;
                    });
                    input.setGravity(Gravity.RIGHT);
                    input.setBackgroundColor(Color.YELLOW);
                    input.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
                    input.setRawInputType(Configuration.KEYBOARD_12KEY);
                    input.setTextColor(inputTextColour);
                    input.setLayoutParams(MP_WC);
                    holder.addView(input);
                }
                ++rowId;
            }
        }
    }

    /**
     * Called on every display tick. It writes each parameter's latest value, or -1 with an empty
     * unit when no response exists yet. It stops at the first missing name view, which happens
     * before setupDataTable has built rows. Boolean values above 0 show a check mark, otherwise a
     * cross. Strings show the response text, or nothing without a response. Other values use two
     * decimals with a leading space, so 12.345 becomes " 12.35".
     */
    private void populateDataTable() {
        if (getSelectedFunction() != null) {
            int rowId = -1;
            for (EcuDataParameter dataPar : getSelectedFunction().getRelatedDataRequests()) {
                LiveDataResponse value = liveDataResults.get(dataPar);
                double valNo = value == null ? -1 : value.getValue();
                String unit = value == null ? "" : value.getUnit();
                TextView name = findViewById(rowId + 11001);
                if (name == null) {
                    return;
                }
                TextView valueTxtView = findViewById(rowId + 12001);
                TextView unitTxtView = findViewById(rowId + 13001);
                String valueStr = "";
                if (dataPar.getType() == LiveDataType.BOOLEAN) {
                    valueStr = valNo > 0 ? "✓" : "✕";
                } else if (dataPar.getType() == LiveDataType.STRING) {
                    if (value != null) {
                        valueStr = value.getStr();
                    }
                } else {
                    valueStr = String.format(" %.2f", valNo);
                }
                valueTxtView.setText(valueStr);
                // Replaces the unit set in setupDataTable with the unit carried by the response,
                // or with a blank when there is none.
                unitTxtView.setText(String.format(" %s", unit));
                ++rowId;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only requests navigation; the method carries on. Without an ECU, getSelectedFunction
        // returns null and the setup methods below do nothing.
        if (ecu() == null || !APPCTX.isCarConnected()) {
            gotToActivity(ActivityModuleSelection.class);
        }
        // Null when the extra is missing or not a known type; the selection screen is then opened
        // after the 200 ms delay in goToActivity.
        functionType = Ecu.JobRequestType.ofNullable(getIntent().getStringExtra(FUNCTION_REQ_TYPE));
        if (functionType == null) {
            goToActivity(ActivityServiceFunctionSelection.class);
        }
        // The UI and tables are built before the thread receives the ECU and function, and resume
        // comes last so communication starts with both set.
        setupUI();
        setupDataTable();
        setupParamsTable();
        commThread.setEcu(ecu());
        commThread.setFunction(getSelectedFunction());
        commThread.commResume();
    }

    @Override
    public void onPause() {
        // Pauses communication while the screen is not in the foreground; onResume resumes it.
        commThread.commPause();
        Toaster.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the display loop first, so it can no longer touch views or finish the activity
        // during teardown.
        displayHandler.removeCallbacksAndMessages(null);
        if (!commThread.isCommFinished()) {
            commThread.commFinish(skipSfCleanup);
        }
        stopDataLogging();
        // Waits on the UI thread at most 20 × 100 ms, about 2 s, for the thread to report that it
        // has finished, then continues regardless.
        for (int i = 0; i < 20 && !commThread.isCommFinished(); ++i) {
            trySleep(100);
        }
        super.onDestroy();
    }

    private void showFunctionInfo() {
        // No dialog appears when the function has no info text.
        if (getSelectedFunction() != null && getSelectedFunction().getInfo() != null) {
            new AlertDialog.Builder(this)
                    .setIcon(infoImageId)
                    .setTitle(getSelectedFunction().getName())
                    .setMessage(getSelectedFunction().getInfo())
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
        }
    }

    /**
     * Wires the buttons, the cleanup checkbox and the back callback, colours the screen by
     * severity, shows the module path and prepares the data logger. It runs on every resume and
     * does nothing without a selected function.
     */
    private void setupUI() {
        if (getSelectedFunction() == null) {
            return;
        }
        loggingErrorMsg = getString(R.string.msg_logging_error);
        getOnBackPressedDispatcher().addCallback(this, backBtnCallback);
        CheckBox checkBox = findViewById(R.id.cb_skip_sg_cleanup);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> skipSfCleanup = isChecked);
        // INVISIBLE, unlike GONE, keeps the checkbox's space in the layout when cleanup may not be
        // skipped.
        checkBox.setVisibility(getSelectedFunction().isCleanOmissionAllowed() ? View.VISIBLE : View.INVISIBLE);
        Button back = findViewById(R.id.btn_back);
        // With communication already finished, the screen closes at once. Otherwise the thread is
        // asked to finish, and the finish listener closes the screen later through the display
        // loop.
        back.setOnClickListener(v -> {
            if (commThread.isCommFinished()) {
                stopDataLogging();
                finishActivity();
            } else {
                showOutput(MSG_SF_FINISHING_WAIT);
                commThread.commFinish(skipSfCleanup);
                stopDataLogging();
            }
        });
        Button info = findViewById(R.id.btn_info);
        info.setOnClickListener(v -> showFunctionInfo());
        Button execute = findViewById(R.id.btn_execute);
        // Execution always needs confirmation. On yes, the button is disabled until the display
        // loop sees no pending execution, the soft keyboard is hidden and execute() runs.
        execute.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.msg_confirmation))
                    .setMessage(getFunctionName() + "\n\n" + getString(R.string.msg_execute_confirmation))
                    .setPositiveButton(getString(R.string.msg_yes), (dialog, which) -> {
                        v.setEnabled(false);
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        execute();
                    })
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .show();
        });
        // Functions of read-only severity cannot be executed from this screen, so the button is
        // removed from the layout.
        if (functionType.getSeverity() == Ecu.JobSeverity.READ_OLNY) {
            execute.setVisibility(View.GONE);
        }
        // Breadcrumb made of the module short name, the ECU class name and the function name,
        // joined by " > ".
        String path = APPCTX.getSelectedModule() == null ? "" : APPCTX.getSelectedModule().getShortName();
        if (APPCTX.getSelectedModuleEcu() != null) {
            path += " > " + APPCTX.getSelectedModuleEcu().getClass().getSimpleName();
            if (functionType != null) {
                path += " > " + functionType.getName();
                // Only unsafe and medium severities recolour the whole root view; any other
                // severity keeps the theme background.
                if (functionType.getSeverity() == Ecu.JobSeverity.UNSAFE
                        || functionType.getSeverity() == Ecu.JobSeverity.MEDIUM) {
                    int colour = functionType.getSeverity() == Ecu.JobSeverity.UNSAFE
                            ? R.color.colorFunctionUnsafe
                            : R.color.colorFunctionMediumSafe;
                    findViewById(R.id.serviceFunctionsRunScreen).getRootView().setBackgroundColor(ContextCompat.getColor(this, colour));
                }
            }
        }
        TextView vTitle = findViewById(R.id.tv_path);
        vTitle.setText(path);

        // The log file is named after the ECU type, for example "live-data-" plus the short name
        // plus ".csv".
        setupDataLogger(getSelectedFunction().getRelatedDataRequests(), ecu().getEcuType().getShortName());
    }

    /**
     * Finishes this screen and brings the function selection screen forward at once.
     */
    private void finishActivity() {
        finish();
        gotToActivity(ActivityServiceFunctionSelection.class);
    }

    private String getFunctionName() {
        String functionName = null;
        if (functionType != null) {
            functionName = functionType.getName();
        }
        return functionName;
    }

    /**
     * Starts the selected function with the current parameter values. Any exception while reading
     * them is reported as an incorrect value: a non-numeric field throws NumberFormatException,
     * and an out-of-range one throws IllegalArgumentException and is marked red. In that case
     * executionPending stays false, so the disabled execute button comes back on the next tick.
     */
    private void execute() {
        statusText = "";
        outputText = "";
        if (ecu() == null) {
            goToActivity(ActivityModuleSelection.class);
            return;
        }
        if (getSelectedFunction() == null) {
            goToActivity(ActivityServiceFunctionSelection.class);
            return;
        }
        double[] params;
        try {
            params = getParamsValues();
        } catch (Exception e) {
            Toaster.toast(this, getString(R.string.msg_incorrect_value));
            return;
        }
        showStatus(getText(R.string.msg_wait).toString());
        // Set before handing work to the thread, so the display loop keeps the button disabled
        // until a result arrives.
        executionPending = true;
        commThread.setFunction(getSelectedFunction());
        commThread.execute(params);
    }

    /* Screen Output */
    public void showStatus(String text) {
        // Only stores the text; the display loop shows it within about 500 ms, so callers never
        // touch the view directly.
        statusText = text;
    }

    public void showOutput(String text) {
        outputText = text;
    }

    /**
     * Returns true only when communication has already finished, letting the back press proceed.
     * Otherwise it requests finishing, honouring the skip-cleanup choice, and returns false. The
     * screen then closes when the finish listener fires.
     */
    public boolean onBackBtnPressed() {
        if (commThread.isCommFinished()) {
            stopDataLogging();
            return true;
        }
        showOutput(MSG_SF_FINISHING_WAIT);
        commThread.commFinish(skipSfCleanup);
        stopDataLogging();
        return false;
    }

    private Ecu ecu() {
        return APPCTX.getSelectedModuleEcu();
    }

    /**
     * Unlike gotToActivity, starts the target after 200 ms through a new Handler on the current
     * looper.
     */
    private void goToActivity(Class activityClass) {
        Intent myIntent = new Intent(getBaseContext(), activityClass);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Handler handler = new Handler();
        handler.postDelayed(() -> startActivity(myIntent), 200);
    }

    /**
     * Looked up on every call, so it follows the currently selected ECU; it is null without an
     * ECU.
     */
    private JobRequest getSelectedFunction() {
        if (ecu() == null) {
            return null;
        }
        return ecu().getServiceFunction(functionType);
    }

    /**
     * Inclusive range check that accepts the bounds in either order. With max 0, min 10 and a
     * value of 5, min is greater than max, so the first branch checks 5 ≥ 0 and 5 ≤ 10 and returns
     * true.
     */
    private boolean isInRange(double maxValue, double minValue, double val) {
        if (minValue > maxValue) {
            return val >= maxValue && val <= minValue;
        } else {
            return val >= minValue && val <= maxValue;
        }
    }

    /**
     * Returns an empty array for functions without parameters. Otherwise it returns one value per
     * required parameter, in list order, read from the view with id 22000 plus the index. A
     * spinner yields its selected choice's value, and a text field is parsed as a double and
     * range-checked. The first failing field turns red and aborts the whole read.
     */
    public double[] getParamsValues() {
        if (!(getSelectedFunction() instanceof ParametrizedJobRequest))
            return new double[0];
        List<JobParameter> params = ((ParametrizedJobRequest) getSelectedFunction()).getRequiredParams();
        double[] values = new double[params.size()];
        int i = 0;
        while (i < params.size()) {
            JobParameter param = params.get(i);
            if (param.getSpecification() instanceof ChoiceValueSpec) {
                values[i] = ((ChoiceValueSpec.Choice) ((Spinner) findViewById(22000 + i)).getSelectedItem()).getVal();
            } else {
                EditText editText = (EditText) findViewById(22000 + i);
                values[i] = Double.parseDouble(editText.getText().toString());
                if (!isInRange(param.getMaxValue(), param.getMinValue(), values[i])) {
                    editText.setTextColor(INPUT_ERROR_COLOR);
                    throw new IllegalArgumentException();
                }
            }
            ++i;
        }
        return values;
    }

    /**
     * Sleeps the calling thread; an interruption only ends the sleep early and is otherwise
     * ignored.
     */
    private void trySleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) { }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logging has nothing to record without related live data, so the logging action is hidden
        // in that case.
        if (getSelectedFunction() == null
                || getSelectedFunction().getRelatedDataRequests() == null
                || getSelectedFunction().getRelatedDataRequests().isEmpty()) {
            menu.findItem(R.id.action_toggle_logging).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // always call the superclass so it can restore the view hierarchy
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sf, menu);
        // onCreate normally creates it already; this guard covers a menu created before that.
        if (iconHighlighter == null) {
            iconHighlighter = new MenuIconHighlighter(getContext());
        }
        iconHighlighter.setMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu ids toggle logging, and only the full version may use it.
        if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
            if (!AppContext.isFullVersion(this)) {
                Dialogs.onlyInFullVersionDialog(this).show();
                return true;
            }
            if (isDataLoggerRunning()) {
                stopDataLogging();
            } else {
                startDataLogging();
            }
            // Rebuilds the menu so onPrepareOptionsMenu runs again with the new state.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDataLoggerRunning() {
        return dataLogger != null && dataLogger.isRunning();
    }

    private void startDataLogging() {
        // A null logger means setupDataLogger failed or never ran; the user only sees the logging
        // error message.
        if (dataLogger == null) {
            Toaster.toast(this, loggingErrorMsg);
            return;
        }
        try {
            // start() returns the created file's name, which is shown to the user.
            String fileName = dataLogger.start();
            Toaster.toast(this, getString(R.string.msg_file_created) + ": " + fileName);
            AppConfig config = AppConfig.getInstance(getContext());
            // The stored interval is written back only when it differs from the logger's, so the
            // config is saved only on change.
            if (config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) != dataLogger.getInterval()) {
                config.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, dataLogger.getInterval());
                config.saveConfig();
            }
        }
        catch (LoggerException e) {
            log.warn("Cannot start data logger", e);
            Toaster.toast(this, loggingErrorMsg + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * The toast appears only if logging was actually running, but close() is called on any
     * existing logger.
     */
    private void stopDataLogging() {
        if (dataLogger != null && dataLogger.isRunning()) {
            Toaster.toast(this, R.string.lbl_logging_ended);
        }
        if (dataLogger != null) {
            dataLogger.close();
        }
    }

    /**
     * Builds a CSV logger over liveDataResults for the given parameters, using directory,
     * separators, decimal places and interval from the config. It returns early while a logger is
     * running, so a resume does not replace an active logger. Any build exception is logged and
     * shown, and the previous dataLogger value is kept.
     */
    private void setupDataLogger(List<? extends EcuDataParameter> sfParams, String ecuName) {
        AppConfig config = AppConfig.getInstance(getContext());
        String dir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String columnSep = config.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        String decSep = config.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
        int decPlaces = config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
        int interval = config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);
        if (isDataLoggerRunning()) {
            return;
        }
        try {
            dataLogger = DataLogger.builder()
                    .directory(dir).filename("live-data-" + ecuName + ".csv")
                    .columnSeparator(columnSep)
                    .decimalSeparator(decSep).decimalPlaces(decPlaces)
                    .data(liveDataResults).params(sfParams)
                    .interval(interval)
                    .build();
        }
        catch (Exception e) {
            log.error("Data logger setup failed", e);
            Toaster.toast(this, loggingErrorMsg + ": " + e.getMessage());
        }
    }

    /**
     * The activity itself serves as the context for config, highlighter and dialogs.
     */
    private Context getContext() {
        return this;
    }
}

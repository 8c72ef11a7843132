/*
 * Reads or clears the fault memory of the currently selected ECU and lists the codes it returns.
 * onCreate settles which ECU is in use: with an auto-detected engine on a connected car it takes
 * the motor ECU from AppContext; otherwise, if no module is connected yet, it hands off to
 * ActivityConnection. A button press starts an EMThread worker, and a main-thread Handler polls it
 * every second until its result fills faultMemoryBuffer, which setupEmTable then draws. The back
 * button either finishes normally or, for a non-motor module on a connected car, clears the
 * selection and requests a car reconnect; backBtnPressed then sends the next resume to
 * ActivityTroubleCodes.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.faultmemory.EMThread;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class ActivityModuleFaults extends AppCompatActivity {
    private static final Logger log = Log4jHelper.getLogger(ActivityModuleFaults.class.getSimpleName());

    /**
     * Created in onCreate and recreated in setupUI if null; lockUi shows it while the worker runs
     * and the poll loop dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so the poll runnable runs there and may touch
     * views; onDestroy removes its pending callbacks.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Filled from the current locale's resources in onCreate, before any table can be drawn, and
     * read by setupEmTable.
     */
    private static  String MSG_ERROR;
    private static  String MSG_NO_FAULTS;
    private static  String MSG_FAULT_DESC_IN_FULL_VER;

    private boolean isFullVersion;
    /**
     * Set on every back press and never reset here; once true, onResume redirects instead of
     * rebuilding the UI.
     */
    private boolean backBtnPressed;
    
    /**
     * Written only from the worker's result; LinkedHashMap keeps that result's iteration order, so
     * the table lists ECUs in the same order.
     */
    private final Map<EcuType, FaultMemory> faultMemoryBuffer = new LinkedHashMap<>(1);
    /**
     * When onBackBtnPressed allows exit, the callback disables itself before re-dispatching so the
     * dispatcher falls through to the default back handling instead of calling it again; otherwise
     * the press is consumed.
     */
    private final OnBackPressedCallback backBtnCallback = new OnBackPressedCallback(true /* enabled by default */) {
        @Override
        public void handleOnBackPressed() {
            if (onBackBtnPressed()) {
                this.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    private static final boolean allowManualEcuSelection = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        Context wrappedContext = LocaleHelper.onAttach(newBase);
        super.attachBaseContext(wrappedContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_module_faults);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        MSG_ERROR =  getString(R.string.msg_error);
        MSG_NO_FAULTS = getText(R.string.msg_no_faults_codes).toString();
        MSG_FAULT_DESC_IN_FULL_VER = getString(R.string.msg_fault_desc_in_full_ver);

        AppContext appCtx = AppContext.getInstance();
        AppConfig appConfig = AppConfig.getInstance(this);
        isFullVersion = AppContext.isFullVersion(this);

        progressDialog = new ProgressDialog(this);
        
        // The motor ECU is taken straight from the context only in the auto-detect case; otherwise
        // a connection screen is opened unless a module is already connected.
        if (!isAutoDetectedMotorConnected(appCtx, CarEngine.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_ENGINE)))) {
            if(!appCtx.isModuleConnected()) {
                goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.CONNECT_ECU.name());
            }
        } else {
            appCtx.setSelectedModuleEcu(appCtx.getMotor());
        }
    }

    /**
     * True only when the motor module is selected, the car is connected, the configured engine is
     * AUTODETECT, and either no ECU is chosen yet or the chosen ECU is of motor type.
     */
    private boolean isAutoDetectedMotorConnected(AppContext appCtx, CarEngine carEngine) {
        return EcuType.MOTOR == appCtx.getSelectedModule() 
                && appCtx.isCarConnected()
                && CarEngine.AUTODETECT == carEngine
                && (ecu() == null || ecu() != null && ecu().getEcuType() == EcuType.MOTOR);
    }
    
    /**
     * Starts the activity at once, unlike the goToActivity overloads, which wait 200 ms.
     */
    private void gotToActivity(Class<? extends AppCompatActivity> activity) {
        Intent intent = new Intent(getBaseContext(), activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (backBtnPressed) {
            goToActivity(ActivityTroubleCodes.class);
        } else {
            setupUI();
        }
    }

    @Override
    public void onPause() {
        Toaster.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dropping the poll loop keeps a pending check from redrawing a destroyed activity;
        // clearing the module ECU means the next screen starts without it.
        pollHandler.removeCallbacksAndMessages(null);
        getAppCtx().setSelectedModuleEcu(null);
        super.onDestroy();
    }

    private void setupUI() {
        AppContext appCtx = getAppCtx();

        // Bound to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, backBtnCallback);
        
        String path = appCtx.getSelectedModule() == null ? "" : appCtx.getSelectedModule().getShortName();
        
        // Both buttons are enabled only when an ECU has been identified, and the path reads as
        // module short name, " > ", then the ECU name or the not-recognised text.
        boolean tcEnabled = true;
        
        if (appCtx.getSelectedModuleEcu() != null) {
            tcEnabled = true;
            path += " > " + appCtx.getSelectedModuleEcu().getName();
        } else {
            tcEnabled = false;
            path += " > " + getText(R.string.msg_ecu_not_recognised);
        }
        
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        TextView path_tv = findViewById(R.id.tv_path);
        path_tv.setText(path);

        Button btn = findViewById(R.id.read_tc_btn);
        btn.setEnabled(tcEnabled);
        btn.setOnClickListener(view -> {
            handleFaultMemory(EMThread.FaultMemoryAction.SCAN, appCtx.getSelectedModuleEcu());
            findViewById(R.id.read_tc_btn).setEnabled(true);
        });
        btn = findViewById(R.id.clear_tc_btn);
        btn.setEnabled(tcEnabled);
        btn.setOnClickListener(view -> handleFaultMemory(EMThread.FaultMemoryAction.CLEAR, getAppCtx().getSelectedModuleEcu()));
    }

    /**
     * Runs one scan or clear for the given ECU alone: selectedEcuTypes holds just its type and
     * carEcus is empty. ecu is dereferenced, so it must be non-null. Without a car connection it
     * only shows a toast.
     */
    private void handleFaultMemory(EMThread.FaultMemoryAction action, Ecu ecu) {
        
        if(!getAppCtx().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }

        lockUi();
        
        final EMThread emThread = new EMThread()
                .currentEcu(ecu)
                .selectedEcuTypes(new HashSet<>(Collections.singletonList(ecu.getEcuType())))
                .carEcus(Collections.emptyList())
                .clearEm(action)
                .adapter(getAdapter())
                .increasedTimeout(true);
        
        emThread.start();
        // Old results are dropped once the worker has started, but the table keeps showing them
        // until the new result arrives.
        faultMemoryBuffer.clear();
        final Handler handler = pollHandler;
        
        // poll the worker thread every second until the result is ready
        handler.postDelayed(new Runnable() {
            
          // First check comes 1 s after the press, then the runnable re-posts itself each second;
          // a worker finishing at 2.5 s is picked up by the third check at 3 s. It keeps polling
          // until completion or onDestroy.
          public void run() {
                if (emThread.isCompleted()) {
                    faultMemoryBuffer.putAll(emThread.getResult());
                    unlockUi();
                    setupEmTable();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
          
        }, 1000);

    }

    private void unlockUi() {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void lockUi() {
        progressDialog.show();
    }

    /**
     * Rebuilds the table from faultMemoryBuffer: a spacer row per ECU, then a single message row
     * or one row per fault code.
     */
    private void setupEmTable() {
        TableLayout fmTbl= (TableLayout)findViewById(R.id.tbl_items_list);
        fmTbl.removeAllViews();
        int tableRowIndex = -1;
        int i = -1;
        for (EcuType type : faultMemoryBuffer.keySet()) {
            
            i++;
            TableRow row= new TableRow(this);
            // Spacer rows use ids 10000 + i, with i the position of the ECU in the buffer.
            int ecuIdx = 10000 + i;
            row.setId(ecuIdx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            fmTbl.addView(row);

            FaultMemory fm = faultMemoryBuffer.get(type);
            
            // A missing or fault-free entry gets one message row: the no-faults text on success,
            // the job status plus result text on a failed job, or the generic error when the entry
            // is null.
            if (fm == null || !fm.hasFaults()) {
                // tableRowIndex is pre-incremented for every detail row across all ECUs, so with
                // two faults under ECU 0 the rows get ids 14000 and 14001, and the first row of
                // ECU 1 gets 14000 + 1 + 2 = 14003.
                int descIdx = 14000 + i + ++tableRowIndex;
                row= new TableRow(this);
                row.setId(descIdx);
                fmTbl.addView(row);
                String msg;
                if (fm != null && fm.isSuccess()) {
                    msg = MSG_NO_FAULTS;
                } else if (fm != null) {
                    msg =  fm.getJobStatus().getLocalizedValue() + ": " + fm.getResult();
                } else {
                    msg =  MSG_ERROR;
                }
                
                TextView descTv =  new TextView(this);
                descTv.setId(17000 + tableRowIndex + i);
                descTv.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                descTv.setText(msg);
                row.addView(descTv);
                continue;
            }
            
            for(FaultCode fc : fm.getFaults()) {
                int faultIdx = 14000 + i + ++tableRowIndex;
                row= new TableRow(this);
                row.setId(faultIdx);
                fmTbl.addView(row);

                String code = fc.getCode();
                int codeIdx = 16000 + tableRowIndex + i;
                TextView codeTv = new TextView(this);
                codeTv.setId(codeIdx);
                codeTv.setText(code);
                codeTv.setTypeface(null, Typeface.BOLD);
                codeTv.setSingleLine();
                codeTv.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                codeTv.setPadding(5, codeTv.getPaddingTop(), codeTv.getPaddingRight(), codeTv.getPaddingBottom());

                // A non-motor fault with a description shows the full-version notice in the
                // restricted version; motor faults, the full version, or codes without a
                // description use getDescription().
                String desc = fc.isDescriptionAvailable() && !isFullVersion && EcuType.MOTOR != type ? MSG_FAULT_DESC_IN_FULL_VER : fc.getDescription();
                int descIdx = 17000 + tableRowIndex + i;
                TextView descTv =  new TextView(this);
                descTv.setId(descIdx);
                descTv.setText(desc);
                descTv.setTypeface(null, Typeface.ITALIC);
                descTv.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                descTv.setPadding(5, descTv.getPaddingTop(), descTv.getPaddingRight(), descTv.getPaddingBottom());

                LinearLayout linearLayout = new LinearLayout(this);
                // Weight 1 with a span of 4 lets the code and its description stretch across the
                // row as one cell.
                TableRow.LayoutParams columnSpan = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                columnSpan.span = 4;
                linearLayout.setLayoutParams(columnSpan);
                linearLayout.addView(codeTv);
                linearLayout.addView(descTv);
                
                row.addView(linearLayout);
            }
        }
    }

    /**
     * Accepts the bounds in either order and includes both ends, so (10, 5, 7) gives true and (5,
     * 10, 11) gives false.
     */
    private boolean isInRange(double rangeStart, double rangeEnd, double value) {
        if (rangeEnd > rangeStart) {
            return (value >= rangeStart) && (value <= rangeEnd);
        } else {
            return (value >= rangeEnd) && (value <= rangeStart);
        }
    }

    /**
     * Returns null when no AppContext instance exists, which the worker then receives as its
     * adapter.
     */
    private CarAdapter getAdapter() {
        AppContext appCtx = getAppCtx();
        return appCtx == null ? null : appCtx.getAdapter();
    }

    private AppContext getAppCtx() {
        return AppContext.getInstance();
    }

    /**
     * Returns true when the default back action should run: the car is disconnected, no module is
     * selected, or the module is the motor. Otherwise it clears the module and its ECU, opens
     * ActivityConnection in reconnect mode and returns false.
     */
    public boolean onBackBtnPressed() {
        backBtnPressed = true;
        boolean exit = !getAppCtx().isCarConnected() || getAppCtx().getSelectedModule() == null || getAppCtx().getSelectedModule() == EcuType.MOTOR;
        if (!exit) {
            getAppCtx().setSelectedModule(null);
            getAppCtx().setSelectedModuleEcu(null);
            performConnect(ActivityConnection.ConnectMode.RECONNECT_CAR);
            exit = false;
        }
        return exit;
    }
    
    private void performConnect(ActivityConnection.ConnectMode connectType) {
        goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, connectType.name());
    }

    private Ecu ecu() {
        return getAppCtx().getSelectedModuleEcu();
    }
    
    /**
     * The 200 ms delay is posted on a Handler bound to the calling thread's looper.
     */
    private void goToActivity(Class activity) {
        Intent intent = new Intent(getBaseContext(), activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Handler handler = new Handler();
        handler.postDelayed(() -> startActivity(intent), 200);
    }

    private void goToActivity(Class activity, String param, String value) {
        Intent intent = new Intent(getBaseContext(), activity);
        // The extra is added only for a non-blank key, so a blank param starts the activity with
        // no extra.
        if (StringUtils.isNotBlank(param)) {
            intent.putExtra(param, value);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Handler handler = new Handler();
        handler.postDelayed(() -> startActivity(intent), 200);
    }

    /**
     * An interruption is swallowed, so the sleep may end early with no sign to the caller.
     */
    private void trySleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
    
    private Context getContext() {
        return this;
    }

}

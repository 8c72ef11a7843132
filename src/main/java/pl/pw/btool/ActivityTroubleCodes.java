/*
 * Reads or clears the fault memory of the car's control units, shows the results as a table with
 * one checkbox row per unit, and exports them to a file or the clipboard. A button press records
 * the action, refills the list of protocols to try and starts an EMThread over the selected units.
 * A Handler polls that thread every second, merges its results into faultMemoryBuffer, rebuilds
 * the table and calls a completion listener. The default listener switches the adapter to the next
 * untried protocol through ActivityConnection while selected units still report no response or an
 * error, and onResume then rescans only those units. When nothing remains, it can auto-save the
 * report and reconnect the configured protocol.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.CarDataStringWriter;
import pl.pw.btool.data.CarDataWriter;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.faultmemory.EMThread;
import pl.pw.btool.faultmemory.EMThread.FaultMemoryAction;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.MutableBoolean;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;

public class ActivityTroubleCodes extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger(ActivityTroubleCodes.class.getSimpleName());

    /**
     * Bound once, so every stage of one scan chain (first pass and each rescan after a protocol
     * switch) reports to the same protocol-switching logic.
     */
    private final OnCompleteListener scanStageCompleteListener = this::onHandleFaultMemoryComplete;

    /**
     * If true then closing was launched
     */
    private volatile MutableBoolean closing = new MutableBoolean();

    /**
     * Only stores the text; the display loop started in setupDisplayThread copies it into the
     * title on its next 500 ms tick, on the main looper.
     */
    public void showInfo(String s) {
        infoText = s;
    }

    private String infoText;
    private final Handler displayHandler = new Handler();
    /**
     * Shown by lockUi for the length of a worker run; the poll loop writes "completed / selected"
     * counts into it.
     */
    private ProgressDialog progressDialog;
    private String msgNoFaults;
    private boolean isFullVersion;
    /**
     * Read only in onCreate, so a change to the setting takes effect the next time this activity
     * is created; passed to each EMThread.
     */
    private boolean increasedTimeout;
    /**
     * Set true just before leaving for ActivityConnection to change protocol, so that returning
     * here resumes the rescan; set false once the chain ends.
     */
    private boolean continueScanningOnResume;
    /**
     * Remembered so continueScanning repeats the same SCAN, CLEAR or CLEAR_ALL action after a
     * protocol switch.
     */
    private EMThread.FaultMemoryAction faultMemoryAction;

    /**
     * All selected {@link EcuType ecu}s for scanning.
     */
    private final Set<EcuType> selectedEcus = new HashSet<>(EcuType.values().length);

    /**
     * Fault memory read results per ecu.
     */
    private final Map<EcuType, FaultMemory> faultMemoryBuffer = new LinkedHashMap<>(EcuType.values().length);
    /**
     * Rebuilt by each setupEmTable in the same order as getCarEcus; the select-all listener walks
     * it by index.
     */
    private final List<CheckBox> modulesCheckboxes = new ArrayList<>();
    private final int faultImageId = android.R.drawable.stat_sys_warning;

    /**
     * Refilled from getCarProtocols at each user action and shrunk at each stage, so each protocol
     * is tried at most once per action. Example: [A, B, C] with the adapter on A removes A, picks
     * B and removes it, leaving [C] for the next stage.
     */
    private final List<ProtocolType> protocolsToTry = new ArrayList<>(4);

    /**
     * Motor starts selected, but its checkbox listener can still remove it from selectedEcus.
     */
    public ActivityTroubleCodes() {
        // always scan motor
        selectedEcus.add(EcuType.MOTOR);
    }

    /**
     * Runs on the main looper after each worker run finishes. The current protocol is removed so
     * it is not picked again, and the picked one is removed so the following stage moves further
     * down the list. Example: motor answered NO_RESPONSE and the list is now empty, so protocol is
     * null and the chain ends instead of switching.
     */
    private void onHandleFaultMemoryComplete() {
        // With no adapter the protocol cannot be read, so the chain simply stops here without
        // saving or reconnecting.
        if (getAdapter() == null) {
            return;
        }

        ProtocolType currentProtocol = getAdapter().getProtocol().getType();
        protocolsToTry.remove(currentProtocol);
        ProtocolType protocol = getNextProtocolToTry(protocolsToTry, currentProtocol);
        protocolsToTry.remove(protocol);
        if (!hasRemainingEcus() || protocol == null) {
            continueScanningOnResume = false;
            // done everything
            if (AppConfig.getInstance(this).getBoolean(AppConfig.ConfigKey.FAULTS_REPORT_AUTO_SAVE)) {
                // Auto-save runs only at the end of the whole chain, so the report holds results
                // from every protocol tried.
                saveFaultsToFile();
            }

            reconnectOriginalProtocol();
        } else {
            continueScanningOnResume = true;
            // continue with another protocol
            connectProtocol(protocol);
        }
    }

    /**
     * Compares the adapter's protocol with the one stored under PROTOCOL_TYPE_ID; only when they
     * differ is ActivityConnection opened in FAST_RECONNECT mode. A scan that never switched
     * protocol therefore leaves the connection alone.
     */
    private void reconnectOriginalProtocol() {
        if (getAdapter() == null) {
            log.info("Cannot reconnect original protocol. Adapter is null");
            return;
        }
        AppConfig config = AppConfig.getInstance(this);
        ProtocolType initialProtocol = getAdapter().getProtocol().getType();
        ProtocolType currentProtocol = ProtocolType.ofNullable(config.getString(AppConfig.ConfigKey.PROTOCOL_TYPE_ID));

        if (currentProtocol != initialProtocol) {
            log.info("Reconnecting car");
            goToActivity(ActivityConnection.class, Pair.of(ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.FAST_RECONNECT.name()));
        }
    }

    /**
     * Rescans only the units getRemainingEcus reports, with the remembered action and the default
     * listener, so the chain can step to yet another protocol.
     */
    private void continueScanning() {
        handleFaultMemory(getRemainingEcus(), faultMemoryAction, scanStageCompleteListener);
    }

    /**
     * Leaves this screen for ActivityConnection in CHANGE_PROTOCOL mode with the protocol's enum
     * name; the rescan continues in onResume when this activity comes back to the front.
     */
    private void connectProtocol(ProtocolType protocol) {
        log.info("Connecting protocol:" + protocol);
        goToActivity(ActivityConnection.class,
                Pair.of(ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.CHANGE_PROTOCOL.name()),
                Pair.of(ActivityConnection.PARAM_SELECTED_PROTOCOL, protocol.name())
        );
    }

    private boolean hasRemainingEcus() {
        return getRemainingEcus().size() > 0;
    }

    /**
     * A unit counts only if it is still selected and its last result in faultMemoryBuffer is
     * NO_RESPONSE or ERROR. Units never scanned, or whose job ended with another status, are left
     * out. Example: MOTOR with ERROR and selected is returned; the same unit unticked is not.
     */
    private Set<EcuType> getRemainingEcus() {
        Set<EcuType> remainingEcus = new HashSet<>();
        for (Entry<EcuType, FaultMemory> entry : faultMemoryBuffer.entrySet()) {
            if (selectedEcus.contains(entry.getKey()) &&
                    (entry.getValue().getJobStatus() == JobStatus.NO_RESPONSE
                            || entry.getValue().getJobStatus() == JobStatus.ERROR)) {
                remainingEcus.add(entry.getKey());
            }
        }
        return remainingEcus;
    }

    /**
     * Returns the first protocol in the list, or null when the list is empty.
     */
    private ProtocolType getNextProtocolToTry(List<ProtocolType> protocolsToTry, ProtocolType protocolUsed) {
        for (ProtocolType protocolToTry : protocolsToTry) {
            return protocolToTry;
        }

        return null;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context through LocaleHelper before any resource lookup, so strings
        // loaded in onCreate use the chosen locale.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);

        setContentView(R.layout.activity_trouble_codes);

        // Keeps the display awake, since a scan over many units can run for a long time.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.isFullVersion = AppContext.isFullVersion(this);
        this.msgNoFaults = getText(R.string.msg_no_faults_codes).toString();
        this.progressDialog = new ProgressDialog(this);

        this.setupDisplayThread();

        ((Button) findViewById(R.id.read_tc_btn)).setOnClickListener(v -> {
            handleFaultMemory(FaultMemoryAction.SCAN);
            // handleFaultMemory shows the dialog only after the connection check passes, so the
            // button is disabled during a run but stays enabled when the car is not connected.
            findViewById(R.id.read_tc_btn).setEnabled(!progressDialog.isShowing());
        });
        ((Button) findViewById(R.id.clear_tc_btn)).setOnClickListener(v -> handleFaultMemory(FaultMemoryAction.CLEAR));

        Button clearAllTcBtn = (Button) findViewById(R.id.clear_all_tc_btn);
        // Checked once at creation, so connecting later does not reveal the clear-all button until
        // the activity is recreated; otherwise its visibility is left as the layout defines it.
        if (appCtx().isCarConnected() && appCtx().getMotor().isFunctionalJobSupported()) {
            clearAllTcBtn.setVisibility(View.VISIBLE);
            clearAllTcBtn.setOnClickListener(v -> handleFaultMemory(FaultMemoryAction.CLEAR_ALL));
        }


        CheckBox cbSelectAll = findViewById(R.id.cb_select_all_modules);
        cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The loop starts at index 1, so the first row's checkbox keeps its state; every other
            // box follows the select-all state, and each change fires that box's own listener,
            // which updates selectedEcus.
            for (int i = 1; i < modulesCheckboxes.size(); i++) {
                CheckBox ch = modulesCheckboxes.get(i);
                // check always motor checkbox
                ch.setChecked(i == 0 || isChecked);
            }
        });

        this.increasedTimeout = AppConfig.getInstance(this).getBoolean(AppConfig.ConfigKey.INCREASED_FAULTS_SCAN_TIMEOUT);
        customizeProduct();
        checkInterface();
        // Builds the unit rows straight away, before any scan result exists.
        setupEmTable();
    }

    private void customizeProduct() {
        // INVISIBLE keeps the select-all box's space in the layout while hiding it.
        findViewById(R.id.cb_select_all_modules).setVisibility(Customizations.getFeatures().isFaultsScanAllModules() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A user-started action: SCAN drops earlier results so stale statuses vanish, while CLEAR and
     * CLEAR_ALL keep them and merge new results on top. The protocol list is refilled here so
     * every action can try each protocol again.
     */
    private void handleFaultMemory(FaultMemoryAction faultMemoryAction) {
        this.faultMemoryAction = faultMemoryAction;
        if (faultMemoryAction == FaultMemoryAction.SCAN) {
            this.faultMemoryBuffer.clear();
        }
        this.protocolsToTry.clear();
        this.protocolsToTry.addAll(getCarProtocols());
        handleFaultMemory(selectedEcus, this.faultMemoryAction, scanStageCompleteListener);
    }

    /**
     * Precondition: a connected car; otherwise it only toasts, and the listener is never called,
     * so no chain continues. Otherwise it locks the UI, starts the worker and polls it every
     * second until it completes.
     */
    private void handleFaultMemory(final Set<EcuType> ecuTypes, final FaultMemoryAction action, final OnCompleteListener onCompleteListener) {
        if (!appCtx().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
            return;
        }

        lockUi();

        // The worker is fully configured through its builder before start; it receives the same
        // closing flag instance that onResume and onDestroy update.
        final EMThread emThread = new EMThread()
                .selectedEcuTypes(ecuTypes)
                .clearEm(action)
                .currentEcu(motorEcu())
                .carEcus(getCarEcus())
                .adapter(getAdapter())
                .increasedTimeout(increasedTimeout)
                .setClosing(closing);
        emThread.start();

        // Created on the calling UI thread, so each poll runs on the main looper, where views may
        // be changed.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (emThread.isCompleted()) {
                    // putAll overwrites only the units in this run's result and keeps the others;
                    // this is how a rescan after a protocol switch replaces just the failed units'
                    // statuses.
                    faultMemoryBuffer.putAll(emThread.getResult());
                    ActivityTroubleCodes.this.unlockUi();
                    ActivityTroubleCodes.this.setupEmTable();

                    if (onCompleteListener != null) {
                        onCompleteListener.complete();
                    }
                } else {
                    // display current progress
                    ActivityTroubleCodes.this.progressDialog.setText(emThread.getNumberOfCompletedEcus() + " / "
                            + emThread.getNumberOfSelectedEcus());
                    // Reposts itself each second until the worker reports completion.
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Disables every action button so no second worker can be started while the dialog is up; the
     * text stays empty until the first poll.
     */
    private void lockUi() {
        findViewById(R.id.read_tc_btn).setEnabled(false);
        findViewById(R.id.clear_tc_btn).setEnabled(false);
        findViewById(R.id.clear_all_tc_btn).setEnabled(false);
        progressDialog.setText("");
        progressDialog.show();
    }

    private void unlockUi() {
        findViewById(R.id.read_tc_btn).setEnabled(true);
        findViewById(R.id.clear_tc_btn).setEnabled(true);
        findViewById(R.id.clear_all_tc_btn).setEnabled(true);
        // dismiss can throw IllegalArgumentException if the dialog's window is already gone, for
        // example after the activity was torn down; that case is logged and ignored.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                log.warn("Cannot dismiss dialog. Maybe it was already destroyed?");
            }
        }
    }

    private void setupDisplayThread() {
        final Handler mHandler = displayHandler;

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Reposts before doing its work, so the loop keeps running every 500 ms until
                // onDestroy removes all callbacks of displayHandler.
                mHandler.postDelayed(this, 500);

                if (infoText != null) {
                    ActivityTroubleCodes.this.setTitle(infoText);
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared here so a worker started while this screen is visible is not handed a flag still
        // set from an earlier onDestroy.
        closing.setValue(false);

        checkInterface();

        // Lowers the adapter's retry count while this screen is used; onDestroy restores the
        // standard count.
        setSingleRepeatCount();

        if (continueScanningOnResume) {
            continueScanning();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so a running worker holding this flag sees the activity going
        // away.
        closing.setValue(true);
        displayHandler.removeCallbacksAndMessages(null);

        resetRepeatCount();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancels a pending toast so it does not linger over the next screen.
        Toaster.cancel();
        super.onPause();
    }

    private void checkInterface() {
        if (!appCtx().isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    /**
     * May return null; every caller in this class checks the result before using it.
     */
    private CarAdapter getAdapter() {
        if (appCtx() == null) {
            return null;
        }
        return appCtx().getAdapter();
    }

    private AppContext appCtx() {
        return AppContext.getInstance();
    }

    private MotorEcu motorEcu() {
        return appCtx().getMotor();
    }

    /**
     * Built from the CAR_MODEL setting; callers treat a null result as an unknown model.
     */
    private CarModel getCarModel() {
        String carModelName = AppConfig.getInstance(this).getString(AppConfig.ConfigKey.CAR_MODEL);
        return CarModel.ofNullable(carModelName);
    }

    /**
     * With no known model, every EcuType is offered.
     */
    private EcuType[] getAllCarEcus() {
        CarModel carModel = getCarModel();
        if (carModel == null) {
            return EcuType.values();
        }
        return carModel.getEcus();
    }

    /**
     * Three cases: without the all-modules feature only the motor is listed; with fewer than two
     * saved active module names there is no filter and all the car's units are listed; otherwise
     * the car's units are kept in model order if their name is in the saved set. Example: a saved
     * set holding only MOTOR has size 1, so all units are shown.
     */
    private List<EcuType> getCarEcus() {
        if (!Customizations.getFeatures().isFaultsScanAllModules()) {
            return Arrays.asList(EcuType.MOTOR);
        }
        Set<String> activeModules = AppConfig.getInstance(this).getStringSet(AppConfig.ConfigKey.EM_ACTIVE_MODULES);
        EcuType[] allCarEcus = getAllCarEcus();
        if (activeModules == null || activeModules.size() < 2) {
            return Arrays.asList(allCarEcus);
        }

        List<EcuType> result = new ArrayList<>();
        for (EcuType ecuType : allCarEcus) {
            if (activeModules.contains(ecuType.name())) {
                result.add(ecuType);
            }
        }
        return result;
    }

    /**
     * Rebuilds the whole table each call: one row per car unit with checkbox, underlined
     * description and hidden warning icon, then one extra row per fault, or one status row, for
     * units present in faultMemoryBuffer. View ids come from fixed bases, 10000 for rows, 11000
     * plus the enum ordinal for checkboxes, 12000 and 13000 plus the index for text and icon.
     */
    private void setupEmTable() {
        modulesCheckboxes.clear();
        TableLayout tblEmTable = ((TableLayout) findViewById(R.id.tbl_items_list));
        tblEmTable.removeAllViews();

        int evenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        // Starts at -1 so its first increment gives 0; it counts result rows across all units to
        // keep their ids apart. Example: unit 0 with two faults gives rows 14000 and 14001, and
        // then unit 1 with no faults gives 14000+1+2 = 14003.
        int faultsTotal = -1;

        final List<EcuType> carEcus = getCarEcus();
        for (int i = 0; i < carEcus.size(); i++) {
            final EcuType ecuType = carEcus.get(i);
            TableRow tr = new TableRow(this);
            tr.setId(i + 10000);
            tr.setGravity(Gravity.CENTER_VERTICAL);
            tr.setBackgroundColor(evenColor);
            tblEmTable.addView(tr);

            CheckBox cb = new CheckBox(this);
            // The id carries the enum ordinal; the listener below subtracts 11000 to recover the
            // EcuType, so the base must match.
            cb.setId(11000 + ecuType.ordinal());
            // Selection survives rebuilds because it is read from selectedEcus; it is set before
            // the listener is attached, so building the table does not call toggleSelection.
            cb.setChecked(selectedEcus.contains(ecuType));
            cb.setText(ecuType.getShortName());
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int id = buttonView.getId();
                toggleSelection(EcuType.values()[id - 11000], isChecked);
            });
            cb.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            cb.setPadding(cb.getPaddingLeft(), cb.getPaddingTop(), 10, cb.getPaddingBottom());
            tr.addView(cb);

            TextView tv = new TextView(this);
            tv.setId(12000 + i);
            tv.setText(ecuType.getDescription());
            tv.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            tv.setPadding(10, tv.getPaddingTop(), 10, tv.getPaddingBottom());
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // A tap opens the unit's detailed fault view; a long press toasts the description,
            // which may be too long for the row.
            tv.setOnClickListener(view -> goToModuleFaultsView(ecuType));
            tv.setOnLongClickListener(view -> {
                Toaster.toast(this, ecuType.getDescription());
                return true;
            });
            
            ImageView iconFault = new ImageView(this);
            iconFault.setImageResource(faultImageId);
            iconFault.setId(13000 + i);
            iconFault.setVisibility(View.INVISIBLE);
            modulesCheckboxes.add(cb);
            
            LinearLayout ll = new LinearLayout(this);
            ll.addView(tv);
            ll.addView(iconFault);
            ll.setGravity(Gravity.BOTTOM);

            tr.addView(ll);

            // A unit not yet scanned in this session gets only its header row.
            if (!faultMemoryBuffer.containsKey(ecuType)) {
                continue;
            }

            FaultMemory faultMemory = faultMemoryBuffer.get(ecuType);
            if (faultMemory == null || !faultMemory.hasFaults()) {
                // no faults
                faultsTotal++;
                tr = new TableRow(this);
                tr.setId(14000 + i + faultsTotal);
                tblEmTable.addView(tr);

                String msg = msgNoFaults;
                // A successful job colours the checkbox with the no-faults colour and shows the
                // no-faults message; any other status shows "status: result" instead.
                if (faultMemory.isSuccess()) {
                    cb.setBackgroundColor(AppResources.getThemeColor(this, R.attr.colorFaultsNotPresent));
                } else {
                    // add info about result
                    msg = faultMemory.getJobStatus().getLocalizedValue() + ": " + faultMemory.getResult();
                }
                tv = new TextView(this);
                tv.setId(17000 + i + faultsTotal);
                tv.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                tv.setText(msg);
                tr.addView(tv);
                TableRow.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // The message spans four columns so it is not squeezed into the checkbox column.
                params.span = 4;
                tv.setLayoutParams(params);
            } else {
                // add faults
                iconFault.setVisibility(View.VISIBLE); // show fault icon
                // Both the icon and the checkbox colour mark the unit as having faults.
                cb.setBackgroundColor(AppResources.getThemeColor(this, R.attr.colorFaultsPresent));

                for (FaultCode faultCode : faultMemory.getFaults()) {
                    faultsTotal++;

                    tr = new TableRow(this);
                    tr.setId(14000 + i + faultsTotal);
                    tblEmTable.addView(tr);

                    TextView tvCode = new TextView(this);
                    tvCode.setId(16000 + i + faultsTotal);
                    tvCode.setText(faultCode.getCode());
                    tvCode.setTypeface(null, Typeface.BOLD);
                    tvCode.setSingleLine();
                    tvCode.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                    tvCode.setPadding(5, tvCode.getPaddingTop(), tvCode.getPaddingRight(), tvCode.getPaddingBottom());

                    // Left empty when no description is available, so the row then shows only the
                    // code.
                    String faultDesc = "";
                    if (faultCode.isDescriptionAvailable()) {
                        faultDesc = faultCode.getDescription();
                    }

                    TextView tvDesc = new TextView(this);
                    tvDesc.setId(17000 + i + faultsTotal);
                    tvDesc.setText(faultDesc);
                    tvDesc.setTypeface(null, Typeface.ITALIC);
                    tvDesc.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                    tvDesc.setPadding(5, tvDesc.getPaddingTop(), tvDesc.getPaddingRight(), tvDesc.getPaddingBottom());
                    tvCode.setOnClickListener(view -> goToModuleFaultsView(ecuType));
                    tvCode.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    LinearLayout faultLayout = new LinearLayout(this);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.span = 4;
                    faultLayout.setLayoutParams(params);
                    faultLayout.addView(tvCode);
                    faultLayout.addView(tvDesc);

                    tr.addView(faultLayout);
                }
            }
        }
    }

    /**
     * Backing store for the checkboxes; the set ignores duplicate adds and absent removes.
     */
    private void toggleSelection(EcuType ecu, boolean doSelect) {
        if (doSelect) {
            selectedEcus.add(ecu);
        } else {
            selectedEcus.remove(ecu);
        }
    }

    private void resetRepeatCount() {
        if (getAdapter() != null) {
            getAdapter().setMaxRepeatCount(Const.ADAPTER_REPEAT_COUNT_STANDARD);
        }
    }

    private void setSingleRepeatCount() {
        log.info("Decreasing repeat count");
        if (getAdapter() != null) {
            getAdapter().setMaxRepeatCount(Const.ADAPTER_REPEAT_COUNT_SINGLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fault_codes, menu);
        return true;
    }

    /**
     * Writes the report into the APP_HOME_DIR folder under the file name from resources. A false
     * result from writeFaults has already shown its own toast, so it returns without the success
     * message; any other exception is logged and toasted.
     */
    private void saveFaultsToFile() {
        String filename;
        try {
            filename = getText(R.string.log_file_fault_codes).toString();

            AppConfig appConfig = AppConfig.getInstance(this);
            CarDataFileWriter fileWriter = CarDataFileWriter.builder()
                    .setDir(appConfig.getString(AppConfig.ConfigKey.APP_HOME_DIR))
                    .setFilename(filename)
                    .setCarProfile(appConfig.getCurrentCarProfile())
                    .setEcuName(motorEcu() == null ? "" : motorEcu().getName())
                    .setAppVersion("bimmer-tool 3.9.1-L")
                    .build();

            if (!writeFaults(fileWriter)) {
                return;
            }

            Toaster.toast(this, getText(R.string.msg_file_created).toString() + " " + fileWriter.getFilePath());
        } catch (Exception e) {
            log.error("Cannot save faults report file");
            Toaster.toast(this, getText(R.string.msg_cannot_create_file).toString());
        }
    }

    /**
     * Writes the same report through an in-memory writer and places its text on the system
     * clipboard as plain text labelled "Fault codes".
     */
    private void copyToClipboard() {
        AppConfig appConfig = AppConfig.getInstance(this);
        CarDataStringWriter stringWriter = CarDataStringWriter.builder()
                .setCarProfile(appConfig.getCurrentCarProfile())
                .setEcuName(motorEcu() == null ? "" : motorEcu().getName())
                .setAppVersion("bimmer-tool 3.9.1-L")
                .build();
        writeFaults(stringWriter);

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Fault codes", stringWriter.getText());
        clipboardManager.setPrimaryClip(clipData);
        Toaster.toast(this, getText(R.string.msg_copied_to_clipboard).toString());
    }

    /**
     * Walks faultMemoryBuffer in insertion order, i.e. the order results were merged. Per unit: a
     * header "SHORT (!)  [description]" with "(!)" only when faults exist, then one indented
     * "code<TAB>description" line per fault or a single status line, then a dashed separator.
     * close always runs in finally, even when open fails; a close failure is only logged and still
     * returns true.
     */
    private boolean writeFaults(CarDataWriter writer) {
        try {
            writer.open();
            for (Entry<EcuType, FaultMemory> emRow : faultMemoryBuffer.entrySet()) {
                EcuType ecuType = emRow.getKey();
                FaultMemory faults = emRow.getValue();

                // write name of module
                writer.writeLine(ecuType.getShortName(), (faults.hasFaults() ? " (!)" : ""), "  [", ecuType.getDescription(), "]");

                // write fault codes or info if no faults
                if (faults.hasFaults()) {
                    for (FaultCode faultCode : emRow.getValue().getFaults()) {
                        writer.writeLine("  ", faultCode.getCode(), "\t", faultCode.getDescription());
                    }
                } else {
                    writer.writeLine("  ", faults.isSuccess() ? msgNoFaults : faults.getJobStatus().getLocalizedValue());
                }
                writer.writeLine("------------------------------------------------------------");
            }
        } catch (LoggerException e) {
            // A LoggerException from open or any write stops the report, toasts and returns false.
            Toaster.toast(this, R.string.msg_cannot_create_file);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_back) {
            Intent nextScreen = new Intent(getBaseContext(), ActivityDashboard.class);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(nextScreen);
            return true;
        }

        if (id == R.id.menu_item_save) {
            saveFaultsToFile();
            return true;
        }

        if (id == R.id.menu_item_copy) {
            copyToClipboard();
            return true;
        }

        if (id == R.id.menu_item_active_modules) {
            if (!appCtx().isCarConnected()) {
                Toaster.toast(this, R.string.msg_connect_car);
                return true;
            }

            // The positive button narrows the table to responding units; the negative button
            // clears that filter.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.lbl_available_modules_selection))
                    .setMessage(getText(R.string.msg_avilable_modules_selection))
                    .setPositiveButton(R.string.btn_hide_inactive_modules, (dialog, which) -> hideInactiveModules())
                    .setNegativeButton(R.string.btn_show_all_modules, (dialog, which) -> showAllModules())
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAllModules() {
        AppConfig config = AppConfig.getInstance(this);
        // An empty set falls under the fewer-than-two rule in getCarEcus, so every unit of the car
        // is listed again.
        config.setValue(AppConfig.ConfigKey.EM_ACTIVE_MODULES, Collections.emptySet());
        config.saveConfig();
        setupEmTable();
    }

    /**
     * Scans every unit of the car model, not only the ones currently listed or ticked, with its
     * own listener instead of the protocol-switching one. Units whose job succeeded are saved as
     * active; if fewer than two succeed, getCarEcus ignores the saved set and still lists all.
     */
    private void hideInactiveModules() {
        OnCompleteListener hideInactiveModulesListener = () -> {
            Set<String> activeModules = new HashSet<>();
            for (EcuType ecu : faultMemoryBuffer.keySet()) {
                FaultMemory memory = faultMemoryBuffer.get(ecu);
                if (memory == null) {
                    continue;
                }
                if (memory.isSuccess()) {
                    activeModules.add(ecu.name());
                }
            }

            AppConfig config = AppConfig.getInstance(this);
            config.setValue(AppConfig.ConfigKey.EM_ACTIVE_MODULES, activeModules);
            config.saveConfig();
            setupEmTable();
        };
        handleFaultMemory(new HashSet<>(Arrays.asList(getAllCarEcus())), FaultMemoryAction.SCAN, hideInactiveModulesListener);
    }

    private void goToModuleFaultsView(EcuType ecuType) {
        // The chosen unit is handed over through AppContext before the module view starts, so that
        // view can find which unit to show.
        if (appCtx().isCarConnected()) {
            appCtx().setSelectedModule(ecuType);
            goToActivity(ActivityModuleFaults.class);
        } else {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    /**
     * @param activity activity to start
     * @param options - optional params
     */
    @SafeVarargs
    private final void goToActivity(Class<?> activity, Pair<String, String>... options) {
        Intent nextScreen = new Intent(getBaseContext(), activity);
        for (Pair<String, String> opt : options) {
            // Options with a blank key are skipped, so they add no extra to the intent.
            if (StringUtils.isNotBlank(opt.getKey())) {
                nextScreen.putExtra(opt.getKey(), opt.getValue());
            }
        }
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Handler handler = new Handler();
        // The start is posted 100 ms later on the main looper rather than called directly.
        handler.postDelayed(() -> startActivity(nextScreen), 100);
    }

    /**
     * Keeps the protocols the car model lists that the adapter supports and whose ordinal is not
     * below the current one, so the current protocol is included and onHandleFaultMemoryComplete
     * removes it. Returns an empty list, meaning no protocol switching, when the model or adapter
     * is unknown.
     */
    private List<ProtocolType> getCarProtocols() {
        List<ProtocolType> result = new ArrayList<>(ProtocolType.values().length);
        CarModel carModel = getCarModel();
        if (carModel == null || getAdapter() == null) {
            return result;
        }

        ProtocolType currentProtocol = getAdapter().getProtocol().getType();
        AdapterType adapterType = getAdapter().getAdapterType();
        for (ProtocolType protocol : carModel.getProtocols()) {
            if (adapterType.isProtocolSupported(protocol) && protocol.ordinal() >= currentProtocol.ordinal()) {
                result.add(protocol);
            }
        }
        // When DS2 is in the list, KWP2000S is appended, even when it would fail the adapter or
        // ordinal checks above.
        if (result.contains(ProtocolType.DS2) && !result.contains(ProtocolType.KWP2000S)) {
            result.add(ProtocolType.KWP2000S);
        }

        return result;
    }

    /**
     * Listener that is called when scanning faults is completed.
     */
    private interface OnCompleteListener {

        /**
         * Called on the main looper once a worker run has finished and its results are merged and
         * shown.
         */
        void complete();
    }
}

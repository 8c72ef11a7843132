/*
 * Drives an adapter connect or disconnect from a progress screen. On resume it reads the requested
 * mode from the launching intent and the adapter, protocol and car settings from AppConfig into
 * static fields. It then either starts one ConnectTask with explicit settings, or queues candidate
 * protocol configurations and starts a task for the first one that yields a port config. Each
 * outcome returns through postConnectTaskExecute, which tries the next candidate after a
 * connection failure and otherwise routes to settings, car selection, the return view, the
 * dashboard or an app quit. Navigation is delayed so the latest status stays readable.
 */
package pl.pw.btool.config;

import static pl.pw.btool.config.AppConfig.ConfigKey.ADAPTER_TYPE_ID;
import static pl.pw.btool.config.AppConfig.ConfigKey.BT_ADAPTER_MAC;
import static pl.pw.btool.config.AppConfig.ConfigKey.BT_ADAPTER_NAME;
import static pl.pw.btool.config.AppConfig.ConfigKey.CAR_ENGINE;
import static pl.pw.btool.config.AppConfig.ConfigKey.CAR_MODEL;
import static pl.pw.btool.config.AppConfig.ConfigKey.CAR_YEAR;
import static pl.pw.btool.config.AppConfig.ConfigKey.CONNECTION_TYPE_ID;
import static pl.pw.btool.config.AppConfig.ConfigKey.DISABLE_BT_ON_QUIT;
import static pl.pw.btool.config.AppConfig.ConfigKey.PROTOCOL_TYPE_ID;
import static pl.pw.btool.config.AppConfig.ConfigKey.WIFI_ADAPTER_IP;
import static pl.pw.btool.config.AppConfig.ConfigKey.WIFI_ADAPTER_PORT;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.ActivityAppActivationMain;
import pl.pw.btool.ActivityCar;
import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.AppContext;
import pl.pw.btool.LicenceChecker;
import pl.pw.btool.R;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.notifications.NotificationChannelId;
import pl.pw.btool.notifications.NotificationPublisher;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.btool.utils.AppVersion;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.AdapterProperties.ElmDcanMode;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol.PortConfig;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.ecu.EcuType;

public class ActivityConnection extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger(ActivityConnection.class.getSimpleName());

    /**
     * Shortest time, in milliseconds, that a status stays on screen before the activity moves on;
     * the status display loop ticks at half of it, every 100 ms.
     */
    private static final long STATUS_DISP_TIME = 200;

    /**
     * Static connection settings shared by every instance of this activity; readConnectionSettings
     * overwrites them on each resume, and it sets portConfig only when connection, adapter and
     * protocol type are all known.
     */
    private static ConnectionType connType = ConnectionType.USB;
    private static AdapterType adapterType = AdapterType.OBD_KDCAN;
    private static ProtocolType protocolType = ProtocolType.DCAN;
    private static PortConfig portConfig;
    private static AdapterProperties adapterProps;
    private static CarModel carModel;
    private static int modelYear;


    /**
     * Defaults until readConnectionSettings replaces them with the stored WiFi address and port;
     * tryNextProtocol compares these with the config defaults to decide whose address a NET
     * candidate uses.
     */
    private String netAdapterIp = "192.168.0.10";
    private int netAdapterPort = 35000;


    /**
     * Intent extra keys: CONNECT_MODE selects what onResume and postConnect do, CAR_PROFILE names
     * the saved profile, RETURN_TO_VIEW is a class name opened after a car connects,
     * SELECTED_PROTOCOL overrides the stored protocol, and CONNECTION_STATUS is passed to the
     * settings screen on failure.
     */
    public static String PARAM_CONNECT_MODE = "CONNECT_MODE";
    public static String PARAM_CAR_PROFILE = "CAR_PROFILE";
    public static String PARAM_RETURN_TO_VIEW = "RETURN_TO_VIEW";
    public static String PARAM_SELECTED_PROTOCOL = "SELECTED_PROTOCOL";
    public static String PARAM_ALTERNATIVE_PROTOCOL = "ALTERNATIVE_PROTOCOL";
    public static String PARAM_CONNECTION_STATUS = "CONNECTION_STATUS";

    // adapter profiles used by the protocol candidates
    static AdapterProperties DCAN_MODE_AUTO = new AdapterProperties.Builder()
            .elmDcanMode(ElmDcanMode.AUTODETECT).build();
    static AdapterProperties DCAN_MODE1 = new AdapterProperties.Builder()
            .elmDcanMode(ElmDcanMode.MODE1).build();
    static AdapterProperties DCAN_MODE2 = new AdapterProperties.Builder()
            .elmDcanMode(ElmDcanMode.MODE2).build();
    /**
     * Same MODE1 profile as DCAN_MODE1 but with an adapter timeout of 200, offered as a second
     * KWP2000S attempt on BT and BLE.
     */
    static AdapterProperties KWP_200MS;

    static {
        AdapterProperties.Builder propsBuilder = new AdapterProperties.Builder()
                .elmDcanMode(ElmDcanMode.MODE1)
                .adapterTimeout(200);
        KWP_200MS = propsBuilder.build();
    }

    /**
     * Fixed candidate table read in order; setupProtocolsToTry filters it by connection type,
     * adapter, protocol, model year and DCAN mode, so list order decides which candidate is tried
     * first within each pass.
     */
    private static final List<ProtocolConfig> ALL_PROTOCOLS_TO_TRY = new ArrayList<>();

    static {
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, AdapterType.OBD_KDCAN, ProtocolType.DCAN, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, AdapterType.OBD_KDCAN, ProtocolType.KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, AdapterType.OBD_KDCAN, ProtocolType.DS2_KWP, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.USB, AdapterType.OBD_KDCAN, ProtocolType.DS2, DCAN_MODE1, "192.168.0.10", 35000));

        // BT starts with MODE2 DCAN; with a model year of 2007 or later and a MODE1 adapter
        // profile, only the MODE1 entries here pass isProtocolApplicable.
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, AdapterType.ELM327, ProtocolType.DCAN, DCAN_MODE2, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, AdapterType.ELM327, ProtocolType.DCAN, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, AdapterType.ELM327, ProtocolType.KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BT, AdapterType.ELM327, ProtocolType.KWP2000S, KWP_200MS, "192.168.0.10", 35000));

        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BLE, AdapterType.ELM327, ProtocolType.DCAN, DCAN_MODE2, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BLE, AdapterType.ELM327, ProtocolType.KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.BLE, AdapterType.ELM327, ProtocolType.KWP2000S, KWP_200MS, "192.168.0.10", 35000));

        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, AdapterType.ELM327, ProtocolType.DCAN, DCAN_MODE1, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, AdapterType.ELM327, ProtocolType.DCAN, DCAN_MODE2, "192.168.0.10", 35000));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, AdapterType.ELM327, ProtocolType.KWP2000S, DCAN_MODE1, "192.168.0.10", 35000));
        // This entry carries its own address and port. tryNextProtocol connects with the
        // candidate's address unless the settings hold another WiFi address than the default.
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, AdapterType.OBD_KDCAN, ProtocolType.DCAN, DCAN_MODE1, "192.168.4.1", 23));
        ALL_PROTOCOLS_TO_TRY.add(new ProtocolConfig(ConnectionType.NET, AdapterType.ENET, ProtocolType.DCAN, DCAN_MODE1, "192.168.0.10", 35000));
    }

    /**
     * The three status lines, filled top to bottom from statusJournal; their count caps how many
     * messages are kept.
     */
    private TextView[] statusTvs;
    /**
     * When status was last drawn or connecting began; the slow navigation and finish methods
     * measure their delay from it.
     */
    private long statusTime;

    /**
     * Replaced for each candidate tried, so a cancel reaches only the latest task.
     */
    private ConnectTask connectTask;

    /**
     * Both handlers run loops that repost themselves; onDestroy removes their callbacks to stop
     * them.
     */
    private final Handler statusHandler = new Handler();
    private final Handler progressHandler = new Handler();

    public enum ConnectMode {
        CONNECT_CAR,
        DISCONNECT,
        RECONNECT_CAR,
        FULL_RECONNECT,
        FAST_RECONNECT,
        CONNECT_ECU,
        SWITCH_ECU,
        CHANGE_PROTOCOL,
        QUIT;

        /**
         * Matches by exact enum name; returns null for null or any unknown string, which onResume
         * reports as an error.
         */
        public static ConnectMode ofNullable(String name) {
            for (ConnectMode mode : values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
            return null;
        }

    }

    /**
     * Set by quitApp so onDestroy ends the process after the task is removed.
     */
    private boolean quitApp;

    /**
     * Stops tryNextProtocol from starting further candidates once the cancel button is pressed.
     */
    private boolean userCancelled;

    /**
     * showProgress is switched through showProgress(boolean); showStatus marks the journal as
     * changed until displayStatus draws it.
     */
    private boolean showProgress;
    private boolean showStatus;

    /**
     * Pending status messages, oldest first and without duplicates; displayStatus trims it to the
     * number of status lines.
     */
    private final List<String> statusJournal = new LinkedList<>();

    /**
     * Queue of candidates still to try; entries leave from the front as they are started.
     */
    private List<ProtocolConfig> remainingProtocols = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close the activity while connecting; orientation is
        // locked and the screen kept on for the same span.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_connection);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        log.info("AppVersion " + getPackageName() + " " +  AppVersion.get(this));
        remainingProtocols = new ArrayList<>();
        // Must be set before setupUI starts the display loop, which writes into these views.
        statusTvs = new TextView[] {findViewById(R.id.tv_conn_status_line_1), findViewById(R.id.tv_conn_status_line_2), findViewById(R.id.tv_conn_status_line_3)};
        setupUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.tv_conn_info)).setText("");
        AppConfig config = AppConfig.getInstance(this);
        AppContext context = AppContext.getInstance();

        // A missing or unknown mode cannot be routed, so the activity only reports it and closes;
        // a valid SELECTED_PROTOCOL overrides the stored protocol.
        ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
        ProtocolType selectedProtocol = ProtocolType.ofNullable(getIntent().getStringExtra(PARAM_SELECTED_PROTOCOL));
        if (connectMode == null) {
            publishStatus("Error. Connection mode not specified.");
            finishSlowly();
        } else {
            log.info("Connecting car: " + config.getString(CAR_MODEL) + " / " + config.getInt(CAR_YEAR) + " / " + config.getString(CAR_ENGINE));
            // Where a licence is required and not valid, every mode except QUIT and DISCONNECT
            // goes to activation instead of connecting.
            if (Customizations.getFeatures().isLicenceRequired()
                    && !LicenceChecker.isValid(this)
                    && (ConnectMode.QUIT != connectMode && ConnectMode.DISCONNECT != connectMode)) {
                goToActivity(ActivityAppActivationMain.class);
            } else {
                readConnectionSettings(config, selectedProtocol);
                // readConnectionSettings has already sent the user to the settings screen in this
                // case.
                if (connType == null || adapterType == null || protocolType == null) {
                    return;
                }
                // The queue is built in both branches, so a failed explicit connection can still
                // fall back to the candidates through postConnectTaskExecute.
                setupProtocolsToTry(connectMode, context.getSelectedModule());
                enableBtIfNeeded(connectMode, config);
                // adapter and protocol explicitly selected: connect directly, otherwise try the candidates
                if (adapterType != AdapterType.AUTODETECT && protocolType != ProtocolType.AUTODETECT) {
                    connectTask = new ConnectTask(this, connType, adapterType, protocolType, portConfig, adapterProps, netAdapterIp, netAdapterPort);
                    // Connecting an ECU while the car or a module is already connected is run as a
                    // switch instead.
                    if ((context.isCarConnected() || context.isModuleConnected()) && connectMode == ConnectMode.CONNECT_ECU) {
                        connectMode = ConnectMode.SWITCH_ECU;
                    }
                    connectTask.execute(connectMode);
                } else {
                    tryNextProtocol();
                }
                // Starts the minimum display time for status messages from the moment connecting
                // begins.
                statusTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Appends candidates to remainingProtocols. For CONNECT_ECU on a module whose ECU class
     * directly lists DS2ProtocolSupport among its interfaces, the queue gets only a USB OBD_KDCAN
     * DS2 entry with autodetected DCAN mode. Otherwise an explicit adapter and protocol choice is
     * queued first, followed by filtered passes over ALL_PROTOCOLS_TO_TRY; the contains check,
     * based on ProtocolConfig equality, keeps each candidate once.
     */
    private void setupProtocolsToTry(ConnectMode connectMode, EcuType selectedModule) {
        if (connectMode == ConnectMode.CONNECT_ECU
                && selectedModule != null
                && Arrays.asList(selectedModule.getEcuClass().getInterfaces()).contains(DS2ProtocolSupport.class)) {
            remainingProtocols.add(new ProtocolConfig(ConnectionType.USB, AdapterType.OBD_KDCAN, ProtocolType.DS2, DCAN_MODE_AUTO, "192.168.0.10", 35000));
        } else {
            if (adapterType != AdapterType.AUTODETECT && protocolType != ProtocolType.AUTODETECT) {
                remainingProtocols.add(new ProtocolConfig(connType, adapterType, protocolType, adapterProps, netAdapterIp, netAdapterPort));
                remainingProtocols.add(new ProtocolConfig(connType, adapterType, protocolType, adapterProps, netAdapterIp, netAdapterPort));
            }
            // first try protocols matching the selected adapter and protocol, then any for the connection type,
            // then for late E83 cars the protocols of older model years
            ALL_PROTOCOLS_TO_TRY.forEach(protocolToTry -> {
                if (isProtocolApplicable(protocolToTry, connType, adapterType, protocolType, adapterProps, modelYear)) {
                    if (!remainingProtocols.contains(protocolToTry)) remainingProtocols.add(protocolToTry);
                }
            });
            ALL_PROTOCOLS_TO_TRY.forEach(protocolToTry -> {
                // AUTODETECT for adapter, protocol and DCAN mode widens the filter to every
                // candidate of the connection type that fits the model year.
                if (isProtocolApplicable(protocolToTry, connType, AdapterType.AUTODETECT, ProtocolType.AUTODETECT, DCAN_MODE_AUTO, modelYear)) {
                    if (!remainingProtocols.contains(protocolToTry)) remainingProtocols.add(protocolToTry);
                }
            });
            // Example: an E83 of 2009 first gets the candidates valid for 2009, then those valid
            // for 2007 that are not already queued.
            if (carModel == CarModel.E83 && modelYear > 2007) {
                ALL_PROTOCOLS_TO_TRY.forEach(protocolToTry -> {
                    if (isProtocolApplicable(protocolToTry, connType, AdapterType.AUTODETECT, ProtocolType.AUTODETECT, DCAN_MODE_AUTO, 2007)) {
                        if (!remainingProtocols.contains(protocolToTry)) remainingProtocols.add(protocolToTry);
                    }
                });
            }
        }
        log.info("Protocols to try: " + remainingProtocols.size());
    }


    /**
     * Reports a ConnectTask status to the connection monitor, then routes it. Bluetooth and ECU
     * errors end at the settings screen, except in CONNECT_ECU mode. Plain connection failures try
     * the next candidate first; when none remain, the reconnect and ECU modes finish quietly,
     * while the other modes open settings with CONNECTION_FAILURE. Every other status goes to
     * postConnect.
     */
    public void postConnectTaskExecute(ConnectTask.ConnectStatus status) {
        AppContext appContext = AppContext.getInstance();
        appContext.getConnectionMonitor().postConnect(status);
        ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));

        switch(status) {
            case CAR_NOT_SELECTED:
                goToActivitySlowly(ActivityCar.class, true);
                break;
            case BT_REQUEST_ENABLE:
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the system to turn Bluetooth on, with request code 1.
                startActivityForResult(intent, 1);
                break;
            case BT_NO_DEVICE:
            case BT_SOCKET_CONNECTION_FAILURE:
            case CONNECTION_FAILURE_ECU_ERROR:
                if (ConnectMode.CONNECT_ECU == connectMode) {
                    postConnect();
                } else {
                    goToActivitySlowly(ActivityConnectionSettings.class, true, Pair.create(PARAM_CONNECTION_STATUS, status.name()));
                }
                break;
            case CONNECTION_FAILURE:
            case CONNECTION_FAILURE_ECU_DETECTION_ERROR:
                if (hasMoreProtocolsToTry()) {
                    tryNextProtocol();
                } else if (ConnectMode.FAST_RECONNECT == connectMode || ConnectMode.CONNECT_ECU == connectMode || ConnectMode.FULL_RECONNECT == connectMode) {
                    postConnect();
                } else {
                    // The settings screen gets CONNECTION_FAILURE even when the last status was an
                    // ECU detection error.
                    goToActivitySlowly(ActivityConnectionSettings.class, true, Pair.create(PARAM_CONNECTION_STATUS, ConnectTask.ConnectStatus.CONNECTION_FAILURE.name()));
                }
                break;
            case BT_NO_PERM:
                Toaster.toast(this, getText(R.string.msg_bo_bluetooth_permission));
                finishSlowly();
                break;
            default:
                postConnect();
        }
    }

    /**
     * Ends according to the connect mode. A connected car is announced with a notification, its
     * profile is saved and the return view is opened. DISCONNECT clears the notification and opens
     * the dashboard. QUIT also turns Bluetooth off if this app turned it on, then quits. Other
     * modes just close after the status delay.
     */
    public void postConnect(){
        ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
        switch(connectMode) {
            case CONNECT_CAR:
            case RECONNECT_CAR:
                notifyCarConnected();
                saveConnectedCarProfile();
                returnToView();
                break;
            case DISCONNECT:
                cancelConnectionNotification();
                goToActivitySlowly(ActivityDashboard.class);
                break;
            case QUIT:
                cancelConnectionNotification();
                cleanupBT();
                quitSlowly();
                break;
            default:
                finishSlowly();
        }
    }

    private void notifyCarConnected(){
        new NotificationPublisher(this).sendNotification(NotificationChannelId.APPLICATION, getText(R.string.msg_conn_connected));
    }

    private void cancelConnectionNotification(){
        new NotificationPublisher(this).cancelNotification(NotificationChannelId.APPLICATION);
    }

    /**
     * Opens the activity whose fully qualified class name came in RETURN_TO_VIEW, and goToActivity
     * finishes this one; if the class cannot be loaded or started, the error is only logged and
     * this activity stays open. Without a name it just finishes.
     */
    private void returnToView() {
        String returnToViewName = getIntent().getStringExtra(PARAM_RETURN_TO_VIEW);
        if (StringUtils.isNotBlank(returnToViewName)) {
            try {
                Class<?> classToReturn = Class.forName(returnToViewName);
                goToActivity(classToReturn);
            } catch (Exception e) {
                log.error("Cannot return to selected view", e);
            }
        } else {
            finish();
        }
    }

    /**
     * Loads every setting the connection needs into the static fields. When connection, adapter or
     * protocol type is unknown, it opens the settings screen and onResume stops. Otherwise it
     * resolves the port config; if that fails, portConfig becomes null and the failure appears as
     * a status line.
     */
    private void readConnectionSettings(AppConfig config, ProtocolType selectedProtocol) {
        if (selectedProtocol != null) {
            protocolType = selectedProtocol;
        } else {
            protocolType = ProtocolType.ofNullable(config.getString(PROTOCOL_TYPE_ID));
        }
        connType = ConnectionType.ofNullable(config.getString(CONNECTION_TYPE_ID));
        adapterType = AdapterType.ofNullable(config.getString(ADAPTER_TYPE_ID));
        netAdapterIp = config.getString(WIFI_ADAPTER_IP);
        netAdapterPort = config.getInt(WIFI_ADAPTER_PORT);
        adapterProps = config.getAdapterProps();
        modelYear = config.getInt(CAR_YEAR);
        carModel = CarModel.ofNullable(config.getString(CAR_MODEL));
        log.info("Connection settings: connType: " + connType
                + ", adapter: " + adapterType
                + ", protocol: " + protocolType
                + ", btName: " + config.getString(BT_ADAPTER_NAME)
                + ", btAddr: " + config.getString(BT_ADAPTER_MAC)
                + ", netIp: " + netAdapterIp
                + ", netPort: " + netAdapterPort
        );
        log.info("adapterProps: " + adapterProps);

        if (connType == null || adapterType == null || protocolType == null) {
            goToActivitySlowly(ActivityConnectionSettings.class);
        } else {
            try {
                portConfig = readPortConfig(adapterType, protocolType);
            } catch (Exception e) {
                portConfig = null;
                toast(this, R.string.msg_cannot_open_adapter_file);
            }
        }
    }

    /**
     * Logs any failure from CarAdapterFactory and wraps it in IllegalStateException, so callers
     * catch one exception type; tryNextProtocol uses it to skip a candidate.
     */
    private PortConfig readPortConfig(AdapterType adapterType, ProtocolType protocolType) {
        PortConfig portConfig;
        try {
            portConfig = CarAdapterFactory.getPortConfig(adapterType, protocolType);
        } catch (Exception e) {
            log.error("Cannot get port config for: " + adapterType + " and: " + protocolType, e);
            throw new IllegalStateException("Cannot get port config for: " + adapterType + " and: " + protocolType);
        }
        return portConfig;
    }

    /**
     * Registers the back handler, wires the cancel button and starts the status and progress
     * loops.
     */
    private void setupUI(){
        getOnBackPressedDispatcher().addCallback(this, backBtnCallback);
        Button cancelBtn = findViewById(R.id.btn_cancel);
        // Cancelling is one-shot: the button disables itself after setting the flag.
        cancelBtn.setOnClickListener((v)->{
            userCancelled();
            v.setEnabled(false);
        });
        ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
        // Cancel is offered only when connecting a car.
        if (connectMode == ConnectMode.CONNECT_CAR) {
            cancelBtn.setVisibility(View.VISIBLE);
        }
        // Reschedules itself before drawing, so the loop keeps running until onDestroy removes it.
        statusHandler.postDelayed(new Runnable() {
            public void run() {
                statusHandler.postDelayed(this, STATUS_DISP_TIME / 2);
                displayStatus();
            }
        }, STATUS_DISP_TIME / 2);
        setupProgressBar();
    }

    /**
     * Sets the flag checked by the candidate loop and tells the current task, if any, to cancel.
     */
    private void userCancelled() {
        userCancelled = true;
        if (connectTask != null) {
            connectTask.setCancelled(true);
        }
    }

    /**
     * Draws only after publishStatus flags a change. Example: with five queued messages, the first
     * two are dropped and the newest three fill the lines top to bottom; a line stays hidden until
     * it first gets text.
     */
    private void displayStatus(){
        if (showStatus && statusTvs != null && !statusJournal.isEmpty()) {
            while (statusJournal.size() > statusTvs.length) {
                statusJournal.remove(0);
            }
            for (int i = 0; i < statusJournal.size(); i++) {
                if (statusTvs[i].getVisibility() != View.VISIBLE) {
                    statusTvs[i].setVisibility(View.VISIBLE);
                }
                statusTvs[i].setText(statusJournal.get(i));
            }
            // Clearing the flag stops redraws until the next message, and the draw time restarts
            // the minimum display time.
            showStatus = false;
            statusTime = System.currentTimeMillis();
        }
    }

    private void setupProgressBar() {
        TextView tvProgress = findViewById(R.id.tv_conn_progress);
        tvProgress.setText("");
        // Every 500 ms while showProgress is on, adds one block character to the progress text, so
        // the line grows with the time spent.
        progressHandler.postDelayed(new Runnable() {
            public void run() {
                progressHandler.postDelayed(this, 500);
                if (showProgress) {
                    tvProgress.setText(tvProgress.getText() + "\u25A0");
                }
            }
        }, 500);
    }

    /**
     * A message is added only once; republishing an existing one keeps its position but still
     * triggers a redraw.
     */
    public void publishStatus(String message){
        if (!statusJournal.contains(message)) {
            statusJournal.add(message);
        }
        showStatus = true;
    }

    public void publishStatus(int resIdMsg, String[] params){
        // The cast spreads the array as format arguments for the resource string.
        String msg = getString(resIdMsg, (Object[]) params);
        publishStatus(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both loops repost themselves, so without these removals they would keep running against
        // this activity.
        statusHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        // Set only by quitApp, which removed the task before the process is ended here.
        if (quitApp) {
            System.exit(0);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Starts classToGo and finishes this activity.
     */
    public void goToActivity(Class classToGo){
        startActivity(new Intent(getBaseContext(), classToGo), true);
    }

    public void goToActivitySlowly(Class classToGo){
        this.goToActivitySlowly(classToGo, false);
    }

    /**
     * Delays the switch so a status shown less than STATUS_DISP_TIME ago stays visible. Example:
     * with statusTime set 80 ms ago the wait is 120 ms; at 250 ms ago the switch happens at once.
     */
    public void goToActivitySlowly(Class classToGo, boolean finish, Pair<String, String>... params){
        long delay = System.currentTimeMillis() - statusTime;
        if (delay < STATUS_DISP_TIME) {
            goToActivitySlowly(classToGo, STATUS_DISP_TIME - delay, finish, params);
        } else {
            goToActivitySlowly(classToGo, 0, finish, params);
        }
    }

    /**
     * Copies each pair with a non-blank key into the intent as a string extra; a positive time
     * posts the start, otherwise it starts at once.
     */
    public void goToActivitySlowly(Class classToGo, long time, boolean finish, Pair<String, String>... params){
        Intent intent = new Intent(getBaseContext(), classToGo);
        if (params != null) {
            for (Pair<String, String> param : params) {
                if (StringUtils.isNotBlank(param.first)) {
                    intent.putExtra(param.first, param.second);
                }
            }
        }
        if (time > 0) {
            new Handler().postDelayed(() -> startActivity(intent, finish), time);
        } else {
            startActivity(intent, finish);
        }
    }

    public void startActivity(Intent intent, boolean finish) {
        // setFlags replaces any flags already on the intent with CLEAR_TOP, which clears
        // activities above the target when it is already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    private void finishSlowly(){
        finishSlowly(false);
    }

    private void quitSlowly(){
        finishSlowly(true);
    }

    /**
     * Quitting waits only when the status is younger than half of STATUS_DISP_TIME, yet the wait
     * always runs to the full time. Example: with status 50 ms old, both finish and quit wait 150
     * ms; at 150 ms old, a quit happens at once but a finish still waits 50 ms.
     */
    private void finishSlowly(boolean quitApp){
        long delay = System.currentTimeMillis() - statusTime;
        if (delay < (quitApp ? STATUS_DISP_TIME / 2 : STATUS_DISP_TIME)) {
            new Handler().postDelayed(() -> {if (quitApp) { quitApp(); } else { finish(); } }, STATUS_DISP_TIME - delay);
        } else {
            if (quitApp) {
                quitApp();
            } else {
                finish();
            }
        }
    }

    /**
     * The flag makes onDestroy exit the process once the task is removed.
     */
    private void quitApp() {
        quitApp = true;
        finishAndRemoveTask();
    }

    /**
     * These toast variants only add a status line; the context and duration arguments are not
     * used.
     */
    public void toast(Context context, int id){
        publishStatus(context.getString(id));
    }

    public void toast(Context context, String msg) {
        publishStatus(msg);
    }

    public void toast(Context context, String msg, int duration){
        publishStatus(msg);
    }

    /**
     * Toggles the growing block line drawn by the progress loop.
     */
    public void showProgress(boolean show){
        this.showProgress = show;
    }

    /**
     * Saves the current settings as a car profile named by CAR_PROFILE, then passes that profile
     * to updateConnectionSettings.
     */
    private void saveConnectedCarProfile() {
        CarConnectionProfile carConnProfile =  ActivityConnectionSettings.getCurrentCarProfile(this);
        carConnProfile.setName(getIntent().getStringExtra(PARAM_CAR_PROFILE));
        ActivityConnectionSettings.saveCarConnectionProfile(this, carConnProfile);
        ActivityConnectionSettings.updateConnectionSettings(this, carConnProfile);
    }

    /**
     * Turns Bluetooth on only for BT connections with connect permission, in CONNECT_CAR or
     * RECONNECT_CAR, while the adapter is off; DISABLE_BT_ON_QUIT is saved so cleanupBT turns it
     * off again on QUIT.
     */
    private void enableBtIfNeeded(ConnectMode connectMode, AppConfig config) {
        if (ConnectionType.BT == ConnectionType.ofNullable(config.getString(CONNECTION_TYPE_ID))
                && AppPermissionsHelper.isBluetoothConnectGranted(this)
                && (connectMode == ConnectMode.CONNECT_CAR || connectMode == ConnectMode.RECONNECT_CAR)
                && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new Handler().post(() -> BluetoothAdapter.getDefaultAdapter().enable());
            config.setValue(DISABLE_BT_ON_QUIT, true);
            config.saveConfig();
        }
    }

    /**
     * Turns Bluetooth off only when this app recorded turning it on, then clears the flag so a
     * later quit leaves it alone.
     */
    private void cleanupBT() {
        AppConfig config = AppConfig.getInstance(this);
        if (config.getBoolean(DISABLE_BT_ON_QUIT) && AppPermissionsHelper.isBluetoothConnectGranted(this)) {
            BluetoothAdapter.getDefaultAdapter().disable();
            config.setValue(DISABLE_BT_ON_QUIT, false);
            config.saveConfig();
        }
    }

    /**
     * Takes candidates from the front of the queue until one yields a port config, starts a
     * ConnectTask for it and returns. The result comes back through postConnectTaskExecute, which
     * calls this again after a connection failure. A candidate whose port config cannot be read is
     * logged and dropped. When the queue runs out or the user has cancelled, the activity closes
     * after the status delay.
     */
    private void tryNextProtocol() {
        ConnectMode connectMode = ConnectMode.ofNullable(getIntent().getStringExtra(PARAM_CONNECT_MODE));
        while(hasMoreProtocolsToTry() && !userCancelled) {
            ProtocolConfig protocolConfig = getNextProtocolToTry();
            String protocolDesc = protocolConfig.getAdapterType() + "/" + protocolConfig.getProtocolType();
            ((TextView)findViewById(R.id.tv_conn_info)).setText(getText(R.string.lbl_checking_protocol).toString() + ": " + protocolDesc);
            log.info("Trying protocol: " + protocolConfig);
            try {
                PortConfig portConfig = readPortConfig(protocolConfig.getAdapterType(), protocolConfig.getProtocolType());
                // a WiFi address set by the user is where the adapter is, whichever candidate is tried
                boolean userAddress = protocolConfig.getConnType() == ConnectionType.NET
                        && !(WIFI_ADAPTER_IP.defaultValue.equals(netAdapterIp) && WIFI_ADAPTER_PORT.defaultValue.equals(netAdapterPort));
                // Example: with the stored address and port at their config defaults, the NET
                // OBD_KDCAN candidate uses its own address and port 23; with any other stored
                // address or port, every NET candidate uses the stored pair.
                connectTask = new ConnectTask(this, protocolConfig.getConnType(), protocolConfig.getAdapterType(), protocolConfig.getProtocolType(), portConfig, protocolConfig.getAdapterProps(),
                        userAddress ? netAdapterIp : protocolConfig.getNetAdapterIp(), userAddress ? netAdapterPort : protocolConfig.getNetAdapterPort());
                connectTask.execute(connectMode);
                return;
            } catch (Exception e) {
                log.info("Protocol failed: " + protocolConfig);
            }
        }
        if (remainingProtocols.isEmpty() || userCancelled) {
            finishSlowly();
        }
    }

    /**
     * Checks a candidate against a filter. Connection type must match. Adapter and protocol must
     * match unless the filter value is AUTODETECT. A positive model year must lie in the
     * protocol's year range. From 2007 on, the DCAN mode must match unless the filter mode is
     * AUTODETECT. Example: a BT DCAN filter for 2010 with a MODE2 profile, if DCAN's range covers
     * 2010, keeps the MODE2 entry and drops the MODE1 entry.
     */
    private boolean isProtocolApplicable(ProtocolConfig protocolToTry, ConnectionType connType, AdapterType adapterType, ProtocolType protocolType, AdapterProperties adapterProps, int modelYear) {
        if (connType != protocolToTry.getConnType()) {
            return false;
        }
        if (adapterType  != AdapterType.AUTODETECT && adapterType != protocolToTry.getAdapterType()) {
            return false;
        }
        if (protocolType  != ProtocolType.AUTODETECT && protocolType != protocolToTry.getProtocolType()) {
            return false;
        }
        // A model year of zero or less skips this range check and the DCAN mode check below.
        if (modelYear > 0
                && (modelYear < protocolToTry.getProtocolType().getFromModelYear()
                    || modelYear > protocolToTry.getProtocolType().getToModelYear())) {
            return false;
        }
        if (modelYear >= 2007) {
            return adapterProps.getElmDcanMode() == ElmDcanMode.AUTODETECT
                || adapterProps.getElmDcanMode() == protocolToTry.getAdapterProps().getElmDcanMode();
        }
        return true;
    }

    private boolean hasMoreProtocolsToTry() {
        return !remainingProtocols.isEmpty();
    }

    /**
     * Removes from the front, so candidates run in queue order; callers check
     * hasMoreProtocolsToTry first, since remove(0) on an empty list throws.
     */
    private ProtocolConfig getNextProtocolToTry() {
        return remainingProtocols.remove(0);
    }

    /**
     * Consumes back presses while onBackBtnPressed returns false; when it returns true, the
     * callback disables itself and re-dispatches so the default back handling runs.
     */
    private final OnBackPressedCallback backBtnCallback = new OnBackPressedCallback(true ) {
        @Override
        public void handleOnBackPressed() {
            if (onBackBtnPressed()) {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    /**
     * Returns false, so the back key is ignored on this screen.
     */
    public boolean onBackBtnPressed() {
        return false;
    }

}

/*
 * Runs the app's main screen, which routes the user to the diagnostic screens, shows connection
 * and car status, and tracks time and distance since connecting. Connecting, disconnecting,
 * reconnecting and quitting are handed to ActivityConnection through intents whose extras carry a
 * ConnectMode name. Each onResume starts a live-data thread that polls engine mileage into a map
 * shared with the UI. It also starts two one-second timers on a shared handler. finishActivity
 * tears both down on pause and destroy. A USB receiver registered in onCreate connects or
 * disconnects as the adapter is plugged in or out, but only when the configured connection type is
 * USB.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.comm.LiveDataReadingThread;
import pl.pw.btool.config.ActivityAppConfiguration;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.ActivityConnectionSettings;
import pl.pw.btool.config.ActivityLangSelection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.ConnectionType;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.TextDrawable;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.btool.utils.AppVersion;
import pl.pw.btool.utils.CarInfo;
import pl.pw.btool.utils.CarInfoHelper;
import pl.pw.btool.utils.DrawableUtils;
import pl.pw.btool.utils.ProblemReporter;
import pl.pw.edek.Const;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.FuelType;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityDashboard extends AppCompatActivity {

    /**
     * Prefix for the version label built in setupUI.
     */
    private static final String COPYRIGHT_INFO = "©";
    /**
     * Static, so it outlives activity instances: the activation screen is shown at most once per
     * process, even across recreate().
     */
    private static boolean licenceInfoShown = false;

    private static final Logger log = Log4jHelper.getLogger(ActivityDashboard.class);

    /**
     * Replaced by a new thread on every onResume and stopped by finishActivity on pause and
     * destroy.
     */
    private LiveDataReadingThread liveDataThread;

    /**
     * Only mileage is requested; the dashboard needs it for the trip counter and nothing else.
     */
    private List<MotorEcu.LiveDataRequest> selectedLiveData = Collections.singletonList(MotorEcu.LiveDataRequest.Mileage);
    /**
     * Filled by the live-data thread and read on the UI thread by getMillage, keyed by the
     * requested parameter.
     */
    private Map<EcuDataParameter, LiveDataResponse> liveDataDataResults = new HashMap<>();
    /**
     * Config version seen at creation; onResume compares it to the current one to detect settings
     * changes made on other screens.
     */
    private int configVersion;
    /**
     * Set only on the not-connected quit path; onDestroy then ends the whole process.
     */
    private boolean quitApp;
    /**
     * Written by finishActivity and onResume, read by the display timer so it stops re-posting
     * itself once the activity is closing.
     */
    private volatile boolean closing;
    private BroadcastReceiver usbReceiver;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int BT_PERM_REQ_ID = 1;
    /**
     * Fallback status dots prepared in setupUI; they stay null if that preparation throws.
     */
    private Drawable lowApiConnIndicatorRed;
    private Drawable lowApiConnIndicatorGreen;
    private Drawable lowApiConnIndicatorOrange;
    /**
     * Connection description drawn on the right side of the connect button, refreshed in onResume
     * from the saved connection type.
     */
    private String connInfo = "";
    /**
     * Shared by both periodic timers, so a single removeCallbacksAndMessages(null) in
     * finishActivity cancels them together.
     */
    private final Handler statusHandler = new Handler();
    /**
     * Maps a dashboard button id to the activity it opens; setupActionButtons wires a plain click
     * handler for every entry.
     */
    private static final Map<Integer, Class> activityButtons = new HashMap<>();

    private final OnBackPressedCallback backBtnCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back does not just close the screen; it runs the same quit logic as the Exit menu
            // item.
            onBackBtnPressed();
        }
    };

    static {
        activityButtons.put(R.id.btn_car_selection, ActivityCar.class);
        activityButtons.put(R.id.btn_connect_car, ActivityConnectionSettings.class);
        activityButtons.put(R.id.goto_tc_btn, ActivityTroubleCodes.class);
        activityButtons.put(R.id.goto_dpf_btn, ActivityDpfMonitor.class);
        activityButtons.put(R.id.goto_nox_btn, ActivityNoxMonitor.class);
        activityButtons.put(R.id.go_to_livedata_btn, ActivityLiveData.class);
        activityButtons.put(R.id.goto_injectors, ActivityInjectorsAdjustments.class);
        activityButtons.put(R.id.goto_actual_expected, ActivityActualExpected.class);
        activityButtons.put(R.id.goto_service_functions, ActivityModuleSelection.class);
        activityButtons.put(R.id.goto_acceleration_test, ActivityAcceleration.class);
        activityButtons.put(R.id.goto_battery, ActivityBattery.class);
    }

    private AppContext getAppCtx() {
        return AppContext.getInstance();
    }

    /**
     * Runs for every new instance, including those made by recreate(), so connection monitoring
     * starts fresh each time.
     */
    public ActivityDashboard() {
        getAppCtx().getConnectionMonitor().reset();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the language chosen in the app's settings applies to this
        // screen's resources.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_label);
        AppConfig c = AppConfig.getInstance(this);
        // Remembered so onResume can tell whether the configuration changed while this screen was
        // in the background.
        configVersion = c.getVersion();

        // The theme must be applied before setContentView so the inflated views pick it up.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_dashboard);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Generic handlers are attached first; setupUI then overrides several of them with
        // handlers that check engine support.
        setupActionButtons();

        setupUI();
        registerUsbHook();
        closing = false;

        try {
            // Lifts all StrictMode thread checks for the main thread; if that fails, the error is
            // only logged and startup continues.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Exception e) {
            log.error("Cannot set permitAll policy", e);
        }
        // When a licence is required, the first start in a process goes to the activation screen
        // and skips the Bluetooth check and auto-connect below.
        if (Customizations.getFeatures().isLicenceRequired() && !licenceInfoShown) {
            licenceInfoShown = true;
            goToActivity(ActivityAppActivationMain.class);
            return;
        }
        checkBtConnectPermissions();
        if (c.getBoolean(AppConfig.ConfigKey.PERFORM_AUTOCONNECT)) {
            // The one-shot flag is cleared before scheduling, so a later onCreate, for example
            // after recreate(), does not connect again; the attempt itself runs one second later.
            c.setValue(AppConfig.ConfigKey.PERFORM_AUTOCONNECT, false);
            new Handler().postDelayed(this::autoConnect, 1000);
        }

    }

    private void setupLiveDataThread() {
        // The thread reads selectedLiveData and writes into liveDataDataResults, the same map
        // getMillage reads.
        liveDataThread = new LiveDataReadingThread(AppContext.getInstance(), selectedLiveData, liveDataDataResults);
        liveDataThread.setErrorListener(new ActivityLiveData.ErrorListener() {
            @Override
            public void onException(Exception e) {
                log.info("Exception while reading live data:" + e.getLocalizedMessage());
            }

            @Override
            public void onIOException(IOException e) {
                log.info("IO Exception while reading live data:" + e.getLocalizedMessage());
            }

            @Override
            public void onSuccess() {
                // Stores the first valid mileage as the baseline for the trip counter; the
                // baseline is replaced only while it is missing or negative.
                if ((getAppCtx().getConnectedMillage() == null || getAppCtx().getConnectedMillage() < 0) && getMillage() != null) {
                    getAppCtx().setConnectedMillage(getMillage());
                }
            }
        });
        // Non-blocking mode with a 1000 ms read interval, matching the one-second display refresh.
        liveDataThread.setBlockMode(false);
        liveDataThread.setReadInterval(1000);
        liveDataThread.start();
    }

    /**
     * Returns null when mileage has not been read yet or the reading is negative, so callers never
     * use a bogus value for trip math.
     */
    private Long getMillage() {
        LiveDataResponse res = liveDataDataResults.get(MotorEcu.LiveDataRequest.Mileage);
        if (res == null) {
            return null;
        }
        if (res.getValue() < 0) {
            return null;
        }
        return (long) res.getValue();
    }

    @Override
    public void onResume() {
        super.onResume();
        closing = false;
        AppConfig c = AppConfig.getInstance(this);
        if (getAppCtx().getAdapter() != null) {
            // Reapplies the configured timeout and the standard repeat count on each resume, since
            // other screens may have changed them.
            getAppCtx().getAdapter().setTimeout(c.getInt(AppConfig.ConfigKey.ADAPTER_TIMEOUT));
            getAppCtx().getAdapter().setMaxRepeatCount(Const.ADAPTER_REPEAT_COUNT_STANDARD);
        }
        ConnectionType connType = ConnectionType.ofNullable(c.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
        if (connType != null) {
            // Bluetooth types show the type and the saved adapter name, for example "BT / name";
            // other types show their description.
            if (connType == ConnectionType.BT || connType == ConnectionType.BLE) {
                connInfo = connType.name() + " / " + c.getString(AppConfig.ConfigKey.BT_ADAPTER_NAME);
            } else {
                connInfo = connType.description;
            }
        }
        int configVersionNow = c.getVersion();
        // When settings changed elsewhere, the theme is reapplied and the activity is rebuilt; the
        // rest of this method still runs in the current instance.
        if (configVersion != configVersionNow) {
            ThemeSwitch.applySelectedTheme(this);

            configVersion = configVersionNow;
            this.recreate();
        }

        final Handler handler = statusHandler;
        Runnable timerRun = new Runnable() {
            @Override
            public void run() {
                // Re-posts itself before doing any work, so it ticks every second until
                // finishActivity clears the handler.
                handler.postDelayed(this, 1000);
                showConnectionStatus();
                Toaster.showToasts(ActivityDashboard.this);
            }
        };
        handler.postDelayed(timerRun, 500);

        showCarInfo();
        showEcuInfo();


        // When no car is connected isPetrol is false, so DPF is shown and NOx hidden by default.
        findViewById(R.id.goto_dpf_btn).setVisibility(isPetrol() ? View.GONE : View.VISIBLE);
        findViewById(R.id.goto_nox_btn).setVisibility(isPetrol() ? View.VISIBLE : View.GONE);
        setupDisplayThread();
        setupLiveDataThread();
        // If the connection was left on a module other than the engine, the selection is cleared
        // and the car is reconnected so the dashboard talks to the engine ECU.
        if (getAppCtx().isCarConnected() && getAppCtx().getSelectedModule() != null && getAppCtx().getSelectedModule() != EcuType.MOTOR) {
            getAppCtx().setSelectedModule(null);
            getAppCtx().setSelectedModuleEcu(null);
            performConnect(ActivityConnection.ConnectMode.RECONNECT_CAR);

        }
        // These run last so the feature gates and the unsupported-engine dialog reflect the state
        // after any reconnect has been requested.
        toggleFeatures();
        checkEcuSupported();
    }

    private void checkBtConnectPermissions() {
        AppConfig c = AppConfig.getInstance(this);
        ConnectionType connType = ConnectionType.ofNullable(c.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
        // The permission is requested only for Bluetooth and BLE; other connection types need
        // nothing here.
        if ((connType == ConnectionType.BT || connType == ConnectionType.BLE)) {
            if (!AppPermissionsHelper.isBluetoothConnectGranted(this)) {
                AppPermissionsHelper.requestBluetoothPermissions(this, BT_PERM_REQ_ID);
            }
        }
    }

    private void toggleFeatures() {
        boolean isFullVersion = isFullVersion();
        // These five buttons depend on the full version; setupUI disables them initially and this
        // sets their final state on every resume.
        for (Integer buttonId : Arrays.asList(R.id.goto_nox_btn, R.id.goto_dpf_btn, R.id.goto_injectors, R.id.goto_actual_expected, R.id.goto_battery)) {
            findViewById(buttonId).setEnabled(isFullVersion);
        }
        findViewById(R.id.upgrade_panel).setVisibility(isFullVersion ? View.GONE : View.VISIBLE);
    }

    private void checkEcuSupported() {
        if (AppContext.getInstance().isCarConnected()) {
            // A generic motor means the ECU was not recognised; the dialog shows its id and offers
            // a problem-report e-mail with that id.
            if (AppContext.getInstance().getMotor().isGeneric()) {
                final String ecuId = AppContext.getInstance().getMotor().getEcuId();
                String msgLabel = getText(R.string.msg_engine_not_supported) + ": " + ecuId;
                new AlertDialog.Builder(getContext())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_info))
                        .setMessage(getText(R.string.msg_engine_generic) + "\n "
                                + getText(R.string.msg_engine_support_request) + "\n " + ecuId)
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .setNegativeButton(getString(R.string.lbl_report_problem), (dialog, which) ->
                                startActivity(Intent.createChooser(ProblemReporter.prepareMail(ActivityDashboard.this, msgLabel), getText(R.string.lbl_send_email))))
                        .show();
            }
        }
    }

    private void setupDisplayThread() {
        TextView appTimeTv = findViewById(R.id.tv_app_time_val);
        TextView appTripTv = findViewById(R.id.tv_app_trip_val);
        final Handler handler = statusHandler;
        Runnable timerRun = new Runnable() {
            @Override
            public void run() {
                // Unlike the status timer, this one checks closing and stops re-posting itself
                // once the activity is closing.
                if (!closing) {
                    handler.postDelayed(this, 1000);
                    if (appTimeTv != null && getAppCtx().getConnectedTime() != null) {
                        // Elapsed seconds split into h:mm:ss; for example 3725 s gives h=1,
                        // m=125/60=2 and s=5, shown as "1:02:05".
                        Long time = (System.currentTimeMillis() - getAppCtx().getConnectedTime()) / 1000;
                        Long h = time / 3600;
                        Long m = time % 3600 / 60;
                        Long s = time % 60;
                        appTimeTv.setText(String.format("%d:%02d:%02d", h, m, s));
                    }
                    Long actMilage = getMillage();
                    // Trip is current mileage minus the baseline stored on the first successful
                    // read; for example 120362 - 120345 shows 17.
                    if (appTripTv != null && getAppCtx().getConnectedMillage() != null && actMilage != null) {
                        Long trip = actMilage - getAppCtx().getConnectedMillage();
                        appTripTv.setText(String.valueOf(trip));
                    }
                }
            }
        };
        handler.postDelayed(timerRun, 1000);
    }


    private void autoConnect() {
        AppConfig c = AppConfig.getInstance(this);
        // Connects only when auto-connect is enabled and no car is already connected.
        if (c.getBoolean(AppConfig.ConfigKey.AUTOCONNECT) && !getAppCtx().isCarConnected()) {

            ConnectionType connType = ConnectionType.ofNullable(c.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
            // Without the Bluetooth connect permission the attempt is abandoned with a toast
            // instead of failing inside the connection screen.
            if ((connType == ConnectionType.BT || connType == ConnectionType.BLE) && !AppPermissionsHelper.isBluetoothConnectGranted(this)) {
                Toaster.toast(this, getText(R.string.msg_bo_bluetooth_permission));
                return;
            }
            String startAfterConnect = c.getString(AppConfig.ConfigKey.AUTOCONNECT_START_VIEW_CLASS);
            // When a start view is configured, its class name is passed along as the screen to
            // open once connected.
            if (startAfterConnect != null) {
                performConnect(ActivityConnection.ConnectMode.CONNECT_CAR, startAfterConnect);
            } else {
                performConnect(ActivityConnection.ConnectMode.CONNECT_CAR);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops timers and polling while the screen is hidden; onResume starts fresh ones.
        finishActivity();
        Toaster.cancel();
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Stops timers and polling again, then unregisters the USB receiver before the activity is
        // torn down.
        finishActivity();
        cleanUsbHook();
        super.onDestroy();
        // Set only by appQuit's not-connected path, so quitting ends the process once the task is
        // removed.
        if (quitApp) {
            System.exit(0);
        }
    }

    private void finishActivity() {
        // Set before the callbacks are removed, so a display tick already running does not post
        // another one.
        this.closing = true;
        statusHandler.removeCallbacksAndMessages(null);
        if (liveDataThread != null) {
            liveDataThread.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Lite builds of this product show the activation item and hide the subscription item.
        if (AppContext.isBtool(this) && AppContext.isLiteVersion(this)) {
            menu.findItem(R.id.action_app_activation).setVisible(true);
            menu.findItem(R.id.action_app_subscription).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_connection) {
            goToActivity(ActivityConnectionSettings.class);
            return true;
        }

        if (id == R.id.action_car_selection) {
            goToActivity(ActivityCar.class);
            return true;
        }

        if (id == R.id.action_app_config) {
            goToActivity(ActivityAppConfiguration.class);
            return true;
        }
        if (id == R.id.action_app_lang) {
            goToActivity(ActivityLangSelection.class);
            return true;
        }

        if (id == R.id.action_app_version) {
            showWhatsNew();
        }

        if (id == R.id.action_exit) {
            appQuit();
            return true;
        }

        if (id == R.id.action_connection_settings) {
            goToConnectionSettings();
        }

        if (id == R.id.action_report_problem) {
            startActivity(Intent.createChooser(ProblemReporter.prepareMail(this, ""), getText(R.string.lbl_send_email)));
            return true;
        }

        if (id == R.id.action_app_activation) {
            goToActivity(ActivityAppActivationMain.class);
            return true;
        }

        if (id == R.id.action_app_subscription) {
            goToActivity(ActivityAppActivationMain.class);
            return true;
        }

        if (id == R.id.action_files_export) {
            goToActivity(ActivityFilesManager.class);
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    private void appQuit() {
        // With a car connected, ActivityConnection handles the quit so it can close the connection
        // first; the start is posted with a delay, so it runs after finish() has been called.
        if (getAppCtx().isCarConnected()) {
            performConnect(ActivityConnection.ConnectMode.QUIT);
            finish();
        } else {
            quitApp = true;
            finishAndRemoveTask();
        }
    }


    private void showWhatsNew() {
        new DialogWhatsNew(this).show();
    }

    private void performConnect(ActivityConnection.ConnectMode mode, String startWhenConnected) {
        // The connect mode sent is always CONNECT_CAR, together with the screen to return to once
        // connected.
        goToActivity(ActivityConnection.class, new Pair<>(ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.CONNECT_CAR.name()), new Pair<>(ActivityConnection.PARAM_RETURN_TO_VIEW, startWhenConnected));
    }

    private void performConnect(ActivityConnection.ConnectMode mode) {
        goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, mode.name());
    }

    private void goToActivity(Class classToRun, String extraKey, String extraVal) {
        goToActivity(classToRun, new Pair<>(extraKey, extraVal));
    }

    /**
     * Pairs with blank keys are skipped, so the null-key pair from the one-argument overload adds
     * no extra.
     */
    private void goToActivity(Class classToRun, Pair<String, String>... extrasKvp) {
        Intent connIntent = new Intent(getBaseContext(), classToRun);
        if (extrasKvp != null) {
            for (Pair<String, String> kvp : extrasKvp) {
                if (StringUtils.isNotBlank(kvp.first)) {
                    connIntent.putExtra(kvp.first, kvp.second);
                }
            }
        }
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one.
        connIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Posted on a new handler, not statusHandler, so finishActivity does not cancel a pending
        // start.
        new Handler().postDelayed(() -> startActivity(connIntent), 100);

    }

    private void goToActivity(Class classToRun) {
        // Resolves to the key/value overload, which wraps null, null in one pair that the loop
        // then skips.
        goToActivity(classToRun, null, null);
    }

    public boolean isFullVersion() {
        return AppContext.isFullVersion(this);
    }

    private MotorEcu ecu() {
        return getAppCtx().getMotor();
    }

    public void onBackBtnPressed() {
        appQuit();
    }

    public void showConnectionStatus() {
        Drawable img;
        int colorId;
        // Green means the car is connected, orange means only the adapter is connected, and red
        // means neither.
        if (getAppCtx().isCarConnected()) {
            colorId = android.R.color.holo_green_light;
            img = lowApiConnIndicatorGreen;
        } else {
            if (getAppCtx().isAdapterConnected()) {
                colorId = android.R.color.holo_orange_light;
                img = lowApiConnIndicatorOrange;
            } else {
                colorId = android.R.color.holo_red_light;
                img = lowApiConnIndicatorRed;
            }
        }

        Button btn = findViewById(R.id.btn_connect_car);
        // When the button already has a left drawable, that drawable is tinted and reused; the
        // fallback dots are used only when there is none.
        if (btn.getCompoundDrawables() != null && btn.getCompoundDrawables()[0] != null) {
            img = btn.getCompoundDrawables()[0];
            img.setColorFilter(DrawableUtils.getColorById(this, colorId), PorterDuff.Mode.MULTIPLY);
        }

        Drawable imgDrawable = img;
        // The right slot holds a TextDrawable with connInfo, so the connection description is
        // drawn inside the button.
        btn.setCompoundDrawablesWithIntrinsicBounds(imgDrawable, null, null, new TextDrawable(connInfo));

    }

    private void showCarInfo() {
        // Shows the choose-car prompt unless car info is stored, in which case the formatted
        // description replaces it.
        String carDesc = getText(R.string.btn_car_choose).toString();
        CarInfo carInfo = CarInfoHelper.getCarInfo(this);
        if (carInfo != null) {
            carDesc = CarInfoHelper.formatCarInfo(carInfo);
        }

        Button btn = findViewById(R.id.btn_car_selection);
        // Keeps the existing left icon and puts the description in the right slot.
        btn.setCompoundDrawables(btn.getCompoundDrawables()[0], null, null, new TextDrawable(carDesc));


    }

    private void showEcuInfo() {
        String ecuDesc = "--";
        // "--" is shown unless a car is connected and its engine ECU is known.
        if (ecu() != null && getAppCtx().isCarConnected()) {
            ecuDesc = ecu().getName();
        }
        TextView tvEcuName = findViewById(R.id.tv_ecu_name);
        tvEcuName.setText(ecuDesc);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BT_PERM_REQ_ID) {
            // Only the first grant result is checked; anything else, including an empty result,
            // counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                log.info("Permission has been granted");
            } else {
                log.warn("No bluetooth permission");
                Toaster.toast(this, getText(R.string.msg_bo_bluetooth_permission));
            }
        }
    }


    private void registerUsbHook() {


        // Guards against registering a second receiver for the same activity instance.
        if (usbReceiver != null) {

            return;
        }
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppConfig c = AppConfig.getInstance(context);
                ConnectionType connType = ConnectionType.ofNullable(c.getString(AppConfig.ConfigKey.CONNECTION_TYPE_ID));
                // USB events are ignored unless the saved connection type is USB.
                if (ConnectionType.USB != connType) {
                    return;
                }

                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    log.info("COM DETACHED");
                    Toaster.toast(ActivityDashboard.this, R.string.msg_serial_port_disconnected);
                    // A detached adapter always triggers a disconnect; an attached one connects
                    // only when auto-connect is enabled.
                    performConnect(ActivityConnection.ConnectMode.DISCONNECT);
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    log.info("COM ATTACHED");
                    Toaster.toast(ActivityDashboard.this, R.string.msg_serial_port_connected);
                    if (c.getBoolean(AppConfig.ConfigKey.AUTOCONNECT)) {
                        performConnect(ActivityConnection.ConnectMode.CONNECT_CAR);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        registerReceiver(usbReceiver, filter);
    }

    private void cleanUsbHook() {
        if (usbReceiver != null) {
            try {
                // The field is cleared only after a successful unregister; a failure is just
                // logged.
                unregisterReceiver(usbReceiver);
                usbReceiver = null;
            } catch (Exception e) {
                log.error("Cannot unregister USB receiver", e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            log.info("COM ATTACHED");
        }

    }


    private void setupUI() {
        getOnBackPressedDispatcher().addCallback(this, backBtnCallback);

        Button btnSelectEngine = findViewById(R.id.goto_dpf_btn);
        btnSelectEngine.setEnabled(false);
        btnSelectEngine.setOnClickListener(v -> {
            // Opens the DPF screen unless a connected, known engine reports no DPF, in which case
            // a not-available dialog is shown instead.
            if (!getAppCtx().isCarConnected() || ecu() == null || ecu().hasDpf()) {
                goToActivity(activityButtons.get(R.id.goto_dpf_btn));
            } else {
                new android.app.AlertDialog.Builder(ActivityDashboard.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_function_not_available))
                        .setMessage(R.string.msg_function_not_available_for_selected_engine)
                        .setPositiveButton(getString(R.string.btn_ok), null).show();

            }

        });

        Button btnNoxEngine = findViewById(R.id.goto_nox_btn);
        btnNoxEngine.setEnabled(false);
        btnNoxEngine.setOnClickListener(v -> {
            // Same rule as DPF but checks the engine's NOx support.
            if (!getAppCtx().isCarConnected() || ecu() == null || ecu().hasNox()) {
                goToActivity(activityButtons.get(R.id.goto_nox_btn));
            } else {
                new android.app.AlertDialog.Builder(ActivityDashboard.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_function_not_available))
                        .setMessage(R.string.msg_function_not_available_for_selected_engine)
                        .setPositiveButton(getString(R.string.btn_ok), null).show();

            }

        });

        // One builder shared by two buttons; each show() call creates and shows a new dialog from
        // it.
        android.app.AlertDialog.Builder msgFunctionNotSupported = new android.app.AlertDialog.Builder(ActivityDashboard.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_function_not_available))
                .setMessage(R.string.msg_function_not_available_for_selected_engine)
                .setPositiveButton(getString(R.string.btn_ok), null);

        Button btnActualExpected = findViewById(R.id.goto_actual_expected);
        btnActualExpected.setEnabled(false);
        btnActualExpected.setOnClickListener(v -> {
            // Actual-versus-expected values open unless a connected, known engine reports no
            // support.
            if (!getAppCtx().isCarConnected() || ecu() == null || ecu().supportsActualExpected()) {
                goToActivity(activityButtons.get(R.id.goto_actual_expected));
            } else {
                msgFunctionNotSupported.show();
            }
        });

        Button btnInjectors = findViewById(R.id.goto_injectors);
        btnInjectors.setEnabled(false);
        btnInjectors.setOnClickListener(v -> {
            // Injector corrections open unless a connected, known engine reports no support.
            if (!getAppCtx().isCarConnected() || ecu() == null || ecu().supportsInjectorsCorrections()) {
                goToActivity(activityButtons.get(R.id.goto_injectors));
            } else {
                msgFunctionNotSupported.show();
            }
        });

        Button btnBattery = findViewById(R.id.goto_battery);
        btnBattery.setEnabled(false);
        btnBattery.setOnClickListener(v -> goToActivity(activityButtons.get(R.id.goto_battery)));


        Button serviceFunctions = findViewById(R.id.goto_service_functions);
        // Service functions stay enabled in every version, unlike the buttons gated by
        // toggleFeatures.
        serviceFunctions.setEnabled(true);

        Button btnConnectCar = findViewById(R.id.btn_connect_car);
        // Replaces the map's generic handler, so this button connects or disconnects instead of
        // opening connection settings.
        btnConnectCar.setOnClickListener(v -> connectDisconnectCar());

        View subscribeLink = findViewById(R.id.tv_subscribe_link);
        subscribeLink.setOnClickListener(view -> goToActivity(ActivityAppActivationMain.class));


        try {
            // Half-size on/off indicators tinted red, orange and green; they are used by
            // showConnectionStatus when the connect button has no left drawable.
            lowApiConnIndicatorRed = DrawableUtils.scaleImage(this, DrawableUtils.getImageById(this, android.R.drawable.button_onoff_indicator_off), 0.5f);
            lowApiConnIndicatorRed.setColorFilter(DrawableUtils.getColorById(this, android.R.color.holo_red_light), PorterDuff.Mode.MULTIPLY);

            lowApiConnIndicatorOrange = DrawableUtils.scaleImage(this, DrawableUtils.getImageById(this, android.R.drawable.button_onoff_indicator_off), 0.5f);
            lowApiConnIndicatorOrange.setColorFilter(DrawableUtils.getColorById(this, android.R.color.holo_orange_light), PorterDuff.Mode.MULTIPLY);

            lowApiConnIndicatorGreen = DrawableUtils.scaleImage(this, DrawableUtils.getImageById(this, android.R.drawable.button_onoff_indicator_on), 0.5f);
            lowApiConnIndicatorGreen.setColorFilter(DrawableUtils.getColorById(this, android.R.color.holo_green_light), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            log.info("Cannot prepare fallback connection indicators");
        }
        TextView appVersion = (TextView) findViewById(R.id.tv_app_version);
        appVersion.setText(COPYRIGHT_INFO + " " + getText(R.string.app_label) + " " + AppVersion.get(this));
        appVersion.setOnClickListener(view ->
                showWhatsNew()
        );
     }

    private boolean isPetrol() {
        // True only with a connected car, a known ECU and any fuel type other than diesel.
        return getAppCtx().isCarConnected() && ecu() != null && ecu().getFuelType() != FuelType.Diesel;
    }

    private Context getContext() {
        return this;
    }

    private void goToConnectionSettings() {
        CarEngine carEngineSettings = CarEngine.ofNullable(AppConfig.getInstance(this).getString(AppConfig.ConfigKey.CAR_ENGINE));
        // Without a saved engine the user is sent to car selection first, since connection
        // settings need it.
        if (carEngineSettings != null) {
            goToActivity(ActivityConnectionSettings.class);
        } else {
            goToActivity(ActivityCar.class);
        }

    }

    private void connectDisconnectCar() {
        CarEngine carEngine = CarEngine.ofNullable(AppConfig.getInstance(this).getString(AppConfig.ConfigKey.CAR_ENGINE));
        // Toggles the connection when an engine is configured; otherwise car selection opens
        // instead.
        if (carEngine != null) {
            if (getAppCtx().isCarConnected()) {
                performConnect(ActivityConnection.ConnectMode.DISCONNECT);
            } else {
                performConnect(ActivityConnection.ConnectMode.CONNECT_CAR);

            }
        } else {
            goToActivity(ActivityCar.class);
        }
    }

    private void setupActionButtons() {
        // Each button id in the map opens its mapped activity; setupUI later overrides some of
        // these listeners with handlers that check engine support.
        for (Integer btn : activityButtons.keySet()) {
            ((Button) findViewById(btn)).setOnClickListener(view ->
                    goToActivity(activityButtons.get(btn))

            );

        }
    }
}

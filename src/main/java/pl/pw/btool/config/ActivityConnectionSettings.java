/*
 * Lets the user choose how the app reaches a car diagnostic adapter (classic Bluetooth, Bluetooth
 * LE, USB or network), along with the adapter type, protocol and tuning options. It stores those
 * choices in AppConfig and then hands control to ActivityConnection to connect or disconnect.
 * onCreate builds radio groups whose button ids encode enum ordinals, readConfig checks the stored
 * choices, and saveSettings turns the checked ids back into enum names; saveSettings expects
 * validateSettings to have passed first. The chosen Bluetooth device and network address are kept
 * in fields until they are saved. Static helpers build, store and apply CarConnectionProfile
 * objects from the same config keys.
 */
package pl.pw.btool.config;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.ActivityActualExpected;
import pl.pw.btool.ActivityDpfMonitor;
import pl.pw.btool.ActivityInjectorsAdjustments;
import pl.pw.btool.ActivityLiveData;
import pl.pw.btool.ActivityNoxMonitor;
import pl.pw.btool.ActivityTroubleCodes;
import pl.pw.btool.AppContext;
import pl.pw.btool.R;
import pl.pw.btool.config.ActivityConnection.ConnectMode;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.config.ConnectTask.ConnectStatus;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.lang.Consumer;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.RangeFilter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.btool.utils.ProblemReporter;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.AdapterProperties.ElmDcanMode;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.car.CarSeries;

/**
 * The screen finishes itself whenever it hands off to ActivityConnection, and it listens for
 * Bluetooth state broadcasts only between onCreate and onDestroy.
 */
public class ActivityConnectionSettings extends AppCompatActivity {

    /**
     * Each radio button id is its group's prefix plus the enum constant's ordinal: an adapter
     * constant with ordinal 3 gets id 203, and 203 minus 200 gives back index 3. Ids stay unique
     * across the four groups as long as each enum has fewer than 100 constants.
     */
    private static final int CONN_ID_PREF = 100;

    private static final int ADAPTER_ID_PREF = 200;

    private static final int PROTOCOL_ID_PREF = 300;

    private static final int DRIVER_ID_PREF = 400;

    /**
     * The two permission request codes let onRequestPermissionsResult reopen the matching device
     * list: classic devices for this code, LE devices for the next one.
     */
    private static final int BT_PERM_REQ_ID = 1;

    private static final int BLE_PERM_REQ_ID = 2;

    private static final Logger log = Log4jHelper.getLogger("ActivityConnectionSettings");

    /**
     * These cached values() arrays are walked in ordinal order, so the button built for a constant
     * always carries the id that decodes back to that same constant.
     */
    private static final ConnectionType[] CONNECTIONS = ConnectionType.values();

    private static final AdapterType[] ADAPTERS = AdapterType.values();

    private static final ProtocolType[] PROTOCOLS = ProtocolType.values();

    /**
     * Holds the canonical class name of the screen to open after an automatic connect. The
     * start-view dialog sets it, its cancel button sets it to null, and saveSettings persists it.
     */
    private String autoConnectViewClass;

    /**
     * Holds the MAC of the chosen bonded device, shared by both the BT and the BLE option. While
     * it is empty, validateSettings opens the device picker instead of passing.
     */
    private String btDeviceMac;

    private String btDeviceName;

    /**
     * Holds the network adapter address as read from config or as accepted in
     * netAdapterAddressDialog; it is saved only by saveSettings.
     */
    private String wifiDeviceIp;

    private int wifiDevicePort;

    /**
     * Set on the first onResume, so the connection status passed in the launch intent is shown at
     * most once, even though onResume runs again after every dialog or activity returns.
     */
    private boolean connectStatusShown;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter registered in onCreate lets only Bluetooth state changes through, and
            // only the switch to STATE_ON is acted on.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        ConnectionType connectionType;
                        // With no connection button checked, getSelectedConnectionType returns
                        // null, which is not BLE, so the classic device list opens; the catch also
                        // falls back to classic Bluetooth.
                        try {
                            connectionType = getSelectedConnectionType();
                        } catch (Exception e) {
                            connectionType = ConnectionType.BT;
                        }
                        btDeviceSelectionDialog(ConnectionType.BLE == connectionType);
                        break;
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleHelper before any resource is read, so strings load
        // in the app's chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated views pick it up.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_connection_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Reopen the device selection once the Bluetooth radio is turned on
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // The order matters here. setupIU creates the radio buttons, readConfig checks them by id
        // and fills the device fields, the two show calls relabel buttons using those fields, and
        // customizeProduct hides buttons that must already exist.
        setupIU();
        readConfig();
        showBtDeviceName();
        showWiFiDeviceName();
        customizeProduct();
    }

    private void customizeProduct() {
        // When manual configuration is off, autoconnect, the extra settings and the USB and
        // network options are hidden. The catch keeps a missing view from stopping onCreate.
        if (!Customizations.getFeatures().isManualConnectionConfiguration()) {
            try {
                findViewById(R.id.cb_autoconnect).setVisibility(View.GONE);
                findViewById(R.id.tv_conn_settings_more).setVisibility(View.GONE);
                findViewById(CONN_ID_PREF + ConnectionType.USB.ordinal()).setVisibility(View.GONE);
                findViewById(CONN_ID_PREF + ConnectionType.NET.ordinal()).setVisibility(View.GONE);
            } catch (Exception e) {
                log.error("Error while customization", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status string from the launch intent is parsed by ConnectStatus.ofNullable; once
        // connectStatusShown is true it is treated as null, so no dialog appears.
        ConnectStatus connectStatus = connectStatusShown ? null : ConnectStatus.ofNullable(getIntent().getStringExtra(ActivityConnection.PARAM_CONNECTION_STATUS));
        connectStatusShown = true;
        // Bluetooth socket and missing-device failures get the Bluetooth hint dialog. Other
        // connection failures get the dialog with recommended adapters and a problem report.
        if (ConnectStatus.BT_SOCKET_CONNECTION_FAILURE.equals(connectStatus)
                || ConnectStatus.BT_NO_DEVICE.equals(connectStatus)) {
            showBtDeviceConnectionFailureInfo();
        } else if (ConnectStatus.CONNECTION_FAILURE.equals(connectStatus)) {
            showConnectionFailureInfo();
        }
    }

    private void showConnectionFailureInfo() {
        final TextView infoText = new TextView(this);
        infoText.setText(getString(R.string.msg_connection_failure_info));

        final TextView recAdaptersLabel = new TextView(this);
        recAdaptersLabel.setText(getString(R.string.lbl_recommended_adapters));
        // Linkify turns the URL text into a clickable span, and LinkMovementMethod on the TextView
        // makes taps open it.
        final SpannableString adaptersUrl = new SpannableString(getString(R.string.lbl_recommended_adapters_url));
        Linkify.addLinks(adaptersUrl, Linkify.WEB_URLS);
        final TextView recAdaptersLink = new TextView(this);
        recAdaptersLink.setText(adaptersUrl);
        recAdaptersLink.setMovementMethod(LinkMovementMethod.getInstance());

        final LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(infoText);
        contentLayout.addView(recAdaptersLabel);
        contentLayout.addView(recAdaptersLink);
        contentLayout.setPadding(15, 5, 10, 5);

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(contentLayout);

        // The same title text is passed to ProblemReporter.prepareMail, so the report matches the
        // dialog the user saw.
        final String title = getString(R.string.msg_connection_failure);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.msg_connection_failure))
                .setView(scrollView)
                .setNegativeButton(getString(R.string.lbl_report_problem), (dialog, which) -> {
                    // The prepared mail intent is wrapped in a chooser, so the user picks the mail
                    // app.
                    startActivity(Intent.createChooser(ProblemReporter.prepareMail(this, title), getText(R.string.lbl_send_email)));
                })
                .setPositiveButton(getString(R.string.btn_cancel), null)
                .show();
    }

    private void showBtDeviceConnectionFailureInfo() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.msg_connection_failure))
                .setMessage(getString(R.string.msg_bt_dev_connection_failure_info))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void showBtDeviceName() {
        try {
            // Both Bluetooth options show the same device, because a single MAC and name serve
            // both; a blank name shows the "choose device" prompt instead.
            final CharSequence devName = StringUtils.isNotBlank(btDeviceName) ? btDeviceName : getText(R.string.msg_bt_dev_choose);
            ((RadioButton) findViewById(CONN_ID_PREF + ConnectionType.BT.ordinal()))
                    .setText(ConnectionType.BT.getDescription() + " [" + devName + "]");
            ((RadioButton) findViewById(CONN_ID_PREF + ConnectionType.BLE.ordinal()))
                    .setText(ConnectionType.BLE.getDescription() + " [" + devName + "]");
        } catch (Exception e) {
            log.error("Cannot show bt dev name", e);
        }
    }

    private void showWiFiDeviceName() {
        try {
            ((RadioButton) findViewById(CONN_ID_PREF + ConnectionType.NET.ordinal()))
                    .setText(ConnectionType.NET.getDescription() + " [" + wifiDeviceIp + ":" + wifiDevicePort + "]");
        } catch (Exception e) {
            log.error("Cannot show bt dev name", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //unregister mReceiver
        unregisterReceiver(mReceiver);
    }

    private void setupIU() {

        // This label is used for the AUTODETECT entry in both the adapter group and the protocol
        // group.
        final String autodetectString = getString(R.string.lbl_autodetect) + " " + getString(R.string.lbl_recommended);

        findViewById(R.id.tv_protocol_type).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_info))
                .setMessage(R.string.msg_diagnostic_protocol_help)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show());

        findViewById(R.id.adapter_settings_tv).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_info))
                .setMessage(R.string.msg_elm_dcan_mode_help)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show());

        // Resets the timeout field to Const.ADAPTER_TIMEOUT_MEDIUM without saving; the value is
        // stored only by a later save.
        findViewById(R.id.btn_timeout_reset).setOnClickListener(v ->
                ((TextView) findViewById(R.id.input_adapter_timeout)).setText(String.valueOf(Const.ADAPTER_TIMEOUT_MEDIUM)));

        final Button btnOk = (Button) findViewById(R.id.btn_save_config);
        // OK validates with visible toasts, then saves and switches to ActivityConnection in
        // connect mode. On any validation failure nothing is saved and the screen stays open.
        btnOk.setOnClickListener(v -> {
            if (validateSettings(message -> Toaster.toast(this, message))) {
                saveSettings();
                connect();
            }
        });

        final Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            // Cancel validates silently, sending messages to the debug log. It saves only valid
            // settings but always disconnects, which also closes this screen.
            if (validateSettings(log::debug)) {
                saveSettings();
            }
            disconnect();
        });

        // While a car is connected only Cancel (disconnect) is enabled; while disconnected only OK
        // (connect) is enabled.
        btnOk.setEnabled(!AppContext.getInstance().isCarConnected());
        btnCancel.setEnabled(AppContext.getInstance().isCarConnected());

        final TextView saveAsProfile = (TextView) findViewById(R.id.tv_save_conn_as_profile);
        saveAsProfile.setOnClickListener(v -> {
            // The settings are saved first because promptForNameAndSaveProfile builds the profile
            // from AppConfig, not from the views.
            if (validateSettings(message -> Toaster.toast(this, message))) {
                saveSettings();
                promptForNameAndSaveProfile();
            }
        });

        final RadioGroup rgConnectionType = (RadioGroup) findViewById(R.id.rg_connection_type);
        for (final ConnectionType ct : CONNECTIONS) {
            final RadioButton rb = new RadioButton(this);
            rb.setText(ct.getDescription());
            rb.setId(CONN_ID_PREF + ct.ordinal());
            rb.setTextSize(18);
            // Choosing a transport also preselects a matching adapter type: AUTODETECT for USB and
            // network, ELM327 for either Bluetooth kind. A click listener fires on every tap, even
            // on an already checked button, so tapping again reopens the device or address dialog.
            if (ct == ConnectionType.USB) {
                rb.setOnClickListener(v -> selectAdapterType(AdapterType.AUTODETECT));
            }
            if (ct == ConnectionType.BT || ct == ConnectionType.BLE) {
                rb.setOnClickListener(v -> {
                    selectAdapterType(AdapterType.ELM327);
                    btDeviceSelectionDialog(ct == ConnectionType.BLE);
                });
            }
            if (ct == ConnectionType.NET) {
                rb.setOnClickListener(v -> {
                    selectAdapterType(AdapterType.AUTODETECT);
                    netAdapterAddressDialog();
                });
            }
            rgConnectionType.addView(rb);
        }

        final RadioGroup rgAdapterType = (RadioGroup) findViewById(R.id.rg_adapter_type);
        for (final AdapterType at : ADAPTERS) {
            // Only the AUTODETECT constants get the "recommended" label; every other constant
            // shows its own description.
            final String desc = at == AdapterType.AUTODETECT ? autodetectString : at.getDescription();
            final RadioButton rb = new RadioButton(this);
            rb.setText(desc);
            rb.setId(ADAPTER_ID_PREF + at.ordinal());
            rb.setTextSize(18);
            rgAdapterType.addView(rb);
        }

        final RadioGroup rgProtocolType = (RadioGroup) findViewById(R.id.rg_protocol_type);
        for (final ProtocolType pt : PROTOCOLS) {
            final String desc = pt == ProtocolType.AUTODETECT ? autodetectString : pt.getDescription();
            final RadioButton rb = new RadioButton(this);
            rb.setText(desc);
            rb.setId(PROTOCOL_ID_PREF + pt.ordinal());
            rb.setTextSize(18);
            rgProtocolType.addView(rb);
        }

        final TextView connSettingsMore = (TextView) findViewById(R.id.tv_conn_settings_more);
        // Toggles the extra settings panel between VISIBLE and GONE. A view that is INVISIBLE also
        // counts as hidden and becomes visible.
        connSettingsMore.setOnClickListener(v -> {
            final View moreView = findViewById(R.id.panel_conn_settings_more);
            if (moreView.getVisibility() != View.VISIBLE) {
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }
        });

        final RadioGroup rgDriverType = (RadioGroup) findViewById(R.id.rg_usb_driver_type);
        // Driver buttons are labelled with the raw enum constant names, not with descriptions.
        final UsbDriverType[] driverTypes = UsbDriverType.values();
        for (final UsbDriverType dt : driverTypes) {
            final RadioButton rb = new RadioButton(this);
            rb.setText(dt.name());
            rb.setId(DRIVER_ID_PREF + dt.ordinal());
            rb.setTextSize(18);
            rgDriverType.addView(rb);
        }
    }

    private boolean validateSettings(final Consumer<CharSequence> messageConsumer) {
        // The checks run in order (connection, adapter, protocol, Bluetooth device) and stop at
        // the first failure. Each failure except the last sends a message to messageConsumer.
        if (getSelectedConnectionType() == null) {
            messageConsumer.accept(getText(R.string.msg_choose_connection));
            return false;
        }

        final RadioGroup rgAdapterType = (RadioGroup) findViewById(R.id.rg_adapter_type);
        // With nothing checked, getCheckedRadioButtonId returns -1, so -1 - 200 = -201 is negative
        // and the check fails.
        final int selectedAdapter = rgAdapterType.getCheckedRadioButtonId() - ADAPTER_ID_PREF;
        if (selectedAdapter < 0) {
            messageConsumer.accept(getText(R.string.msg_choose_adapter));
            return false;
        }

        final RadioGroup rgProtocolType = (RadioGroup) findViewById(R.id.rg_protocol_type);
        final int selectedProtocol = rgProtocolType.getCheckedRadioButtonId() - PROTOCOL_ID_PREF;
        if (selectedProtocol < 0) {
            messageConsumer.accept(getText(R.string.msg_choose_protocol));
            return false;
        }

        final ConnectionType connType = getSelectedConnectionType();
        // A Bluetooth choice without a device fails with no message; the picker opens instead, and
        // the user must press the button again after choosing.
        if ((ConnectionType.BT == connType || ConnectionType.BLE == connType) && StringUtils.isEmpty(btDeviceMac)) {
            btDeviceSelectionDialog(connType == ConnectionType.BLE);
            return false;
        }

        return true;
    }

    private void promptForNameAndSaveProfile() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setTitle(getString(R.string.lbl_profile_name));

        final EditText inputName = new EditText(this);
        inputName.setInputType(InputType.TYPE_CLASS_TEXT);

        alert.setView(inputName);

        alert.setPositiveButton(getString(R.string.btn_ok), (dialog, whichButton) -> {
            // The profile reflects the settings just saved by the caller, or the live adapter
            // state while connected; the typed name is applied unchecked and may be empty.
            final CarConnectionProfile profile = getCurrentCarProfile(ActivityConnectionSettings.this);
            profile.setName(inputName.getText().toString());
            saveCarConnectionProfile(ActivityConnectionSettings.this, profile);
        });

        alert.setNegativeButton(getString(R.string.btn_cancel), (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

    private void promptForStartView() {
        // LinkedHashMap keeps the insertion order, so the start screens are listed in the order
        // written here.
        final Map<String, String> viewClasses = new LinkedHashMap<>();
        viewClasses.put(ActivityTroubleCodes.class.getCanonicalName(), getText(R.string.screen_title_trouble_codes).toString());
        viewClasses.put(ActivityLiveData.class.getCanonicalName(), getText(R.string.screen_title_live_data).toString());
        viewClasses.put(ActivityDpfMonitor.class.getCanonicalName(), getText(R.string.screen_title_dpf_monitor).toString());
        viewClasses.put(ActivityNoxMonitor.class.getCanonicalName(), getText(R.string.screen_title_nox_monitor).toString());
        viewClasses.put(ActivityActualExpected.class.getCanonicalName(), getText(R.string.screen_title_actual_expected).toString());
        viewClasses.put(ActivityInjectorsAdjustments.class.getCanonicalName(), getText(R.string.screen_title_injectors_adjustments).toString());

        RadioGroup radioGroup = new RadioGroup(this);
        for (final String classCode : viewClasses.keySet()) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setText(viewClasses.get(classCode));
            // The field changes as soon as a button is checked, so closing the dialog any way
            // other than Cancel keeps the last pick. No button starts checked, even if a start
            // view was stored.
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    autoConnectViewClass = classCode;
                }
            });
            radioGroup.addView(radioButton);

        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setTitle(getString(R.string.lbl_start_view));
        alert.setView(radioGroup);
        // OK only closes the dialog, because the choice was already recorded by the checked-change
        // listener.
        alert.setPositiveButton(getString(R.string.btn_ok), (dialog, whichButton) ->
                dialog.cancel());
        alert.setNegativeButton(getString(R.string.btn_cancel), (dialog, whichButton) -> {
            dialog.cancel();
            // Cancel clears the start view but leaves the autoconnect checkbox checked.
            autoConnectViewClass = null;
        });

        alert.show();
    }

    private void selectAdapterType(final AdapterType at) {
        try {
            final RadioGroup rgAdapterType = (RadioGroup) findViewById(R.id.rg_adapter_type);
            // Unlike a click, RadioGroup.check selects by id from code and unchecks the group's
            // other buttons.
            rgAdapterType.check(ADAPTER_ID_PREF + at.ordinal());
        } catch (Exception e) {
            log.error("Cannot select adapter", e);
        }
    }

    private void readConfig() {
        final AppConfig appConfig = AppConfig.getInstance(this);

        btDeviceMac = appConfig.getString(ConfigKey.BT_ADAPTER_MAC);
        btDeviceName = appConfig.getString(ConfigKey.BT_ADAPTER_NAME);
        wifiDeviceIp = appConfig.getString(ConfigKey.WIFI_ADAPTER_IP);
        wifiDevicePort = appConfig.getInt(ConfigKey.WIFI_ADAPTER_PORT);
        final RadioGroup rgConnectionType = (RadioGroup) findViewById(R.id.rg_connection_type);
        // A missing or unrecognised stored name gives null from ofNullable, and the group is then
        // left with nothing checked.
        final ConnectionType connectionType = ConnectionType.ofNullable(appConfig.getString(ConfigKey.CONNECTION_TYPE_ID));
        if (connectionType != null) {
            rgConnectionType.check(CONN_ID_PREF + connectionType.ordinal());
        }

        final RadioGroup rgAdapterType = (RadioGroup) findViewById(R.id.rg_adapter_type);
        final AdapterType adapterType = AdapterType.ofNullable(appConfig.getString(ConfigKey.ADAPTER_TYPE_ID));
        if (adapterType != null) {
            rgAdapterType.check(ADAPTER_ID_PREF + adapterType.ordinal());
        }

        final RadioGroup rgProtocolType = (RadioGroup) findViewById(R.id.rg_protocol_type);
        final ProtocolType protocolType = ProtocolType.ofNullable(appConfig.getString(ConfigKey.PROTOCOL_TYPE_ID));
        if (protocolType != null) {
            rgProtocolType.check(PROTOCOL_ID_PREF + protocolType.ordinal());
        }

        final CheckBox cbAutoconnect = (CheckBox) findViewById(R.id.cb_autoconnect);
        // The stored state is applied before the listener is attached, so restoring a checked
        // autoconnect does not pop up the start-view dialog.
        cbAutoconnect.setChecked(appConfig.getBoolean(ConfigKey.AUTOCONNECT));
        cbAutoconnect.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                promptForStartView();
            }
        });
        autoConnectViewClass = appConfig.getString(ConfigKey.AUTOCONNECT_START_VIEW_CLASS);

        final RadioGroup rgDriverType = (RadioGroup) findViewById(R.id.rg_usb_driver_type);
        final UsbDriverType driverType = UsbDriverType.ofNullable(appConfig.getString(ConfigKey.USB_DRIVER_TYPE_ID));
        if (driverType != null) {
            rgDriverType.check(DRIVER_ID_PREF + driverType.ordinal());
        }

        ((CheckBox) findViewById(R.id.cb_elm_custom_wakeup)).setChecked(appConfig.getBoolean(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP));

        final Spinner spinner = (Spinner) findViewById(R.id.elm_dcan_mode_spinner);
        final ArrayAdapter<AdapterProperties.ElmDcanMode> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                AdapterProperties.ElmDcanMode.values());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        final AdapterProperties.ElmDcanMode elmDcanMode = AdapterProperties.ElmDcanMode.ofNullable(appConfig.getString(ConfigKey.ADAPTER_ELM_DCAN_MODE));
        if (elmDcanMode != null) {
            // The spinner adapter lists ElmDcanMode.values() in order, so the constant's ordinal
            // is its spinner position.
            spinner.setSelection(elmDcanMode.ordinal());
        }

        final CheckBox cbDataBlocks = (CheckBox) findViewById(R.id.cb_live_data_blocks);
        cbDataBlocks.setChecked(appConfig.getBoolean(ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE));

        final EditText txtAdapterTimeout = (EditText) findViewById(R.id.input_adapter_timeout);
        // RangeFilter limits what can be typed to the range 0 to 1020.
        txtAdapterTimeout.setFilters(new InputFilter[]{new RangeFilter(0.0, 1020.0)});
        txtAdapterTimeout.setText(String.valueOf(appConfig.getInt(ConfigKey.ADAPTER_TIMEOUT)));

    }

    private ConnectionType getSelectedConnectionType() {
        final RadioGroup rgConnectionType = (RadioGroup) findViewById(R.id.rg_connection_type);
        final int connection = rgConnectionType.getCheckedRadioButtonId() - CONN_ID_PREF;
        if (connection < 0) {
            return null;
        }
        // This uses values() in the same order as the CONNECTIONS array the buttons were built
        // from, so the decoded index points back to the checked constant.
        return ConnectionType.values()[connection];
    }

    /**
     * Callers must run validateSettings first. The adapter and protocol indexes are used without a
     * range check, and connection.name() needs a checked connection.
     */
    private void saveSettings() {
        final ConnectionType connection = getSelectedConnectionType();

        final RadioGroup rgAdapterType = (RadioGroup) findViewById(R.id.rg_adapter_type);
        final int adapter = rgAdapterType.getCheckedRadioButtonId() - ADAPTER_ID_PREF;
        final AdapterType adapterType = AdapterType.values()[adapter];

        final RadioGroup rgProtocolType = (RadioGroup) findViewById(R.id.rg_protocol_type);
        final int protocolTypeCode = rgProtocolType.getCheckedRadioButtonId() - PROTOCOL_ID_PREF;
        final ProtocolType protocolType = ProtocolType.values()[protocolTypeCode];

        final RadioGroup rgDriverType = (RadioGroup) findViewById(R.id.rg_usb_driver_type);
        final int driverType = rgDriverType.getCheckedRadioButtonId() - DRIVER_ID_PREF;
        // With no driver checked the index is negative, and Auto is stored instead.
        final UsbDriverType usbDriverType = driverType < 0 ? UsbDriverType.Auto : UsbDriverType.values()[driverType];

        final boolean elmCustomWakeup = ((CheckBox) findViewById(R.id.cb_elm_custom_wakeup)).isChecked();

        final Spinner elmDcanMode = ((Spinner) findViewById(R.id.elm_dcan_mode_spinner));
        // For an ArrayAdapter the item id is the position, and -1 means nothing is selected, which
        // falls back to MODE1.
        final AdapterProperties.ElmDcanMode dcanModeValue = elmDcanMode.getSelectedItemId() > -1
                ? AdapterProperties.ElmDcanMode.values()[(int) elmDcanMode.getSelectedItemId()]
                : AdapterProperties.ElmDcanMode.MODE1;

        final boolean liveDataBlockMode = ((CheckBox) findViewById(R.id.cb_live_data_blocks)).isChecked();
        int adapterTimeout;
        final EditText textAdapterTimeout = (EditText) findViewById(R.id.input_adapter_timeout);
        try {
            // An empty or non-numeric field, for example "", throws NumberFormatException, and the
            // medium timeout is stored instead.
            adapterTimeout = Integer.parseInt(textAdapterTimeout.getText().toString());
        } catch (Exception e) {
            adapterTimeout = Const.ADAPTER_TIMEOUT_MEDIUM;
        }

        final AppConfig appConfig = AppConfig.getInstance(this);

        // The device and address fields are written as they currently stand, even when the chosen
        // transport does not use them.
        appConfig.setValue(ConfigKey.BT_ADAPTER_MAC, btDeviceMac);
        appConfig.setValue(ConfigKey.BT_ADAPTER_NAME, btDeviceName);
        appConfig.setValue(ConfigKey.WIFI_ADAPTER_IP, wifiDeviceIp);
        appConfig.setValue(ConfigKey.WIFI_ADAPTER_PORT, wifiDevicePort);
        appConfig.setValue(ConfigKey.CONNECTION_TYPE_ID, connection.name());
        appConfig.setValue(ConfigKey.ADAPTER_TYPE_ID, adapterType.name());
        appConfig.setValue(ConfigKey.PROTOCOL_TYPE_ID, protocolType.name());
        final CheckBox cbAutoconnect = (CheckBox) findViewById(R.id.cb_autoconnect);
        appConfig.setValue(ConfigKey.AUTOCONNECT, cbAutoconnect.isChecked());
        appConfig.setValue(ConfigKey.AUTOCONNECT_START_VIEW_CLASS, autoConnectViewClass);
        appConfig.setValue(ConfigKey.USB_DRIVER_TYPE_ID, usbDriverType.name());
        appConfig.setValue(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP, elmCustomWakeup);
        appConfig.setValue(ConfigKey.ADAPTER_ELM_DCAN_MODE, dcanModeValue.name());
        appConfig.setValue(ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE, liveDataBlockMode);
        appConfig.setValue(ConfigKey.ADAPTER_TIMEOUT, adapterTimeout);
        // All the values above are persisted together by the single saveConfig call.
        appConfig.saveConfig();
    }

    private void connect() {
        // ActivityConnection reads the mode from the extra as a ConnectMode name.
        goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, ConnectMode.CONNECT_CAR.name());
    }

    private void disconnect() {
        goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, ConnectMode.DISCONNECT.name());
    }

    private void goToActivity(final Class<?> targetClazz, final String paramName, final String paramValue) {
        final Intent intent = new Intent(getBaseContext(), targetClazz);
        if (StringUtils.isNotBlank(paramName)) {
            intent.putExtra(paramName, paramValue);
        }
        // REORDER_TO_FRONT brings an existing ActivityConnection forward instead of stacking a new
        // one, and finish then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);

        finish();
    }

    private void btDeviceSelectionDialog(final boolean ble) {
        // Without the connect permission, the request goes out and the dialog is reopened from
        // onRequestPermissionsResult, using a request code that remembers the BLE flag.
        if (!AppPermissionsHelper.isBluetoothConnectGranted(this)) {
            AppPermissionsHelper.requestBluetoothPermissions(this, ble ? BLE_PERM_REQ_ID : BT_PERM_REQ_ID);
            return;
        }
        final List<String> deviceAliases = new ArrayList<>();
        final List<CharSequence> deviceNamePresented = new ArrayList<>();
        final List<String> deviceMacs = new ArrayList<>();
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Toaster.toast(this, "No Bluetooth radio");
            return;
        }
        if (!btAdapter.isEnabled()) {
            // The radio is asked to turn on and the method returns; the receiver reopens this
            // dialog when STATE_ON is broadcast.
            enableBtRadio(btAdapter);
            return;
        }

        for (final BluetoothDevice device : btAdapter.getBondedDevices()) {
            // In BLE mode only classic-only devices are left out, and in classic mode only LE-only
            // devices are left out. Dual-mode and unknown-type devices appear in both lists.
            if (!(ble && device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
                    && !(!ble && device.getType() == BluetoothDevice.DEVICE_TYPE_LE)) {
                // The three lists are filled together, so one position gives a device's alias, its
                // display text and its MAC.
                final String deviceAlias = getBtDeviceAlias(device);
                deviceAliases.add(deviceAlias);
                deviceNamePresented.add(deviceAlias + "\n" + device.getAddress());
                deviceMacs.add(device.getAddress());
            }
        }
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice,
                deviceNamePresented.toArray(new CharSequence[deviceNamePresented.size()]));

        // indexOf returns -1 when the stored MAC is not among the listed devices, and the list
        // then opens with no item checked.
        builderSingle.setSingleChoiceItems(arrayAdapter, deviceMacs.indexOf(btDeviceMac), (dialog, which) -> {
            dialog.dismiss();
            // The checked position is the tapped row, so it indexes the parallel lists; the
            // selection lives only in the fields until a save.
            final int checkedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            btDeviceMac = deviceMacs.get(checkedItemPosition);
            btDeviceName = deviceAliases.get(checkedItemPosition);
            showBtDeviceName();
        });
        builderSingle.setTitle(R.string.msg_bt_dev_choose);
        builderSingle.setIcon(R.drawable.outline_settings_bluetooth_24);
        builderSingle.setPositiveButton(R.string.btn_cancel, null);
        // The negative button is used to open the system Bluetooth settings so a new adapter can
        // be paired; the positive button only closes the dialog.
        builderSingle.setNegativeButton(R.string.btn_add_device, (dialog, which) -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
        builderSingle.show();
    }

    private void netAdapterAddressDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.msg_wifi_dev_choose);

        final EditText etIp = new EditText(this);
        etIp.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        etIp.setHint(R.string.msg_wifi_dev_ip);
        etIp.setText(wifiDeviceIp);
        final EditText etPort = new EditText(this);
        etPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPort.setHint(R.string.msg_wifi_dev_port);
        etPort.setText(String.valueOf(wifiDevicePort));
        final LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(etIp);
        contentLayout.addView(etPort);

        builderSingle.setView(contentLayout);

        builderSingle.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            // The address must be non-empty and the port at least two characters that parse as an
            // int: "7" is rejected and "35000" becomes 35000. On rejection the fields keep their
            // previous values.
            if (etIp.getText().length() < 1) {
                etIp.setError("!");
                return;
            }
            if (etPort.getText().length() < 2) {
                etPort.setError("!");
                return;
            }
            final int port;
            try {
                port = Integer.parseInt(etPort.getText().toString());
            } catch (NumberFormatException e) {
                etPort.setError("!");
                return;
            }
            wifiDeviceIp = etIp.getText().toString();
            wifiDevicePort = port;
            showWiFiDeviceName();
        });
        builderSingle.setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.cancel());

        builderSingle.show();
    }

    private void enableBtRadio(BluetoothAdapter btAdapter) {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system enable prompt is started with request code 1. The loop then polls the bonded
        // devices up to 20 times, 100 ms apart, blocking the calling thread for at most about 2
        // seconds and stopping early once any device is listed.
        startActivityForResult(enableBtIntent, 1);
        for (int timeout = 0; timeout < 20 && btAdapter.getBondedDevices().isEmpty(); timeout++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    private String getBtDeviceAlias(final BluetoothDevice dev) {
        try {
            // getAlias is called by reflection. A null result or any failure falls back to
            // getName.
            final Object objName = dev.getClass().getMethod("getAlias").invoke(dev);
            if (objName == null || objName.toString() == null) {
                return dev.getName();
            } else {
                return objName.toString();
            }
        } catch (final Exception e) {
            log.warn("Cannot get Bluetooth device name", e);
        }
        return dev.getName();
    }

    /**
     * Loads the stored profile list from JSON, adds the profile, and writes the whole list back.
     * Any failure is logged and not rethrown, so callers cannot tell whether it was saved.
     */
    public static void saveCarConnectionProfile(final Context context, CarConnectionProfile carConnectionProfile) {
        final AppConfig appConfig = AppConfig.getInstance(context);
        try {
            CarConnectionProfileManager profileManager = new CarConnectionProfileManager();
            profileManager.fromJson(appConfig.getString(ConfigKey.CAR_CONN_PROFILES));
            profileManager.addProfile(carConnectionProfile);
            appConfig.setValue(ConfigKey.CAR_CONN_PROFILES, profileManager.toJson());
            appConfig.saveConfig();
        } catch (final Exception e) {
            log.warn("Cannot save car profile", e);
        }
    }

    /**
     * Copies only adapter type, protocol, DCAN mode and network address from the profile; every
     * other stored setting is kept. A null enum in the profile throws at .name(), is logged, and
     * saveConfig is skipped.
     */
    public static void updateConnectionSettings(final Context context, final CarConnectionProfile carConnectionProfile) {
        final AppConfig appConfig = AppConfig.getInstance(context);
        try {
            appConfig.setValue(ConfigKey.ADAPTER_TYPE_ID, carConnectionProfile.getAdapterType().name());
            appConfig.setValue(ConfigKey.PROTOCOL_TYPE_ID, carConnectionProfile.getProtocolType().name());
            appConfig.setValue(ConfigKey.ADAPTER_ELM_DCAN_MODE, carConnectionProfile.getElmDcanMode().name());
            appConfig.setValue(ConfigKey.WIFI_ADAPTER_IP, carConnectionProfile.getWifiDeviceIp());
            appConfig.setValue(ConfigKey.WIFI_ADAPTER_PORT, carConnectionProfile.getWifiDevicePort());
            appConfig.saveConfig();
        } catch (final Exception e) {
            log.warn("Cannot save connection settings", e);
        }
    }

    /**
     * Starts from the stored configuration. DCAN mode and protocol are replaced only when the
     * connected adapter exposes them, while connection type, car and Bluetooth fields always come
     * from AppConfig.
     */
    public static CarConnectionProfile getCurrentCarProfile(final Context context) {
        final AppConfig appConfig = AppConfig.getInstance(context);
        final AppContext appCtx = AppContext.getInstance();
        AdapterType adapterType = AdapterType.ofNullable(appConfig.getString(ConfigKey.ADAPTER_TYPE_ID));
        ProtocolType protocolType = ProtocolType.ofNullable(appConfig.getString(ConfigKey.PROTOCOL_TYPE_ID));
        ElmDcanMode dcanMode = ElmDcanMode.ofNullable(appConfig.getString(ConfigKey.ADAPTER_ELM_DCAN_MODE));
        String wifiDeviceIp = appConfig.getString(ConfigKey.WIFI_ADAPTER_IP);
        int wifiDevicePort = appConfig.getInt(ConfigKey.WIFI_ADAPTER_PORT);
        if (appCtx.isCarConnected()) {
            // While connected, the live adapter configuration takes precedence over the stored one
            adapterType = appCtx.getAdapter().getAdapterType();
            if (appCtx.getAdapter().getAdapterProperties() != null) {
                dcanMode = appCtx.getAdapter().getAdapterProperties().getElmDcanMode();
            }
            if (appCtx.getAdapter().getProtocol() != null) {
                protocolType = appCtx.getAdapter().getProtocol().getType();
            }
            wifiDeviceIp = appCtx.getNetAdapterIp();
            wifiDevicePort = appCtx.getNetAdapterPort();
        }
        final CarConnectionProfile carConnectionProfile = new CarConnectionProfile();
        carConnectionProfile.setConnectionType(ConnectionType.ofNullable(appConfig.getString(ConfigKey.CONNECTION_TYPE_ID)));
        carConnectionProfile.setAdapterType(adapterType);
        carConnectionProfile.setProtocolType(protocolType);
        carConnectionProfile.setElmDcanMode(dcanMode);
        carConnectionProfile.setWifiDeviceIp(wifiDeviceIp);
        carConnectionProfile.setWifiDevicePort(wifiDevicePort);

        carConnectionProfile.setSeries(CarSeries.ofNullable(appConfig.getString(ConfigKey.CAR_SERIES)));
        carConnectionProfile.setModel(CarModel.ofNullable(appConfig.getString(ConfigKey.CAR_MODEL)));
        carConnectionProfile.setYear(appConfig.getInt(ConfigKey.CAR_YEAR));
        carConnectionProfile.setEngine(CarEngine.ofNullable(appConfig.getString(ConfigKey.CAR_ENGINE)));
        carConnectionProfile.setBtDeviceName(appConfig.getString(ConfigKey.BT_ADAPTER_NAME));
        carConnectionProfile.setBtDeviceMac(appConfig.getString(ConfigKey.BT_ADAPTER_MAC));
        carConnectionProfile.setLiveDataBlockMode(appConfig.getBoolean(ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE));
        carConnectionProfile.setElmCustomWakeup(appConfig.getBoolean(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP));
        carConnectionProfile.setAdapterTimeout(appConfig.getInt(ConfigKey.ADAPTER_TIMEOUT));
        carConnectionProfile.setUsbDriverType(UsbDriverType.ofNullable(appConfig.getString(ConfigKey.USB_DRIVER_TYPE_ID)));
        carConnectionProfile.setAutoConnect(appConfig.getBoolean(ConfigKey.AUTOCONNECT));
        carConnectionProfile.setAutoConnectView(appConfig.getString(ConfigKey.AUTOCONNECT_START_VIEW_CLASS));

        return carConnectionProfile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both Bluetooth request codes share one branch, and only the first result is checked. On
        // grant the dialog reopens in BLE mode when the code was BLE_PERM_REQ_ID.
        switch (requestCode) {
            case BT_PERM_REQ_ID:
            case BLE_PERM_REQ_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log.info("Bluetooth permission has been granted");
                    btDeviceSelectionDialog(requestCode == BLE_PERM_REQ_ID);
                } else {
                    log.info("No bluetooth permissions");
                    Toaster.toast(this, getText(R.string.msg_bo_bluetooth_permission));
                }
            }
        }

    }
}

/*
 * Lists the saved car connection profiles, parsed from JSON stored in AppConfig, and lets the user
 * connect, rename or delete them. Each profile takes two table rows: one holds a radio button that
 * connects, plus edit and delete buttons, and the other shows connection details and also connects
 * when tapped. Connecting copies the profile into single config keys, saves them, opens the
 * connection activity and finishes the host activity. Renaming and deleting write the manager's
 * list back as JSON, save it and rebuild the table from config.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.log4j.Logger;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfile;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.ConnectionType;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;

/**
 * This class displays list of last used car connection profiles. {@see pl.pw.btool.config.CarConnectionProfile}
 */
public class ActivityCarProfileSelection extends Fragment {

    private final static Logger log = Log4jHelper.getLogger(ActivityCarProfileSelection.class);

    /**
     * The manager's list is re-parsed from config on every table rebuild; renames and removals
     * change it before it is serialized back.
     */
    private CarConnectionProfileManager profileManager;
    private AppConfig cfg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_car_profile_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Config and profiles are loaded here, after the view exists, because setupTable needs the
        // table view.
        cfg = AppConfig.getInstance(this.getContext());
        profileManager = new CarConnectionProfileManager();
        profileManager.fromJson(cfg.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));
        setupTable();
    }

    /**
     * getView() is null before onCreateView returns and after the view is destroyed, so this works
     * only from onViewCreated onward.
     */
    private View findViewById(int id) {
        return this.getView().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The mode is passed by enum name. The host activity is finished after starting the connection
     * screen, so Back does not return to this list.
     */
    private void goToConnectActivity(final ActivityConnection.ConnectMode connectMode, final String carProfileName) {
        final Intent intent = new Intent(getContext(), ActivityConnection.class);
        intent.putExtra(ActivityConnection.PARAM_CONNECT_MODE, connectMode.name());
        intent.putExtra(ActivityConnection.PARAM_CAR_PROFILE, carProfileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Re-reads the profiles from config and clears the table before building, so the table always
     * shows the saved state. Profile i gets rows 10000+i and 20000+i, radio button 11000+i and
     * detail text 21000+i; the second profile uses 10001, 11001, 20001 and 21001. Both rows of a
     * profile share one colour, so the colours alternate per profile pair.
     */
    private void setupTable() {
        profileManager.fromJson(cfg.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));
        List<CarConnectionProfile> profiles = profileManager.getProfiles();
        TableLayout scrollTable = (TableLayout) findViewById(R.id.tbl_car_profiles);
        scrollTable.removeAllViews();

        int colorEven = AppResources.getThemeColor(getContext(), R.attr.rowEvenColor);
        int colorOdd = AppResources.getThemeColor(getContext(), R.attr.rowOddColor);

        int rowCnt = -1;
        for (final CarConnectionProfile profile : profiles) {
            rowCnt++;

            TableRow tr = new TableRow(getContext());
            tr.setId(10000 + rowCnt);
            tr.setBackgroundColor(rowCnt % 2 == 0 ? colorEven : colorOdd);
            tr.setGravity(Gravity.CENTER_VERTICAL);
            scrollTable.addView(tr);

            final RadioButton profileTV = new RadioButton(getContext());
            profileTV.setId(11000 + rowCnt);
            profileTV.setTextSize(AppResources.getFontSize(getContext(), R.attr.font_medium));
            // Falls back to the car info when the profile has no name.
            profileTV.setText(profile.getName() == null ? profile.getCarInfo() : profile.getName());
            // Only checking a button starts a connect. Each button sits in its own row rather than
            // in a RadioGroup, so checking one does not uncheck the others.
            profileTV.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    connectProfile(profile);
                }
            });
            tr.addView(profileTV);

            final ImageButton editBtn = new ImageButton(getContext());
            editBtn.setImageResource(R.drawable.ic_baseline_edit_24px);
            editBtn.setOnClickListener(v -> {
                editProfileDialog(profile);
            });
            tr.addView(editBtn);

            final ImageButton delBtn = new ImageButton(getContext());
            delBtn.setImageResource(R.drawable.ic_baseline_delete_24px);
            delBtn.setOnClickListener(v -> {
                removeProfile(profile);
            });
            tr.addView(delBtn);

            // The second row of the profile holds the connection details and connects on a tap.
            tr = new TableRow(getContext());
            tr.setId(20000 + rowCnt);
            tr.setBackgroundColor(rowCnt % 2 == 0 ? colorEven : colorOdd);
            scrollTable.addView(tr);

            tr.setOnClickListener(v -> {
                connectProfile(profile);
            });

            final TextView valueTV = new TextView(getContext());
            valueTV.setId(21000 + rowCnt);
            valueTV.setText(profile.getConnectionInfo());
            valueTV.setTextSize(AppResources.getFontSize(getContext(), R.attr.font_small));
            // The left indent sets the details apart, and the bottom padding spaces one profile
            // from the next.
            valueTV.setPadding(20, 0, 5, 20);
            tr.addView(valueTV);
        }
    }

    /**
     * A missing connection type is set to Bluetooth on the profile object itself. Year, addresses,
     * timeout and flags are written as they are. USB driver and ELM DCAN mode are written only
     * when set, so otherwise the earlier config values for those keys stay.
     */
    private void connectProfile(final CarConnectionProfile profile) {
        final AppConfig cfg = AppConfig.getInstance(getContext());
        try {
            if (profile.getConnectionType() == null) {
                profile.setConnectionType(ConnectionType.BT);
            }

            // A null series, model, engine, adapter type or protocol type throws
            // NullPointerException before any value is written. The catch then skips saveConfig
            // and connectCar, logs the profile, tells the user and rebuilds the table.
            if (profile.getSeries() == null || profile.getModel() == null || profile.getEngine() == null
                    || profile.getAdapterType() == null || profile.getProtocolType() == null) {
                throw new NullPointerException();
            }
            cfg.setValue(AppConfig.ConfigKey.CAR_SERIES, profile.getSeries().name());
            cfg.setValue(AppConfig.ConfigKey.CAR_MODEL, profile.getModel().name());
            cfg.setValue(AppConfig.ConfigKey.CAR_ENGINE, profile.getEngine().name());
            cfg.setValue(AppConfig.ConfigKey.CAR_YEAR, profile.getYear());

            cfg.setValue(AppConfig.ConfigKey.CONNECTION_TYPE_ID, profile.getConnectionType().name());
            cfg.setValue(AppConfig.ConfigKey.ADAPTER_TYPE_ID, profile.getAdapterType().name());
            cfg.setValue(AppConfig.ConfigKey.PROTOCOL_TYPE_ID, profile.getProtocolType().name());

            cfg.setValue(AppConfig.ConfigKey.BT_ADAPTER_MAC, profile.getBtDeviceMac());
            cfg.setValue(AppConfig.ConfigKey.BT_ADAPTER_NAME, profile.getBtDeviceName());

            cfg.setValue(AppConfig.ConfigKey.WIFI_ADAPTER_IP, profile.getWifiDeviceIp());
            cfg.setValue(AppConfig.ConfigKey.WIFI_ADAPTER_PORT, profile.getWifiDevicePort());
            cfg.setValue(AppConfig.ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP, profile.isElmCustomWakeup());
            cfg.setValue(AppConfig.ConfigKey.ADAPTER_TIMEOUT, profile.getAdapterTimeout());
            cfg.setValue(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE, profile.isLiveDataBlockMode());

            if (profile.getUsbDriverType() != null) {
                cfg.setValue(AppConfig.ConfigKey.USB_DRIVER_TYPE_ID, profile.getUsbDriverType().name());
            }

            if (profile.getElmDcanMode() != null) {
                cfg.setValue(AppConfig.ConfigKey.ADAPTER_ELM_DCAN_MODE, profile.getElmDcanMode().name());
            }

            cfg.setValue(AppConfig.ConfigKey.AUTOCONNECT, profile.isAutoConnect());
            cfg.setValue(AppConfig.ConfigKey.AUTOCONNECT_START_VIEW_CLASS, profile.getAutoConnectView());
            // All keys are saved before the connection activity is started.
            cfg.saveConfig();

            connectCar(profile.getName());

        } catch (NullPointerException e) {
            log.error("Invalid car profile: " + profile);
            Toast.makeText(getContext(), "Invalid car profile", Toast.LENGTH_LONG).show();
            // Rebuilding also clears the radio button the user just checked.
            setupTable();
        }
    }

    /**
     * Removes the profile, saves the remaining list as JSON and rebuilds the table from the saved
     * config.
     */
    private void removeProfile(final CarConnectionProfile profile) {
        profileManager.removeProfile(profile);
        cfg.setValue(AppConfig.ConfigKey.CAR_CONN_PROFILES, profileManager.toJson());
        cfg.saveConfig();
        setupTable();
    }

    /**
     * Opens a text dialog pre-filled with the current label. An empty entry is stored as an empty
     * name, which is not null, so the car-info fallback in the label no longer applies.
     */
    private void editProfileDialog(final CarConnectionProfile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        final EditText input = new EditText(getContext());
        input.setText(profile.getName() == null ? profile.getCarInfo() : profile.getName());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            profile.setName(input.getText().toString());
            cfg.setValue(AppConfig.ConfigKey.CAR_CONN_PROFILES, profileManager.toJson());
            cfg.saveConfig();
            setupTable();
        });
        // Cancel only closes the dialog and changes nothing.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Reconnect mode is used when a car connection already exists, otherwise connect mode.
     */
    private void connectCar(String connectedDeviceName) {
        if (AppContext.getInstance().isCarConnected()) {
            goToConnectActivity(ActivityConnection.ConnectMode.RECONNECT_CAR, connectedDeviceName);
        } else {
            goToConnectActivity(ActivityConnection.ConnectMode.CONNECT_CAR, connectedDeviceName);
        }
    }


}

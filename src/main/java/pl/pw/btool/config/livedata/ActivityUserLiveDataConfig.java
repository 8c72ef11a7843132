/*
 * Screen for editing the user-defined live-data parameter bound to one live-data request. The
 * request comes from the LD_REQUEST intent extra. readConfig loads the JSON list stored in
 * AppConfig and fills the form from the matching entry, or from defaults. On save,
 * saveConfigAndReturn rebuilds the whole list keyed by request, replaces this request's entry,
 * writes the JSON back and closes.
 */
package pl.pw.btool.config.livedata;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import pl.pw.btool.R;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;

public class ActivityUserLiveDataConfig extends AppCompatActivity {

    /**
     * Intent extra key whose value must be a name that MotorEcu.LiveDataRequest.ofNullable
     * accepts.
     */
    public final static String PARAM_LD_REQUEST = "LD_REQUEST";

    private MotorEcu.LiveDataRequest ldRequestType;
    private UserLiveDataSerializer serializer = new UserLiveDataSerializer();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_user_live_data_config);

        String sRequestType = getIntent().getStringExtra(PARAM_LD_REQUEST);
        // An unknown or missing extra leaves this null, which readConfig checks before touching
        // the views.
        ldRequestType = MotorEcu.LiveDataRequest.ofNullable(sRequestType);
        if (ldRequestType == null) {
            this.finish();
        }

        // These calls still run after finish(), so readConfig carries its own null guard.
        setupIU();
        readConfig();
    }

    private void setupIU() {
        ((Button) findViewById(R.id.btn_save_config)).setOnClickListener((v) -> saveConfigAndReturn());
    }

    private void readConfig() {
        if (ldRequestType == null) {
            return;
        }

        AppConfig config = AppConfig.getInstance(this);
        String json = config.getString(AppConfig.ConfigKey.USER_LIVE_DATA_JSON);
        // Defaults shown for a request with no stored entry: multiplier 1.0, offset 0.0, address
        // "00 00", UINT_8 and no unit.
        UserLiveDataParam param = new UserLiveDataParam();
        param.setMultiplier(1.0);
        param.setOffset(0.0);
        param.setAddress("00 00");
        param.setDataType(NumberType.UINT_8);
        param.setUnit(MeasurementUnit.NONE);

        // The first stored entry with this request wins; a stored list with no match keeps the
        // defaults.
        for (UserLiveDataParam p : serializer.fromJson(json)) {
            if (p.getRequest() == ldRequestType) {
                param = p;
                break;
            }
        }

        ((TextView) findViewById(R.id.tv_uldp_request_name)).setText(ldRequestType.getName());
        ((EditText) findViewById(R.id.input_uldp_name)).setText(param.getName());
        ((EditText) findViewById(R.id.input_uldp_address)).setText(param.getAddress());
        ((EditText) findViewById(R.id.input_uldp_multiplier)).setText(String.valueOf(param.getMultiplier()));
        ((EditText) findViewById(R.id.input_uldp_offset)).setText(String.valueOf(param.getOffset()));

        Spinner spinner = findViewById(R.id.input_uldp_data_type);
        populateSpinner(spinner, NumberType.values(), param.getDataType());

        spinner = findViewById(R.id.input_uldp_unit);
        populateSpinner(spinner, MeasurementUnit.values(), param.getUnit());
    }

    /**
     * Selects the item identical to selected, compared with ==, which suits enum constants. If
     * nothing matches, for example when selected is null, the selection stays at position 0.
     */
    private <T> void populateSpinner(Spinner spinner, T[] items, T selected) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        for (int i=0; i<items.length; i++) {
            if (items[i] == selected) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    private void saveConfigAndReturn() {
        String name = ((EditText) findViewById(R.id.input_uldp_name)).getText().toString();
        String address = ((EditText) findViewById(R.id.input_uldp_address)).getText().toString();
        // Replacing commas lets decimal-comma input parse: "1,5" becomes "1.5", which gives 1.5.
        String multiplier = ((EditText) findViewById(R.id.input_uldp_multiplier)).getText().toString().replace(",", ".");
        String offset = ((EditText) findViewById(R.id.input_uldp_offset)).getText().toString().replace(",", ".");
        NumberType dataType = (NumberType) ((Spinner)findViewById(R.id.input_uldp_data_type)).getSelectedItem();
        MeasurementUnit unit = (MeasurementUnit) ((Spinner)findViewById(R.id.input_uldp_unit)).getSelectedItem();

        UserLiveDataParam param = new UserLiveDataParam();
        param.setRequest(ldRequestType);
        param.setName(name);
        param.setAddress(address);
        try {
            param.setMultiplier(Double.parseDouble(multiplier));
            param.setOffset(Double.parseDouble(offset));
        } catch (NumberFormatException e) {
            // A non-numeric multiplier or offset returns here, so nothing is saved and the screen
            // stays open.
            return;
        }
        param.setUnit(unit);
        param.setDataType(dataType);

        AppConfig config = AppConfig.getInstance(this);
        String json = config.getString(AppConfig.ConfigKey.USER_LIVE_DATA_JSON);

        // Keying by request removes duplicates from the stored list; a later entry for the same
        // request replaces an earlier one.
        Map<MotorEcu.LiveDataRequest, UserLiveDataParam> cfg = new HashMap<>();
        for (UserLiveDataParam p : serializer.fromJson(json)) {
            cfg.put(p.getRequest(), p);
        }

        // The edited entry replaces any stored entry for this request. Entries for other requests
        // are written back unchanged.
        cfg.put(param.getRequest(), param);
        // The saved order follows HashMap iteration, so the order in the stored list is not kept.
        String cfgJson = serializer.toJson(cfg.values());

        config.setValue(AppConfig.ConfigKey.USER_LIVE_DATA_JSON, cfgJson);
        config.saveConfig();

        finish();
    }
}

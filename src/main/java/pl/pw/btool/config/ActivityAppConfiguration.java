package pl.pw.btool.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.R;
import pl.pw.btool.ui.RangeFilter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.ui.UiFontStyle;
import pl.pw.btool.ui.UiTheme;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.interf.livedata.units.UnitsSet;

/**
 * Activity for configuring various application settings.
 * Allows setting home directory, logging options, units set, theme and font style.
 */
public class ActivityAppConfiguration extends AppCompatActivity {

    /**
     * Base ID for unit set radio buttons. Unit set ordinal will be added to this.
     */
    private static final int UNITS_ID_PREF = 2000;
    /**
     * Base ID for theme radio buttons. Theme ordinal will be added to this.
     */
    private static final int THEMES_ID_PREF = 3000;
    /**
     * Base ID for font style radio buttons. Style ordinal will be added to this.
     */
    private static final int FONT_STYLES_ID_PREF = 4000;

    /**
     * Attaches the base context. Required for applying persisted locale.
     * @param newBase The new base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The persisted locale is applied by wrapping the context before the superclass attaches
        // it, so resources loaded by this activity use that locale.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Called when the activity is first created.
     * Initializes layout, applies selected theme, and sets up UI elements.
     *
     * @param savedInstanceState Bundle containing the activity's previously saved state, or null if none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate but before setContentView, so whatever the theme switch
        // sets is in place when the layout is inflated.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_app_configuration);
        // setupIU must run before readConfig, because readConfig checks radio buttons by IDs that
        // only exist once setupIU has added them.
        setupIU();
        readConfig();
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Initializes and configures UI components (buttons, radio groups).
     * Populates radio groups for units, themes, and font styles.
     */
    private void setupIU() {
        Button cfgBtn = (Button) findViewById(R.id.btn_save_config);
        cfgBtn.setOnClickListener(v -> saveConfigAndReturn());

        RadioGroup unitsRbGroup = (RadioGroup) findViewById(R.id.rg_units_set);
        // Button ID is ordinal plus UNITS_ID_PREF, e.g. ordinal 2 gives 2002; saveConfigAndReturn
        // subtracts the same base to get back to the constant. Each enum must stay under 1000
        // constants or its IDs run into the next base.
        for (UnitsSet us : UnitsSet.values()) {
            RadioButton lrb = new RadioButton(this);
            lrb.setText(us.name());
            // The value is stored by name, so reordering constants changes button IDs but not what
            // is saved.
            lrb.setId(us.ordinal() + UNITS_ID_PREF);
            lrb.setTextSize(18);
            unitsRbGroup.addView(lrb);
        }

        RadioGroup themesRbGroup = (RadioGroup) findViewById(R.id.ui_theme_rg);
        for (UiTheme theme : UiTheme.values()) {
            RadioButton lrb = new RadioButton(this);
            // Themes show a localized string, while unit sets and font styles show the raw
            // constant name.
            lrb.setText(getText(theme.getStringId()));
            lrb.setId(theme.ordinal() + THEMES_ID_PREF);
            lrb.setTextSize(18);
            themesRbGroup.addView(lrb);
        }

        RadioGroup fontRbGroup = (RadioGroup) findViewById(R.id.ui_font_style_rg);
        for (UiFontStyle fontStyle : UiFontStyle.values()) {
            RadioButton lrb = new RadioButton(this);
            lrb.setText(fontStyle.name());
            lrb.setId(fontStyle.ordinal() + FONT_STYLES_ID_PREF);
            lrb.setTextSize(18);
            fontRbGroup.addView(lrb);
        }
    }

    /**
     * Reads current application configuration from AppConfig and populates UI fields.
     */
    private void readConfig() {
        AppConfig cfg = AppConfig.getInstance(this);

        EditText et = (EditText) findViewById(R.id.input_log_dir);
        // Fields are filled only after setupIU, so the radio groups already hold their buttons
        // when checked below.
        et.setText(cfg.getString(AppConfig.ConfigKey.APP_HOME_DIR));

        CheckBox cb = (CheckBox) findViewById(R.id.cb_comm_logging);
        cb.setChecked(cfg.getBoolean(AppConfig.ConfigKey.COMM_LOG_ENABLED));

        cb = (CheckBox) findViewById(R.id.cb_hide_log_confirm_dialog);
        cb.setChecked(cfg.getBoolean(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG));

        cb = (CheckBox) findViewById(R.id.cb_increase_timeout_for_faults_scan);
        cb.setChecked(cfg.getBoolean(AppConfig.ConfigKey.INCREASED_FAULTS_SCAN_TIMEOUT));

        cb = (CheckBox) findViewById(R.id.cb_faults_report_auto_save);
        cb.setChecked(cfg.getBoolean(AppConfig.ConfigKey.FAULTS_REPORT_AUTO_SAVE));

        et = (EditText) findViewById(R.id.input_decimal_separator);
        et.setText(cfg.getString(AppConfig.ConfigKey.LOG_DEC_SEP));

        et = (EditText) findViewById(R.id.input_column_separator);
        String cs = cfg.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        // A tab separator is shown as the two characters backslash and t so it is visible and
        // editable; saveConfigAndReturn turns it back into a real tab.
        et.setText(cs.replace("\t", "\\t"));

        et = (EditText) findViewById(R.id.input_decimal_places);
        et.setText(String.valueOf(cfg.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES)));
        // The filter bounds decimal places to 0 through 9.
        et.setFilters(new InputFilter[]{new RangeFilter(0d, 9d)});
        et = (EditText) findViewById(R.id.input_logging_interval);
        // The interval is stored in milliseconds and shown in seconds, e.g. 1500 is shown as
        // "1.5".
        et.setText(String.valueOf(cfg.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) / 1000.0d));

        RadioGroup unitsRbGroup = (RadioGroup) findViewById(R.id.rg_units_set);
        // When the stored name gives no constant (null), the group is left with nothing checked.
        UnitsSet us = UnitsSet.ofNullable(cfg.getString(AppConfig.ConfigKey.UNITS_SET_ID));
        if (us != null) {
            unitsRbGroup.check(us.ordinal() + UNITS_ID_PREF);
        }

        RadioGroup themesRbGroup = (RadioGroup) findViewById(R.id.ui_theme_rg);
        UiTheme theme = UiTheme.ofNullable(cfg.getString(AppConfig.ConfigKey.UI_THEME));
        if (theme != null) {
            themesRbGroup.check(theme.ordinal() + THEMES_ID_PREF);
        }

        RadioGroup fontRbGroup = (RadioGroup) findViewById(R.id.ui_font_style_rg);
        UiFontStyle fontStyle = UiFontStyle.ofNullable(cfg.getString(AppConfig.ConfigKey.UI_FONT_STYLE));
        if (fontStyle != null) {
            fontRbGroup.check(fontStyle.ordinal() + FONT_STYLES_ID_PREF);
        }
    }

    /**
     * Saves the configuration from UI fields to AppConfig and navigates to the dashboard.
     */
    private void saveConfigAndReturn() {
        CheckBox cb = (CheckBox) findViewById(R.id.cb_comm_logging);
        final boolean logEnabled = cb.isChecked();

        cb = (CheckBox) findViewById(R.id.cb_hide_log_confirm_dialog);
        final boolean hideConfirmLogDialog = cb.isChecked();

        cb = (CheckBox) findViewById(R.id.cb_increase_timeout_for_faults_scan);
        final boolean increasedFaultScanTimeout = cb.isChecked();

        cb = (CheckBox) findViewById(R.id.cb_faults_report_auto_save);
        final boolean faultsReportAutoSave = cb.isChecked();

        EditText et = (EditText) findViewById(R.id.input_log_dir);
        final String logDir = et.getText().toString();

        // The directory is checked or created only when communication logging is on. On failure a
        // toast is shown and nothing is saved.
        if (logEnabled) {
            File f = new File(logDir);
            // mkdirs is attempted only when the path does not exist yet.
            boolean logDirExists = (f.exists() || f.mkdirs());
            if (!logDirExists) {
                Toaster.toast(this, R.string.msg_cannot_create_dir);
                return;
            }
        }

        et = (EditText) findViewById(R.id.input_decimal_separator);
        final String decSep = et.getText().toString();

        et = (EditText) findViewById(R.id.input_column_separator);
        final String colSep = et.getText().toString().replace("\\t", "\t");

        et = (EditText) findViewById(R.id.input_decimal_places);
        final String decPlaces = et.getText().toString();

        et = (EditText) findViewById(R.id.input_logging_interval);
        final String logInterval = et.getText().toString();

        RadioGroup unitsRbGroup = (RadioGroup) findViewById(R.id.rg_units_set);
        int id = unitsRbGroup.getCheckedRadioButtonId();
        // With nothing checked, getCheckedRadioButtonId returns -1, so the difference is negative
        // and EUR is used.
        UnitsSet us = (id - UNITS_ID_PREF < 0) ? UnitsSet.EUR : UnitsSet.values()[id - UNITS_ID_PREF];

        RadioGroup themesRbGroup = (RadioGroup) findViewById(R.id.ui_theme_rg);
        id = themesRbGroup.getCheckedRadioButtonId();
        // With nothing checked, theme is null here.
        UiTheme theme = (id - THEMES_ID_PREF < 0) ? null : UiTheme.values()[id - THEMES_ID_PREF];

        RadioGroup fontRbGroup = (RadioGroup) findViewById(R.id.ui_font_style_rg);
        id = fontRbGroup.getCheckedRadioButtonId();
        UiFontStyle fontStyle = (id - FONT_STYLES_ID_PREF < 0) ? null : UiFontStyle.values()[id - FONT_STYLES_ID_PREF];

        AppConfig cfg = AppConfig.getInstance(this);
        // Empty text fields fall back to each key's default value instead of storing an empty
        // string.
        cfg.setValue(AppConfig.ConfigKey.APP_HOME_DIR, logDir.isEmpty() ? (String) AppConfig.ConfigKey.APP_HOME_DIR.defaultValue : logDir);
        cfg.setValue(AppConfig.ConfigKey.COMM_LOG_ENABLED, logEnabled);
        cfg.setValue(AppConfig.ConfigKey.LOG_DEC_SEP, decSep.isEmpty() ? (String) AppConfig.ConfigKey.LOG_DEC_SEP.defaultValue : decSep);
        cfg.setValue(AppConfig.ConfigKey.LOG_COL_SEP, colSep.isEmpty() ? (String) AppConfig.ConfigKey.LOG_COL_SEP.defaultValue : colSep);
        // The input filter keeps this field to digits from 0 to 9, so the text parses as an int
        // unless it is empty.
        cfg.setValue(AppConfig.ConfigKey.LOG_DEC_PLACES, decPlaces.isEmpty() ? (Integer) AppConfig.ConfigKey.LOG_DEC_PLACES.defaultValue : Integer.parseInt(decPlaces));
        // Seconds are converted to milliseconds and truncated, e.g. "2.5" gives 2500 and "0.0015"
        // gives 1. Text that is not a number keeps the stored interval.
        int logIntervalMs;
        try {
            logIntervalMs = logInterval.isEmpty() ? (Integer) AppConfig.ConfigKey.LOG_INTERVAL_MS.defaultValue : (int) (1000.0d * Double.parseDouble(logInterval));
        } catch (NumberFormatException e) {
            logIntervalMs = cfg.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS);
        }
        cfg.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, logIntervalMs);
        cfg.setValue(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG, hideConfirmLogDialog);
        cfg.setValue(AppConfig.ConfigKey.INCREASED_FAULTS_SCAN_TIMEOUT, increasedFaultScanTimeout);
        cfg.setValue(AppConfig.ConfigKey.FAULTS_REPORT_AUTO_SAVE, faultsReportAutoSave);
        cfg.setValue(AppConfig.ConfigKey.UNITS_SET_ID, us.name());
        cfg.setValue(AppConfig.ConfigKey.UI_THEME, theme == null ? cfg.getString(AppConfig.ConfigKey.UI_THEME) : theme.name());
        cfg.setValue(AppConfig.ConfigKey.UI_FONT_STYLE, fontStyle == null ? cfg.getString(AppConfig.ConfigKey.UI_FONT_STYLE) : fontStyle.name());
        // All values are set first and persisted in one call here.
        cfg.saveConfig();
        // The library converts live data with its own units, set at start from the same key.
        EdekConfig.getInstance().setUnits(us);

        goToActivity(ActivityDashboard.class);
    }

    /**
     * Navigates to the specified Activity, bringing an existing instance of it to the front,
     * and then finishes the current activity.
     *
     * @param targetActivity The class of the Activity to navigate to.
     */
    private void goToActivity(Class targetActivity) {
        Intent i = new Intent(getBaseContext(), targetActivity);
        // REORDER_TO_FRONT brings an existing dashboard forward instead of stacking a new one, and
        // finish removes this screen from the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }
}

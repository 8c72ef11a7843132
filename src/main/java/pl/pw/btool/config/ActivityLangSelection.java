package pl.pw.btool.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.R;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.config.EdekConfig;

/**
 * Activity for selecting the application language (locale).
 * Allows the user to choose from a list of supported languages, and persists the selection.
 */
public class ActivityLangSelection extends AppCompatActivity {

    /**
     * Base ID for language radio buttons. The language's position in the map will be added to this.
     */
    private static final int RB_ID_PREF = 1000;

    /**
     * Map of available languages.
     * Key: Integer index for RadioButton ID.
     * Value: String representing "Language Name:LanguageCode" (e.g., "Polski:pl").
     */
    private Map<Integer, String> languages = new LinkedHashMap<>();

    /**
     * Attaches the base context. Required for applying persisted locale.
     *
     * @param newBase The new base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The persisted locale is applied by wrapping the context before the superclass attaches
        // it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    /**
     * Called when the activity is first created.
     * Initializes layout, applies selected theme, populates the language map, and sets up UI elements.
     *
     * @param savedInstanceState Bundle containing the activity's previously saved state, or null if none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_lang_selection);

        // Keys must run from 0 without gaps, because the radio button ID is RB_ID_PREF plus the
        // key and saving maps it back the same way. Key 0 is the default option: its "xx" code is
        // never persisted. A display name must not contain ':', or the split below takes the wrong
        // parts.
        languages.put(0, getText(R.string.lang_default).toString() + ":xx");
        languages.put(1, getText(R.string.lang_pl).toString() + ":pl");
        languages.put(2, getText(R.string.lang_en).toString() + ":en");
        languages.put(3, getText(R.string.lang_cs).toString() + ":cs");
        languages.put(4, getText(R.string.lang_de).toString() + ":de");
        languages.put(5, getText(R.string.lang_es).toString() + ":es");
        languages.put(6, getText(R.string.lang_hr).toString() + ":hr");
        languages.put(7, getText(R.string.lang_it).toString() + ":it");
        languages.put(8, getText(R.string.lang_lt).toString() + ":lt");
        languages.put(9, getText(R.string.lang_ru).toString() + ":ru");
        languages.put(10, getText(R.string.lang_si).toString() + ":si");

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
     * Populates the radio group with available languages.
     */
    private void setupIU() {
        Button cfgBtn = (Button) findViewById(R.id.btn_ok);
        cfgBtn.setOnClickListener((v) -> saveConfigAndReturn());

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_languages);

        for (Integer k : languages.keySet()) {
            String code = languages.get(k);
            // The display name is the part before the colon.
            String lng = code.split(":")[0];
            RadioButton lrb = new RadioButton(this);
            lrb.setText(lng);
            lrb.setId(RB_ID_PREF + k);
            lrb.setTextSize(18);
            rg.addView(lrb);
        }
    }

    /**
     * Reads the currently persisted language setting and checks the corresponding radio button.
     * If no language is persisted, the default system language option is checked.
     */
    private void readConfig() {
        String lng = LocaleHelper.getPersistedLang(this, null);

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_languages);

        // With no persisted language the default option is checked. A persisted code matching no
        // entry leaves nothing checked.
        if (lng == null || lng.isEmpty()) {
            rg.check(RB_ID_PREF);
        }

        for (Integer k : languages.keySet()) {
            String code = languages.get(k);
            // When lng is null, equals returns false for every entry, so the default checked above
            // stays.
            if (code.split(":")[1].equals(lng)) {
                rg.check(RB_ID_PREF + k);
                break;
            }
        }
    }

    /**
     * Saves the selected language to persisted storage and navigates to the dashboard.
     * If the default option is selected, any persisted language is removed.
     */
    private void saveConfigAndReturn() {
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_languages);

        // Subtracting the base gives the map key, e.g. button 1003 gives key 3 ("cs").
        final int selectedLangId = rg.getCheckedRadioButtonId() - RB_ID_PREF;
        // The default option removes the stored language rather than persisting "xx".
        if (selectedLangId == 0) {
            LocaleHelper.removePersistedLang(this);
        } else if (languages.containsKey(selectedLangId)) {
            String code = languages.get(selectedLangId).split(":")[1];
            LocaleHelper.persistLang(this, code);
        }
        // The library looks fault descriptions and texts up in its own locale, set at start.
        EdekConfig.getInstance().setLocale(LocaleHelper.getLocale(this));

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
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }
}

/*
 * Keeps typed settings keyed by the ConfigKey enum, where each key fixes its value type and
 * default. The constructor runs loadConfig, which copies only the stored keys into an in-memory
 * map. setValue converts each input to its key's type, and the getters fall back to the key's
 * default. saveConfig writes every key back and removes those that are unset. The value map and
 * the save counter are shared state, guarded by the instance lock that the public methods take.
 */
package pl.pw.btool.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.pw.btool.data.accel.AccelerationRecorder;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.interf.livedata.units.UnitsSet;

/**
 * Application settings, one shared instance per application. Values set with setValue are seen at
 * once by every reader; saveConfig writes them to the app-private preferences and bumps the
 * version. Sets and lists are stored as JSON arrays, so their order survives a restart.
 * The log4j logger is not used here: log4j itself is configured from this config.
 */
public class AppConfig {

    private static final String TAG = "AppConfig";
    /**
     * A preferences file separate from the one LocaleHelper uses, so language changes are stored
     * apart from these values.
     */
    private static final String PREFS_NAME = "btool_app_config";

    /**
     * Gson needs the full generic type to build typed lists. With INT_LIST_TYPE, list elements
     * come back as Integer, not Gson's default number type.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>(){}.getType();
    private static final Type INT_LIST_TYPE = new TypeToken<List<Integer>>(){}.getType();

    /**
     * Picks the SharedPreferences getter and putter for a key, and how setValue converts its
     * input. Both collection kinds are stored as a JSON string.
     */
    private enum ValueType {
        STRING, INT, BOOLEAN, STRING_SET, INT_LIST
    }

    /**
     * Each constant's name() is its preferences key. Renaming a constant leaves its stored value
     * unread, so the key reads as its default again.
     */
    public enum ConfigKey {
        ACCEL_MEASURE_INTERVALS(ValueType.INT_LIST, AccelerationRecorder.DEFAULT_INTERVALS),
        ACTUAL_EXPECTED_SELECTED_PAR(ValueType.STRING_SET, Collections.emptySet()),
        ADAPTER_ELM_DCAN_MODE(ValueType.STRING, AdapterProperties.ElmDcanMode.MODE1.name()),
        ADAPTER_KWP_CUSTOM_WAKEUP(ValueType.BOOLEAN, false),
        ADAPTER_LIVE_DATA_BLOCK_MODE(ValueType.BOOLEAN, false),
        ADAPTER_TIMEOUT(ValueType.INT, Const.ADAPTER_TIMEOUT_MEDIUM),
        ADAPTER_TYPE_ID(ValueType.STRING, null),
        /**
         * Computed once, when the enum class initialises, from the external storage directory at
         * that moment.
         */
        APP_HOME_DIR(ValueType.STRING, Environment.getExternalStorageDirectory() + "/btool"),
        AUTOCONNECT(ValueType.BOOLEAN, false),
        AUTOCONNECT_START_VIEW_CLASS(ValueType.STRING, null),
        BT_ADAPTER_MAC(ValueType.STRING, null),
        BT_ADAPTER_NAME(ValueType.STRING, null),
        CAR_CONN_PROFILES(ValueType.STRING, null),
        CAR_ENGINE(ValueType.STRING, null),
        CAR_MODEL(ValueType.STRING, null),
        CAR_SERIES(ValueType.STRING, null),
        CAR_YEAR(ValueType.INT, 0),
        COMM_LOG_ENABLED(ValueType.BOOLEAN, false),
        CONNECTION_TYPE_ID(ValueType.STRING, null),
        DISABLE_BT_ON_QUIT(ValueType.BOOLEAN, false),
        DPF_MON_SELECTED_PAR(ValueType.STRING_SET, Collections.emptySet()),
        EM_ACTIVE_MODULES(ValueType.STRING_SET, Collections.emptySet()),
        EXPERT_MODE(ValueType.BOOLEAN, false),
        FAULTS_REPORT_AUTO_SAVE(ValueType.BOOLEAN, false),
        INCREASED_FAULTS_SCAN_TIMEOUT(ValueType.BOOLEAN, false),
        INJECTORS_SELECTED_PAR(ValueType.STRING_SET, Collections.emptySet()),
        LICENCE_EXPIRATION(ValueType.INT, -1),
        LICENCE_NO(ValueType.STRING, null),
        LIVE_DATA_SELECTED_PAR_1(ValueType.STRING_SET, Collections.emptySet()),
        LIVE_DATA_SELECTED_PAR_2(ValueType.STRING_SET, Collections.emptySet()),
        LIVE_DATA_SELECTED_PAR_3(ValueType.STRING_SET, Collections.emptySet()),
        LIVE_DATA_SELECTED_PAR_4(ValueType.STRING_SET, Collections.emptySet()),
        LIVE_DATA_TWO_COLUMN_VIEW(ValueType.BOOLEAN, false),
        LOG_COL_SEP(ValueType.STRING, ";"),
        LOG_DEC_PLACES(ValueType.INT, 2),
        LOG_DEC_SEP(ValueType.STRING, "."),
        LOG_HIDE_CONFIRM_DIALOG(ValueType.BOOLEAN, false),
        LOG_INTERVAL_MS(ValueType.INT, 1000),
        NOX_MON_SELECTED_PAR(ValueType.STRING_SET, Collections.emptySet()),
        PERFORM_AUTOCONNECT(ValueType.BOOLEAN, false),
        PROTOCOL_TYPE_ID(ValueType.STRING, ProtocolType.AUTODETECT.name()),
        SF_HIDE_CONFIRM_DIALOG(ValueType.BOOLEAN, false),
        SPEED_CORRECTION_FACTOR_PCT(ValueType.INT, 0),
        UI_FONT_STYLE(ValueType.STRING, "M"),
        UI_THEME(ValueType.STRING, "Standard"),
        UNITS_SET_ID(ValueType.STRING, UnitsSet.EUR.name()),
        USB_DRIVER_TYPE_ID(ValueType.STRING, UsbDriverType.Auto.name()),
        USER_LIVE_DATA_JSON(ValueType.STRING, null),
        WIFI_ADAPTER_IP(ValueType.STRING, "192.168.0.10"),
        WIFI_ADAPTER_PORT(ValueType.INT, 35000),
        ;

        private final ValueType type;
        /**
         * Returned by the getters for any key missing from the value map. The set defaults are
         * immutable empty sets, which is why getStringSet hands out a copy.
         */
        public final Object defaultValue;

        ConfigKey(ValueType type, Object defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * One key per live data tab.
     */
    public static final ConfigKey[] LIVE_DATA_SELECTED_PARAMS = {
            ConfigKey.LIVE_DATA_SELECTED_PAR_1,
            ConfigKey.LIVE_DATA_SELECTED_PAR_2,
            ConfigKey.LIVE_DATA_SELECTED_PAR_3,
            ConfigKey.LIVE_DATA_SELECTED_PAR_4,
    };

    /**
     * Guarded by the class lock that getInstance takes.
     */
    private static AppConfig instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    /**
     * Values set or loaded; a key missing here reads as its default value.
     */
    private final Map<ConfigKey, Object> values = new EnumMap<>(ConfigKey.class);
    /**
     * Counts saves made through this instance. It starts at 0 for every new instance and is not
     * stored.
     */
    private int version;

    /**
     * A new application context (a new application) gets a freshly loaded config.
     */
    public static synchronized AppConfig getInstance(Context context) {
        // Normalising to the application context lets any activity or service reach the same
        // instance.
        Context appContext = context.getApplicationContext();
        // Identity comparison: only a different application context object replaces the instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new AppConfig(appContext);
        }
        return instance;
    }

    AppConfig(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Loading inside the constructor means the values are ready before getInstance returns the
        // instance.
        loadConfig();
    }

    private void loadConfig() {
        for (ConfigKey key : ConfigKey.values()) {
            // Keys never saved stay out of the map and so read as their defaults.
            if (!prefs.contains(key.name())) {
                continue;
            }
            // A value stored under a different type makes the typed getter throw, for example
            // reading an int with getString. Malformed JSON also throws. Both cases are caught
            // below.
            try {
                switch (key.type) {
                    case STRING:
                        values.put(key, prefs.getString(key.name(), null));
                        break;
                    case INT:
                        values.put(key, prefs.getInt(key.name(), 0));
                        break;
                    case BOOLEAN:
                        values.put(key, prefs.getBoolean(key.name(), false));
                        break;
                    case STRING_SET:
                        // A stored JSON text that parses to null makes the set constructor on the
                        // next line throw. That lands in the catch, so the key keeps its default.
                        List<String> strings = gson.fromJson(prefs.getString(key.name(), null), STRING_LIST_TYPE);
                        // LinkedHashSet keeps the stored order and collapses repeats; for example,
                        // ["a","b","a"] loads as a, b.
                        values.put(key, new LinkedHashSet<>(strings));
                        break;
                    case INT_LIST:
                        List<Integer> ints = gson.fromJson(prefs.getString(key.name(), null), INT_LIST_TYPE);
                        values.put(key, new ArrayList<>(ints));
                        break;
                }
            } catch (Exception e) {
                // An unreadable stored value leaves the default in place.
                Log.w(TAG, "Cannot read config value " + key, e);
            }
        }
    }

    /**
     * Writes every key, not only the changed ones, so the stored file always mirrors the in-memory
     * map.
     */
    public synchronized void saveConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        for (ConfigKey key : ConfigKey.values()) {
            Object value = values.get(key);
            if (value == null) {
                // An unset key has its stored entry removed, so the next load also reads the
                // default.
                editor.remove(key.name());
                continue;
            }
            switch (key.type) {
                case STRING:
                    editor.putString(key.name(), (String) value);
                    break;
                case INT:
                    editor.putInt(key.name(), (Integer) value);
                    break;
                case BOOLEAN:
                    editor.putBoolean(key.name(), (Boolean) value);
                    break;
                case STRING_SET:
                case INT_LIST:
                    // Gson writes both the set and the list as a JSON array in iteration order,
                    // which loadConfig reads back as a list.
                    editor.putString(key.name(), gson.toJson(value));
                    break;
            }
        }
        // apply queues the write in the background, so the version below rises before the data
        // reaches disk.
        editor.apply();
        version++;
        Log.i(TAG, "Config saved, version " + version);
    }

    public synchronized int getVersion() {
        return version;
    }

    /**
     * Null resets the key to its default value.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setValue(ConfigKey key, Object value) {
        // Removing the entry makes the getters return the default, and the next saveConfig deletes
        // the stored value.
        if (value == null) {
            values.remove(key);
            return;
        }
        switch (key.type) {
            case STRING:
                // Accepts any object; for example, an Integer 5 is stored as "5".
                values.put(key, String.valueOf(value));
                break;
            case INT:
                // Any Number is accepted and truncated; for example, 2.7 becomes 2. A value that
                // is not a Number throws ClassCastException to the caller.
                values.put(key, ((Number) value).intValue());
                break;
            case BOOLEAN:
                values.put(key, (Boolean) value);
                break;
            case STRING_SET:
                // Copying into a new set keeps later changes to the caller's collection out of the
                // config, and drops duplicates.
                values.put(key, new LinkedHashSet<>((Collection<String>) value));
                break;
            case INT_LIST:
                values.put(key, new ArrayList<>((Collection<Integer>) value));
                break;
        }
    }

    /**
     * Takes no lock itself; each caller is a synchronized method.
     */
    private Object get(ConfigKey key) {
        Object value = values.get(key);
        return value != null ? value : key.defaultValue;
    }

    public synchronized String getString(ConfigKey key) {
        Object value = get(key);
        return value != null ? value.toString() : null;
    }

    public synchronized int getInt(ConfigKey key) {
        Object value = get(key);
        // Reads 0 when neither a set value nor the default is a Number.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public synchronized boolean getBoolean(ConfigKey key) {
        Object value = get(key);
        // A missing or non-Boolean value reads as false.
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * A new, modifiable copy in stored order.
     */
    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(ConfigKey key) {
        Object value = get(key);
        // A copy, so a caller's edits never reach the stored value until it is passed to setValue.
        return value instanceof Collection ? new LinkedHashSet<>((Collection<String>) value) : new LinkedHashSet<>();
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Integer> getIntList(ConfigKey key) {
        Object value = get(key);
        return value instanceof Collection ? new ArrayList<>((Collection<Integer>) value) : new ArrayList<>();
    }

    /**
     * Takes no lock of its own; getBoolean does.
     */
    public boolean isExpertMode() {
        return getBoolean(ConfigKey.EXPERT_MODE);
    }

    /**
     * Holding the lock across all three reentrant reads keeps any setValue from changing the
     * settings between them.
     */
    public synchronized AdapterProperties getAdapterProps() {
        return new AdapterProperties.Builder()
                .kwpCustomWakeup(getBoolean(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP))
                .elmDcanMode(AdapterProperties.ElmDcanMode.ofNullable(getString(ConfigKey.ADAPTER_ELM_DCAN_MODE)))
                .adapterTimeout(getInt(ConfigKey.ADAPTER_TIMEOUT))
                .build();
    }

    public CarConnectionProfile getCurrentCarProfile() {
        // Delegates to ActivityConnectionSettings with the stored application context.
        return ActivityConnectionSettings.getCurrentCarProfile(appContext);
    }
}

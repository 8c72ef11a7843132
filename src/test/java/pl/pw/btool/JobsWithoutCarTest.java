/*
 * Three Robolectric tests, each starting from a dashboard that is built and resumed when the test
 * instance is constructed. Each test drives a screen the way a user would. A click or menu item
 * posts a delayed start, and follow advances the main looper and builds the activity from the
 * recorded intent. pick clicks a radio button by its label. The results are checked in the
 * persistent AppConfig and in the EdekConfig singleton, whose locale and units are put back after
 * every test.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pw.btool.config.ActivityAppConfiguration;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.ActivityLangSelection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.config.CarConnectionProfile;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.ConnectionType;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.UiTheme;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.car.CarSeries;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.interf.livedata.units.UnitsSet;

/**
 * Car choice, app settings and language, each run from the dashboard as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsWithoutCarTest {

    /**
     * JUnit constructs a new instance per test, so these hold the values each test started with.
     */
    private final Locale startLocale = Locale.getDefault();
    private final UnitsSet startUnits = EdekConfig.getInstance().getUnits();
    private final AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
    /**
     * The controller is kept so that later steps can pause, stop and restart the dashboard.
     */
    private final ActivityController<ActivityDashboard> dashboard = Robolectric.buildActivity(ActivityDashboard.class).setup();

    /**
     * Only the singleton's locale and units are reset. AppConfig values written by a test are not.
     */
    @After
    public void restoreLocale() {
        EdekConfig.getInstance().setLocale(startLocale);
        EdekConfig.getInstance().setUnits(startUnits);
    }

    @Test
    public void carChosenStepByStepAndRecentProfilesConnectRenameDelete() {
        // The click only posts the start, so follow must advance the looper before the car screen
        // exists.
        dashboard.get().findViewById(R.id.btn_car_selection).performClick();
        ActivityCar car = follow(dashboard.get(), ActivityCar.class).get();
        // Series, model and year are each picked from the same group, rg_selection, after the
        // previous pick.
        pick(car, "Series 3");
        pick(car, CarModel.E90.getDescription());
        pick(car, "2007");
        // The engine is picked from rg_selection after this click.
        car.findViewById(R.id.lbl_manualEngineSelection).performClick();
        pick(car, CarEngine.E90_D71N47A0.getDescription());
        car.findViewById(R.id.btn_engine_ok).performClick();

        // The choice is stored as enum names, with the year as an int.
        assertEquals(ActivityDashboard.class.getName(), shadowOf(car).getNextStartedActivity().getComponent().getClassName());
        assertTrue(car.isFinishing());
        assertEquals(CarSeries.SERIES3.name(), config.getString(ConfigKey.CAR_SERIES));
        assertEquals(CarModel.E90.name(), config.getString(ConfigKey.CAR_MODEL));
        assertEquals(2007, config.getInt(ConfigKey.CAR_YEAR));
        assertEquals(CarEngine.E90_D71N47A0.name(), config.getString(ConfigKey.CAR_ENGINE));

        // two earlier connections left their car + connection profiles
        CarConnectionProfileManager saved = new CarConnectionProfileManager();
        // The ports 35001 and 35002 differ so the port check at the end shows which profile was
        // connected.
        saved.addProfile(profile(CarModel.E90, CarEngine.E90_D71N47A0, 2007, 35001));
        saved.addProfile(profile(CarModel.F30, CarEngine.AUTODETECT, 2014, 35002));
        // The profiles are stored as JSON before the car screen opens, so the screen reads them.
        config.setValue(ConfigKey.CAR_CONN_PROFILES, saved.toJson());
        shadowOf(dashboard.get()).clickMenuItem(R.id.action_car_selection);
        car = follow(dashboard.get(), ActivityCar.class).get();
        TableLayout profiles = car.findViewById(R.id.tbl_car_profiles);
        // Two profiles give four rows, and one profile gives two. Row 0 belongs to the F30 profile
        // added last, and row 2 to the E90 profile.
        assertEquals(4, profiles.getChildCount());
        assertEquals("SERIES3/F30/2014/Auto", ((TextView) ((TableRow) profiles.getChildAt(0)).getChildAt(0)).getText().toString());

        ((TableRow) profiles.getChildAt(2)).getChildAt(1).performClick();
        // The latest dialog is the rename dialog, and its view is the name field.
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Garage E90");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        ((TableRow) profiles.getChildAt(0)).getChildAt(2).performClick();
        // Reading back from AppConfig shows that the rename and the deletion were stored, not only
        // shown.
        saved.fromJson(config.getString(ConfigKey.CAR_CONN_PROFILES));
        assertEquals(1, saved.getProfiles().size());
        assertEquals("Garage E90", saved.getFirst().getName());
        // After the F30 profile is deleted, row 0 holds the renamed E90 profile.
        assertEquals(2, profiles.getChildCount());

        ((RadioButton) ((TableRow) profiles.getChildAt(0)).getChildAt(0)).setChecked(true);
        // Checking the radio button with setChecked, without a click, is enough to start the
        // connection screen.
        Intent connect = shadowOf(car).getNextStartedActivity();
        assertEquals(ActivityConnection.class.getName(), connect.getComponent().getClassName());
        assertEquals(ActivityConnection.ConnectMode.CONNECT_CAR.name(), connect.getStringExtra(ActivityConnection.PARAM_CONNECT_MODE));
        assertEquals("Garage E90", connect.getStringExtra(ActivityConnection.PARAM_CAR_PROFILE));
        assertTrue(car.isFinishing());
        assertEquals(ConnectionType.NET.name(), config.getString(ConfigKey.CONNECTION_TYPE_ID));
        // 35001 is the E90 profile's port, so the renamed profile's settings were copied into the
        // config.
        assertEquals(35001, config.getInt(ConfigKey.WIFI_ADAPTER_PORT));
    }

    @Test
    public void settingsPersistApplyAndRefuseOutOfRange() {
        // This theme color is read before any change, for the comparison at the end.
        int standardBackground = AppResources.getThemeColor(dashboard.get(), R.attr.colorSystemBackground);
        shadowOf(dashboard.get()).clickMenuItem(R.id.action_app_config);
        ActivityAppConfiguration settings = follow(dashboard.get(), ActivityAppConfiguration.class).get();
        // The dashboard is paused and stopped as it would be when covered, so that it can be
        // restarted later.
        dashboard.pause().stop();
        pick(settings, R.id.ui_theme_rg, settings.getString(R.string.lbl_theme_dracula));
        pick(settings, R.id.rg_units_set, UnitsSet.US.name());
        EditText decimalPlaces = settings.findViewById(R.id.input_decimal_places);
        // The field is cleared, then digits are appended one at a time so that each keystroke is
        // checked on its own.
        decimalPlaces.setText("");
        decimalPlaces.append("1");
        // 12 is outside 0..9: the second digit is refused
        decimalPlaces.append("2");
        assertEquals("1", decimalPlaces.getText().toString());
        settings.findViewById(R.id.btn_save_config).performClick();
        assertEquals(ActivityDashboard.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // the library converts live data in the new units at once, not at the next start
        assertEquals(UnitsSet.US, EdekConfig.getInstance().getUnits());

        ActivityDashboard before = dashboard.get();
        // The dashboard comes back to the front, and idling runs the work that recreates it.
        dashboard.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UiTheme.Dracula.name(), config.getString(ConfigKey.UI_THEME));
        assertEquals(UnitsSet.US.name(), config.getString(ConfigKey.UNITS_SET_ID));
        // The stored value is 1, so the refused digit never reached the saved setting.
        assertEquals(1, config.getInt(ConfigKey.LOG_DEC_PLACES));
        // the dashboard recreated itself in the new theme
        assertNotSame(before, dashboard.get());
        assertNotEquals(standardBackground, AppResources.getThemeColor(dashboard.get(), R.attr.colorSystemBackground));
    }

    @Test
    public void languageChoiceSurvivesRestart() {
        shadowOf(dashboard.get()).clickMenuItem(R.id.action_app_lang);
        ActivityLangSelection languages = follow(dashboard.get(), ActivityLangSelection.class).get();
        // The dashboard is stopped so that it can be restarted after the language change, as in
        // the settings test.
        dashboard.pause().stop();
        // The option is found by its localized label from the lang_de resource.
        pick(languages, R.id.rg_languages, languages.getString(R.string.lang_de));
        languages.findViewById(R.id.btn_ok).performClick();
        assertEquals(ActivityDashboard.class.getName(), shadowOf(languages).getNextStartedActivity().getComponent().getClassName());
        // the library looks its texts up in the new language at once
        assertEquals("de", EdekConfig.getInstance().getLocale().getLanguage());
        dashboard.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The restarted dashboard's resources use the new locale.
        assertEquals("de", dashboard.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // a new process start: the application reads the stored choice
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("de", EdekConfig.getInstance().getLocale().getLanguage());
        // A newly built language screen must preselect the stored choice.
        languages = Robolectric.buildActivity(ActivityLangSelection.class).setup().get();
        RadioGroup group = languages.findViewById(R.id.rg_languages);
        assertEquals(languages.getString(R.string.lang_de), ((RadioButton) languages.findViewById(group.getCheckedRadioButtonId())).getText().toString());
    }

    private static CarConnectionProfile profile(CarModel model, CarEngine engine, int year, int port) {
        // Connection type, adapter, protocol and address are fixed. Only model, engine, year and
        // port vary, and the series comes from the model.
        CarConnectionProfile p = new CarConnectionProfile();
        p.setSeries(model.getSeries());
        p.setModel(model);
        p.setEngine(engine);
        p.setYear(year);
        p.setConnectionType(ConnectionType.NET);
        p.setAdapterType(AdapterType.OBD_KDCAN);
        p.setProtocolType(ProtocolType.DCAN);
        p.setWifiDeviceIp("127.0.0.1");
        p.setWifiDevicePort(port);
        return p;
    }

    /**
     * Runs the delayed start the clicked view posted and builds the activity it starts.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // Waiting 300 ms runs the delayed start that the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent, so it receives the same extras.
        ActivityController<T> started = Robolectric.buildActivity(expected, next).setup();
        // The second wait runs the work that the new activity posts during setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return started;
    }

    private static void pick(Activity car, String text) {
        // rg_selection is the group on the car screen that holds each step's options.
        pick(car, R.id.rg_selection, text);
    }

    /**
     * Clicks the radio button with the given text.
     */
    private static void pick(Activity activity, int groupId, String text) {
        RadioGroup list = activity.findViewById(groupId);
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioButton option = (RadioButton) list.getChildAt(i);
            // contentEquals compares the label's characters, so styled CharSequence labels match
            // too.
            if (text.contentEquals(option.getText())) {
                option.performClick();
                // Idling lets the screen react to the pick before the next step.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return;
            }
        }
        // The error names the missing label.
        throw new AssertionError("no option " + text);
    }
}

/*
 * Checks the stored settings wrapper. A fresh AppConfig must yield defaults that other code parses
 * without error. Values saved through the shared instance must be read back by a new instance with
 * their types and set order intact. The second test depends on saveConfig() persisting to storage,
 * because the reloaded AppConfig is built fresh from the context instead of taken from
 * getInstance().
 */
package pl.pw.btool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.ui.UiFontStyle;
import pl.pw.btool.ui.UiTheme;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.protocol.AdapterProperties;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsParseWhereTheCodeRequiresAValidValue() {
        AppConfig cfg = new AppConfig(context);
        // ConnectTask calls UsbDriverType.valueOf on it; the settings screens save theme and font by name
        assertEquals(UsbDriverType.Auto, UsbDriverType.valueOf(cfg.getString(ConfigKey.USB_DRIVER_TYPE_ID)));
        assertNotNull(UiTheme.ofNullable(cfg.getString(ConfigKey.UI_THEME)));
        assertNotNull(UiFontStyle.ofNullable(cfg.getString(ConfigKey.UI_FONT_STYLE)));
        AdapterProperties props = cfg.getAdapterProps();
        assertEquals(AdapterProperties.ElmDcanMode.MODE1, props.getElmDcanMode());
        assertEquals(Const.ADAPTER_TIMEOUT_MEDIUM, props.getAdapterTimeout());
        // Index 3 of the live-data selection keys is never set here, so the default must be an
        // empty set; a null would fail on isEmpty.
        assertTrue(cfg.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[3]).isEmpty());
    }

    @Test
    public void savedValuesSurviveANewInstanceInStoredOrder() {
        AppConfig cfg = AppConfig.getInstance(context);
        int version = cfg.getVersion();
        // A LinkedHashSet fixes the insertion order Rpm, Boost, Air, which the reload must keep.
        cfg.setValue(AppConfig.LIVE_DATA_SELECTED_PARAMS[0], new LinkedHashSet<>(Arrays.asList("Rpm", "Boost", "Air")));
        cfg.setValue(ConfigKey.ACCEL_MEASURE_INTERVALS, Arrays.asList(0, 50, 100));
        cfg.setValue(ConfigKey.WIFI_ADAPTER_IP, "127.0.0.1");
        cfg.setValue(ConfigKey.WIFI_ADAPTER_PORT, 35001);
        cfg.setValue(ConfigKey.AUTOCONNECT, true);
        cfg.saveConfig();
        // The version must change on save, since version comparisons are how a change of
        // configuration is noticed.
        assertNotEquals(version, cfg.getVersion());

        // A new instance rather than getInstance, so the values below can only come from what was
        // saved.
        AppConfig reloaded = new AppConfig(context);
        Set<String> selected = reloaded.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[0]);
        // Copying into a list compares order, which comparing two sets would ignore.
        assertEquals(Arrays.asList("Rpm", "Boost", "Air"), new ArrayList<>(selected));
        // callers add to the returned set; the stored one stays as saved
        selected.add("DpfSootMass");
        // Three, not four: the add above changed only the set that was returned.
        assertEquals(3, reloaded.getStringSet(AppConfig.LIVE_DATA_SELECTED_PARAMS[0]).size());
        assertEquals(Arrays.asList(0, 50, 100), reloaded.getIntList(ConfigKey.ACCEL_MEASURE_INTERVALS));
        assertEquals("127.0.0.1", reloaded.getString(ConfigKey.WIFI_ADAPTER_IP));
        assertEquals(35001, reloaded.getInt(ConfigKey.WIFI_ADAPTER_PORT));
        assertTrue(reloaded.getBoolean(ConfigKey.AUTOCONNECT));
    }
}

/*
 * Runs the app's connection flow against a simulated E90 engine: choosing network settings on
 * screen and saving them, connecting and disconnecting from the dashboard, protocol autodetection,
 * a car that does not answer, and quitting. ConnectedApp.connected() connects at once, while new
 * ConnectedApp() only starts the app and leaves connecting to the test. ecuName() waits for the
 * dashboard and reads the engine name it shows, which is "--" while disconnected.
 */
package pl.pw.btool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.R;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.testing.ConnectedApp;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    private static final CarEngine ENGINE = CarEngine.E90_D71N47A0;

    private static String ecuName(ConnectedApp app) {
        // waitFor returns the dashboard once it is on top, so the label is read after any screen
        // change caused by the previous step.
        return ((TextView) app.waitFor(ActivityDashboard.class).findViewById(R.id.tv_ecu_name)).getText().toString();
    }

    @Test
    public void settingsChosenOnScreenAreSavedAndConnect() throws Exception {
        try (ConnectedApp app = new ConnectedApp(ENGINE, "--ecu", "12")) {
            AppConfig config = ConnectedApp.config();
            // Clearing these keys makes the settings screen start from its defaults, which the
            // first address check depends on.
            for (ConfigKey key : new ConfigKey[]{ConfigKey.CONNECTION_TYPE_ID, ConfigKey.ADAPTER_TYPE_ID, ConfigKey.PROTOCOL_TYPE_ID, ConfigKey.WIFI_ADAPTER_IP, ConfigKey.WIFI_ADAPTER_PORT}) {
                config.setValue(key, null);
            }
            app.menu(R.id.action_connection);
            ActivityConnectionSettings settings = app.waitFor(ActivityConnectionSettings.class);
            // Connection, adapter and protocol choices are views with ids 100, 200 and 300 plus
            // the enum ordinal.
            TextView net = settings.findViewById(100 + ConnectionType.NET.ordinal());

            net.performClick();
            enterAddress(app, "127.0.0.1", "7");
            assertTrue(net.getText().toString().endsWith("[192.168.0.10:35000]"));

            net.performClick();
            // The car's real port is entered so that the connect after saving reaches it.
            enterAddress(app, "127.0.0.1", String.valueOf(app.car.getPort()));
            assertTrue(net.getText().toString().endsWith("[127.0.0.1:" + app.car.getPort() + "]"));
            settings.findViewById(200 + AdapterType.OBD_KDCAN.ordinal()).performClick();
            settings.findViewById(300 + ProtocolType.DCAN.ordinal()).performClick();

            // Saving stores the choices and starts the connection, which the wait below observes.
            app.click(R.id.btn_save_config);
            app.waitUntil("car connected", () -> ConnectedApp.appCtx().isCarConnected());
            assertEquals(ConnectedApp.appCtx().getMotor().getName(), ecuName(app));
            assertEquals(ConnectionType.NET.name(), config.getString(ConfigKey.CONNECTION_TYPE_ID));
            assertEquals(AdapterType.OBD_KDCAN.name(), config.getString(ConfigKey.ADAPTER_TYPE_ID));
            assertEquals(ProtocolType.DCAN.name(), config.getString(ConfigKey.PROTOCOL_TYPE_ID));
            assertEquals("127.0.0.1", config.getString(ConfigKey.WIFI_ADAPTER_IP));
            assertEquals(app.car.getPort(), config.getInt(ConfigKey.WIFI_ADAPTER_PORT));
        }
    }

    /** Types into the network adapter dialog and presses OK; a port with one digit is marked and not taken. */
    private static void enterAddress(ConnectedApp app, String ip, String port) {
        // The dialog view is a LinearLayout with the IP field as child 0 and the port field as
        // child 1.
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(ip);
        EditText etPort = (EditText) fields.getChildAt(1);
        etPort.setText(port);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Port "7" has length 1, so its field must carry the error "!"; a port of two or more
        // digits must leave no error.
        assertEquals(port.length() < 2 ? "!" : null, etPort.getError() == null ? null : etPort.getError().toString());
    }

    @Test
    public void connectShowsEcuNameThenDisconnectAndReconnect() throws Exception {
        try (ConnectedApp app = ConnectedApp.connected(ENGINE, "--ecu", "12")) {
            String name = ConnectedApp.appCtx().getMotor().getName();
            assertEquals(name, ecuName(app));

            // Clicked while connected, the same button disconnects.
            app.click(R.id.btn_connect_car);
            app.waitUntil("disconnected", () -> !ConnectedApp.appCtx().isAdapterConnected());
            assertEquals("--", ecuName(app));

            // connect() runs the connection again and waits for it, so the engine name reappears.
            app.connect();
            assertEquals(name, ecuName(app));
        }
    }

    @Test
    public void protocolAutodetectTriesTheConfiguredAddress() throws Exception {
        try (ConnectedApp app = new ConnectedApp(ENGINE, "--ecu", "12")) {
            // the WiFi K+DCAN candidate carries its own address, 192.168.4.1:23; the settings say 127.0.0.1:<stand-in>
            ConnectedApp.config().setValue(ConfigKey.PROTOCOL_TYPE_ID, ProtocolType.AUTODETECT.name());

            // The engine name appears only if an autodetect attempt reached the car.
            app.connect();
            assertEquals(ConnectedApp.appCtx().getMotor().getName(), ecuName(app));
        }
    }

    @Test
    public void carNotAnsweringEndsInSettingsWithTheFailure() throws Exception {
        try (ConnectedApp app = new ConnectedApp(ENGINE, "--ecu", "12")) {
            // Closing the simulated car before the first connect makes that attempt fail.
            app.car.close();
            app.click(R.id.btn_connect_car);
            ActivityConnectionSettings settings = app.waitFor(ActivityConnectionSettings.class);
            // The failure reaches the settings screen as the enum name in an intent extra.
            assertEquals(ConnectTask.ConnectStatus.CONNECTION_FAILURE.name(), settings.getIntent().getStringExtra(ActivityConnection.PARAM_CONNECTION_STATUS));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals(settings.getString(R.string.msg_connection_failure), shadowOf(dialog).getTitle().toString());
            assertFalse(ConnectedApp.appCtx().isAdapterConnected());

            dialog.dismiss();
            // Pausing and resuming replays the path that shows the failure; the same latest dialog
            // proves that no second one was opened.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
            assertSame("the failure is shown once", dialog, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    /** Quit while connected: the connection screen disconnects, then ends the app (its onDestroy ends the process). */
    @Test
    public void quitFromTheDashboardMenu() throws Exception {
        try (ConnectedApp app = ConnectedApp.connected(ENGINE, "--ecu", "12")) {
            ActivityDashboard dashboard = app.waitFor(ActivityDashboard.class);
            app.menu(R.id.action_exit);
            // Checked right after the menu click: the dashboard finishes first, and the connection
            // screen disconnects afterwards.
            assertTrue(dashboard.isFinishing());
            ActivityConnection connection = app.waitFor(ActivityConnection.class);
            app.waitUntil("app ended", connection::isFinishing);
            assertFalse(ConnectedApp.appCtx().isAdapterConnected());
        }
    }
}

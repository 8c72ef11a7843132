package pl.pw.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.AppContext;
import pl.pw.btool.R;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.config.ConnectionType;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;

/**
 * The app as a user runs it against the car stand-in: starts the stand-in, stores the car and the NET settings
 * that point at it, opens the dashboard and connects through its connect button. Activities the app starts are
 * opened (or brought back) as the system would, and a finished one uncovers the one below it; {@link #waitFor}
 * and {@link #waitUntil} drive the main looper in step with the app's background threads.
 */
public class ConnectedApp implements AutoCloseable {

    private static final long STEP_MS = 20;
    /** A scan of all modules waits the adapter's receive timeout (1.5 s) for each absent one. */
    private static final long WAIT_MS = 120_000;

    public final CarStandInProcess car;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * Car stand-in started with the options, the engine's car (first model year of the engine) and NET settings to
     * the stand-in stored, dashboard open; not connected yet.
     */
    public ConnectedApp(CarEngine engine, String... standInOptions) throws IOException {
        refuseOutsideNetwork();
        this.car = new CarStandInProcess(standInOptions);
        AppConfig c = config();
        c.setValue(ConfigKey.CAR_SERIES, engine.getModel().getSeries().name());
        c.setValue(ConfigKey.CAR_MODEL, engine.getModel().name());
        c.setValue(ConfigKey.CAR_YEAR, engine.getYearFrom());
        c.setValue(ConfigKey.CAR_ENGINE, engine.name());
        c.setValue(ConfigKey.CONNECTION_TYPE_ID, ConnectionType.NET.name());
        c.setValue(ConfigKey.ADAPTER_TYPE_ID, AdapterType.OBD_KDCAN.name());
        c.setValue(ConfigKey.PROTOCOL_TYPE_ID, ProtocolType.DCAN.name());
        c.setValue(ConfigKey.WIFI_ADAPTER_IP, "127.0.0.1");
        c.setValue(ConfigKey.WIFI_ADAPTER_PORT, car.getPort());
        c.saveConfig();
        open(new Intent(RuntimeEnvironment.getApplication(), ActivityDashboard.class));
    }

    /** As the constructor (the options host the engine ECU 12 and what else the test needs), then connected. */
    public static ConnectedApp connected(CarEngine engine, String... standInOptions) throws IOException {
        ConnectedApp app = new ConnectedApp(engine, standInOptions);
        app.connect();
        return app;
    }

    public static AppConfig config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    public static AppContext appCtx() {
        return AppContext.getInstance();
    }

    /** Dashboard's connect button, then back on the dashboard with the engine ECU connected. */
    public ActivityDashboard connect() {
        click(R.id.btn_connect_car);
        waitUntil("car connected", () -> appCtx().isCarConnected());
        return waitFor(ActivityDashboard.class);
    }

    /** Clicks a view of the activity on top. */
    public void click(int viewId) {
        View v = top().findViewById(viewId);
        assertTrue("shown and enabled: " + v, v.isShown() && v.isEnabled());
        v.performClick();
    }

    /** Clicks a view that opens a progress dialog, then runs the app until the dialog is gone. */
    public void clickAndWait(int viewId) {
        click(viewId);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("progress dialog closed", () -> !progress.isShowing());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE...) of the latest alert dialog. */
    public void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects an options menu item of the activity on top. */
    public void menu(int itemId) {
        assertTrue(shadowOf(top()).clickMenuItem(itemId));
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the app until an activity of the class is on top and resumed. */
    public <T extends Activity> T waitFor(Class<T> activityClass) {
        waitUntil(activityClass.getSimpleName() + " on top", () -> activityClass.isInstance(top()) && !top().isFinishing());
        return activityClass.cast(top());
    }

    /** Runs the app (main looper, started and finished activities) until the condition holds. */
    public void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, WAIT_MS, condition);
    }

    /** As {@link #waitUntil(String, BooleanSupplier)}, failing after the given milliseconds. */
    public void waitUntil(String what, long waitMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + waitMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; on top: " + top());
            }
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(started);
        }
        if (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop();
            while (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1);
            }
            stack.get(stack.size() - 1).restart().resume();
        }
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens the started activity over the one on top. REORDER_TO_FRONT brings back an open one; CLEAR_TOP drops
     * it and everything above it first (standard launch mode: a new instance). Dropped activities are paused
     * and stopped, never destroyed: some screens end the process in onDestroy after a quit ({@link #close} ends
     * the ones still open).
     */
    private void open(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            return; // choosers and system screens are not the app's
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int open = indexOf(cls);
        if (open >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            ActivityController<? extends Activity> existing = stack.remove(open);
            if (existing != below) {
                below.pause();
                existing.newIntent(intent).restart().resume();
                below.stop();
            }
            stack.add(existing);
            return;
        }
        if (open >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > open) {
                ActivityController<? extends Activity> dropped = stack.remove(stack.size() - 1);
                dropped.get().finish();
                if (dropped == below) {
                    dropped.pause().stop();
                }
            }
        } else if (below != null) {
            below.pause();
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        stack.add(controller);
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    /**
     * Finishes and destroys each activity still open, top first (only the top one is resumed). Finishing ones
     * already stopped their work in onPause and are left alone: after a quit their onDestroy ends the process.
     */
    private void endOpenActivities() {
        for (int top = stack.size() - 1, i = top; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            if (!controller.get().isFinishing()) {
                controller.get().finish();
                if (i == top) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
        }
    }

    private int indexOf(Class<?> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Disconnects as the app does if still connected (the connection outlives a test), ends the activities still
     * open as the system does with the task, stops the stand-in. Ended activities stop their reading threads, which
     * would otherwise read through the next test's connection (AppContext outlives a test too).
     */
    @Override
    public void close() {
        try {
            if (appCtx().isAdapterConnected()) {
                open(new Intent(RuntimeEnvironment.getApplication(), ActivityConnection.class)
                        .putExtra(ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.DISCONNECT.name()));
                waitUntil("disconnected", () -> !appCtx().isAdapterConnected());
            }
            appCtx().setSelectedModule(null).setSelectedModuleEcu(null);
            endOpenActivities();
        } finally {
            car.close();
            ProxySelector.setDefault(defaultProxySelector);
        }
    }

    private static final ProxySelector defaultProxySelector = ProxySelector.getDefault();
    private static boolean datagramsRefused;

    /**
     * When a connection fails, the app tries its fallback adapters at fixed addresses (TCP, and an ENET gateway
     * search by UDP broadcast). No test may reach them: TCP to anything but loopback goes to a SOCKS proxy on
     * 127.0.0.1:1, which refuses; datagrams are refused (nothing here uses them).
     */
    @SuppressWarnings("deprecation")
    private static synchronized void refuseOutsideNetwork() throws IOException {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    if (InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }
                } catch (IOException e) {
                    // refused below
                }
                return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        if (!datagramsRefused) {
            DatagramSocket.setDatagramSocketImplFactory(RefusedDatagrams::new);
            datagramsRefused = true;
        }
    }

    private static class RefusedDatagrams extends DatagramSocketImpl {
        @Override protected void create() { }
        @Override protected void bind(int lport, InetAddress laddr) { }
        @Override protected void send(DatagramPacket p) throws IOException { throw new IOException("outside network refused"); }
        @Override protected int peek(InetAddress i) throws IOException { throw new IOException("outside network refused"); }
        @Override protected int peekData(DatagramPacket p) throws IOException { throw new IOException("outside network refused"); }
        @Override protected void receive(DatagramPacket p) throws IOException { throw new IOException("outside network refused"); }
        @Override protected void setTTL(byte ttl) { }
        @Override protected byte getTTL() { return 0; }
        @Override protected void setTimeToLive(int ttl) { }
        @Override protected int getTimeToLive() { return 0; }
        @Override protected void join(InetAddress inetaddr) { }
        @Override protected void leave(InetAddress inetaddr) { }
        @Override protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) { }
        @Override protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) { }
        @Override protected void close() { }
        @Override public void setOption(int optID, Object value) { }
        @Override public Object getOption(int optID) { return null; }
    }
}

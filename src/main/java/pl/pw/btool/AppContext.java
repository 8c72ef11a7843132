/*
 * Process-wide singleton holding the diagnostic connection state that screens share: the car
 * adapter, the motor ECU, the chosen module type and its ECU, connection metadata, the network
 * adapter address and a connection monitor. The connection checks build on each other: the adapter
 * must report connected; the car also needs a motor ECU; a module also needs a selected ECU whose
 * type matches the chosen module. Static helpers derive the edition from the package name and the
 * licence check.
 */
package pl.pw.btool;

import android.content.Context;

import pl.pw.btool.utils.ConnectionMonitor;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;

public class AppContext {

    /**
     * Created lazily by getInstance; lock guards the first creation.
     */
    private static AppContext ctx;
    private static final Object lock = new Object();
    private CarAdapter carAdapter;
    private MotorEcu motor;
    private EcuType selectedModule;
    private Ecu selectedModuleEcu;
    private Long connectedTime;
    private Long connectedMillage;
    private String netAdapterIp;
    private int netAdapterPort;
    private ConnectionMonitor connectionMonitor = new ConnectionMonitor();

    private AppContext() {
    }

    public CarAdapter getAdapter() {
        return carAdapter;
    }

    public void setCarAdapter(CarAdapter carAdapter) {
        this.carAdapter = carAdapter;
    }

    public MotorEcu getMotor() {
        return motor;
    }

    public void setMotor(MotorEcu motor) {
        this.motor = motor;
    }

    public EcuType getSelectedModule() {
        return selectedModule;
    }

    /**
     * Returns this so that calls can be chained with setSelectedModuleEcu.
     */
    public AppContext setSelectedModule(EcuType selectedModule) {
        this.selectedModule = selectedModule;
        return this;
    }

    public Ecu getSelectedModuleEcu() {
        return selectedModuleEcu;
    }

    public AppContext setSelectedModuleEcu(Ecu selectedModuleEcu) {
        this.selectedModuleEcu = selectedModuleEcu;
        return this;
    }

    public boolean isAdapterConnected() {
        return carAdapter != null && carAdapter.isConnected();
    }

    public boolean isCarConnected() {
        // Being connected to the adapter is not enough; a motor ECU must also be set.
        return isAdapterConnected() && motor != null;
    }

    public boolean isModuleConnected() {
        if (!isAdapterConnected()) {
            return false;
        }

        // Example: module MOTOR with an ECU whose type is MOTOR gives true; a null ECU or one of
        // another type gives false.
        if (this.selectedModuleEcu != null
                && this.selectedModuleEcu.getEcuType() == this.selectedModule) {
            return true;
        }

        return false;
    }

    public static AppContext getInstance() {
        if (ctx == null) {
            synchronized (lock) {
                // The second check inside the lock makes racing threads create only one instance.
                if (ctx == null) {
                    ctx = new AppContext();
                }
            }
        }

        return ctx;
    }

    public static boolean isFullVersion(Context context) {
        // Because of short-circuit evaluation, the licence check runs only when the package is not
        // the expert one.
        return context.getPackageName().equals("pl.pw.btool.expert") || LicenceChecker
                .isValid(context) || context.getPackageName().contains("mmhp");
    }

    public static boolean isLiteVersion(Context context) {
        return context.getPackageName().equals("pl.pw.btool.lite");
    }

    public static boolean isBtool(Context context) {
        return context.getPackageName().contains("pl.pw.btool");
    }

    public Long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(Long connectedTime) {
        this.connectedTime = connectedTime;
    }

    public Long getConnectedMillage() {
        return connectedMillage;
    }

    public void setConnectedMillage(Long connectedMillage) {
        this.connectedMillage = connectedMillage;
    }

    public String getNetAdapterIp() {
        return netAdapterIp;
    }

    public void setNetAdapterIp(String netAdapterIp) {
        this.netAdapterIp = netAdapterIp;
    }

    public int getNetAdapterPort() {
        return netAdapterPort;
    }

    public void setNetAdapterPort(int netAdapterPort) {
        this.netAdapterPort = netAdapterPort;
    }

    public ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }
}

/*
 * Exception that carries the ConnectTask.ConnectStatus describing why an ECU connection attempt
 * failed.
 */
package pl.pw.btool.config;

public class EcuConnectionException extends Exception {
    private ConnectTask.ConnectStatus connectStatus;

    public EcuConnectionException(ConnectTask.ConnectStatus connectStatus) {
        this.connectStatus = connectStatus;
    }

    public ConnectTask.ConnectStatus getConnectStatus() {
        return connectStatus;
    }
}

/*
 * Counts I/O failures on the car adapter and decides when to reconnect. On a failure it closes the
 * adapter and hands an intent for the connection screen to a registered handler. A first failure
 * since a success asks for a fast reconnect. A failure after a reconnect attempt, and before any
 * success, asks for a full one. postConnect must be called when each reconnect finishes so that
 * later failures can trigger another one.
 */
package pl.pw.btool.utils;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import pl.pw.btool.AppContext;
import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.ConnectTask;
import pl.pw.edek.adapter.CarAdapter;

public class ConnectionMonitor {

    /**
     * Failures since the last success; reset by onSuccess, reset, or a successful postConnect.
     */
    private int errorCount;

    /**
     * Reconnect attempts since the last onSuccess or reset; a nonzero value turns the next
     * reconnect into a full one.
     */
    private int reconnectCounter;

    /**
     * True from the moment a reconnect is started until postConnect or reset, so further failures
     * in between only raise errorCount.
     */
    private boolean reconnectPending;

    // reconnect handler
    private Context context;
    private ReconnectHandler reconnectHandler;

    public void reset() {
        errorCount = 0;
        reconnectCounter = 0;
        reconnectPending = false;
    }

    public void onSuccess() {
        errorCount = 0;
        reconnectCounter = 0;
    }

    public void onException(final IOException e) {
        errorCount++;
        CarAdapter adapter = AppContext.getInstance().getAdapter();
        // errorCount was just raised above zero, so the pending flag and the presence of an
        // adapter decide whether to act. With errorCount 1 and reconnectCounter 0 this chooses
        // FAST; after one postConnect that failed, it chooses FULL.
        if (isReconnectNeeded() && !reconnectPending && adapter != null) {
            adapter.closeAdapter();
            reconnectPending = true;
            boolean fullReconnect = isFullReconnectNeeded();
            System.err.println("RECONNECT needed: " + (fullReconnect ? "FULL" : "FAST"));
            // Without a handler the adapter is still closed and the flag stays set, so no new
            // reconnect starts until postConnect or reset.
            if (context != null && reconnectHandler != null) {
                Intent intent = getReconnectIntent(context, fullReconnect);
                reconnectHandler.onReconnect(intent);
            }
        }
    }

    public void postConnect(ConnectTask.ConnectStatus connectStatus) {
        reconnectPending = false;
        // The attempt counts even when it succeeds; only onSuccess or reset clears it.
        reconnectCounter++;
        if (connectStatus.isSuccess()) {
            errorCount = 0;
        }
    }

    public void setReconnectHandler(Context context, ReconnectHandler reconnectHandler) {
        this.context = context;
        this.reconnectHandler = reconnectHandler;
    }

    private boolean isReconnectNeeded() {
        return isFullReconnectNeeded() || isFastReconnectNeeded();
    }

    private boolean isFullReconnectNeeded() {
        return errorCount > 0 && reconnectCounter > 0;
    }

    private boolean isFastReconnectNeeded() {
        return errorCount > 0;
    }

    public interface ReconnectHandler {

        void onReconnect(Intent intent);
    }

    private Intent getReconnectIntent(Context context, boolean full) {
        ActivityConnection.ConnectMode p;
        if (full) {
            p = ActivityConnection.ConnectMode.FULL_RECONNECT;
        } else {
            p = ActivityConnection.ConnectMode.FAST_RECONNECT;
        }
        return getIntent(context, ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, p.name());
    }

    private Intent getIntent(Context context, Class activityClass, String paramName, String paramValue) {
        Intent intent = new Intent(context, activityClass);
        if (StringUtils.isNotBlank(paramName)) {
            intent.putExtra(paramName, paramValue);
        }
        // Brings an existing connection activity to the front instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}

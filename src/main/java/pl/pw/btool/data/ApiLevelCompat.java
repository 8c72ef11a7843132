/*
 * Thin static wrappers that build a notification channel and fetch a chart dialog's back-invoked
 * dispatcher, so callers reach these platform calls through one class.
 */
package pl.pw.btool.data;

import android.app.NotificationChannel;
import android.window.OnBackInvokedDispatcher;

import pl.pw.btool.DialogLiveDataChart;

public final class ApiLevelCompat {
  public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
    return new NotificationChannel(channelId, name, importance);
  }

  public static OnBackInvokedDispatcher getBackInvokedDispatcher(DialogLiveDataChart dbc) {
    return dbc.getOnBackInvokedDispatcher();
  }
}

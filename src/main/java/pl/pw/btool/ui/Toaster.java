/*
 * Shows short messages as toasts through a shared static queue. Each toast call adds a message and
 * then drains the whole queue, but only while the given activity is alive. Messages queued while
 * the activity is finishing or destroyed stay queued until a later call with a live activity. Any
 * failure while building or showing toasts is logged and otherwise ignored.
 */
package pl.pw.btool.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;

public class Toaster {

    /**
     * Shared by every caller and every activity; it survives between calls until drained.
     */
    private static Queue<MyToast> queue = new LinkedList<>();

    public static void toast(Activity activity, int msg) {
        // A resource-id message keeps duration 0, so it is shown as a short toast.
        queue.add(new MyToast(msg));
        showToasts(activity);
    }

    public static void toast(Activity activity, CharSequence msg) {
        toast(activity, msg, Toast.LENGTH_SHORT);
    }

    public static void toast(Activity activity, CharSequence msg, int length) {
        queue.add(new MyToast(msg, length));
        showToasts(activity);
    }

    public static void showToasts(Activity activity) {
        if(!isActivityAlive(activity)) {
            return;
        }
        try {
            Toast toast;
            while (!queue.isEmpty()) {
                MyToast mt = queue.poll();
                // If an exception is thrown, the message already polled is lost while later ones
                // stay queued for the next call.
                if (mt == null) {
                    break;
                }
                toast = null;
                // A positive resource id takes precedence over text. Any positive duration means
                // long, so both LENGTH_LONG and other positive values give a long toast.
                if (mt.getMsgId() > 0) {
                    toast = Toast.makeText(activity, mt.getMsgId(), mt.getDuration() > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                } else if (mt.getMsg() != null) {
                    toast = Toast.makeText(activity, mt.getMsg(), mt.getDuration() > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    setStyle(toast);
                    toast.show();
                }
            }
        } catch (Throwable e) {
            // nothing to do - do not bother user
            Log.d("Toaster", "Cannot create toast");
        }
    }

    private static void setStyle(Toast toast) {
        // getView can return null, in which case the default toast look is kept.
        View view = toast.getView();
        if (view != null) {
            //Gets the TextView from the Toast so it can be edited
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                text.setBackgroundColor(Color.GRAY);
                text.setTextColor(Color.WHITE);
                // SRC_IN replaces the background colour while keeping its shape, so it matches the
                // grey text background.
                view.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private static boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return !activity.isDestroyed();
    }

    public static void cancel() {
    }

    /**
     * Holds either a string resource id or a text with a duration; msgId stays 0 for text
     * messages, which routes them to the text branch.
     */
    private static class MyToast {
        private CharSequence msg;
        private int duration;
        int msgId;

        public MyToast(CharSequence msg, int duration) {
            this.msg = msg;
            this.duration = duration;
        }

        public MyToast(String msg) {
            this.msg = msg;
        }

        public MyToast(int msg) {
            this.msgId = msg;
        }

        public CharSequence getMsg() {
            return msg;
        }

        public int getMsgId() {
            return msgId;
        }

        public int getDuration() {
            return duration;
        }
    }
}

/*
 * Lists the notification channels, each with a numeric id, a title and a small icon resource. The
 * title serves as both the channel name and the content title.
 */
package pl.pw.btool.notifications;

import pl.pw.btool.R;

public enum NotificationChannelId {
    DPF_MONITOR(1, "DPF monitor", R.drawable.ic_dpf_regen),
    APPLICATION(2, "bimmer-tool", R.drawable.ic_directions_car_black_24dp),
    ;

    /**
     * Used as the notification id when posting and cancelling, so each channel shows at most one
     * notification, and a new post replaces the old one.
     */
    private int channelId;
    private String title;
    private int icon;

    NotificationChannelId(int channelId, String title, int icon) {
        this.channelId = channelId;
        this.title = title;
        this.icon = icon;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}

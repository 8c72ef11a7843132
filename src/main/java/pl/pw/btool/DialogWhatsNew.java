/*
 * A full-screen dialog showing what is new in the app and its version, built entirely in the
 * constructor. Close only dismisses, and the update button opens this package's store page and
 * dismisses. Ten taps on the version label turn on expert mode in AppConfig and show an alert
 * whose Cancel turns it back off.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.utils.AppVersion;

public class DialogWhatsNew extends Dialog {

    private final Uri uri;
    /**
     * Taps on the version label since the dialog was created or since expert mode was last
     * enabled.
     */
    private int tap;

    public DialogWhatsNew(Context context) {
        super(context);

        uri= Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());

        build();
    }

    private void build() {
        setContentView(R.layout.dialog_whats_new);
        setTitle(getContext().getString(R.string.msg_confirmation));

        // Must follow setContentView; stretches the window to the full screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        findViewById(R.id.btn_whats_new_close).setOnClickListener(v -> dismiss());

        findViewById(R.id.btn_check_updates).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            dismiss();
        });

        // Tapping the version label ten times enables expert mode
        TextView versionTv = (TextView) findViewById(R.id.tv_whats_new_version);
        versionTv.setText(AppVersion.get(getContext()));
        versionTv.setOnClickListener(v -> {
            ++tap;
            // The tenth tap passes this check, and the count resets, so a further ten taps enable
            // the mode again.
            if (tap > 9) {
                tap = 0;
                AppConfig.getInstance(getContext()).setValue(AppConfig.ConfigKey.EXPERT_MODE, true);

                AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
                    adb.setIcon(android.R.drawable.ic_dialog_info);
                    adb.setMessage(R.string.msg_expert_mode_enabled);
                    adb.setPositiveButton(R.string.btn_ok, null);
                    // Expert mode is already saved when the alert appears; OK keeps it, and only
                    // Cancel writes false.
                    adb.setNegativeButton(R.string.btn_cancel, (dialog, which) -> AppConfig.getInstance(getContext()).setValue(AppConfig.ConfigKey.EXPERT_MODE, false));
                    adb.show();
            }
        });
    }
}

package pl.pw.btool.ui;

import android.app.AlertDialog;
import android.content.Context;

import pl.pw.btool.R;

public class Dialogs {

    /**
     * Tells the user that the function needs the full version. The caller shows it.
     */
    public static AlertDialog.Builder onlyInFullVersionDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.msg_info)
                .setMessage(R.string.msg_only_in_full_version)
                .setPositiveButton(R.string.btn_ok, null);
    }
}

/*
 * A small wait dialog with a line of text and an optional cancel button, built in the constructor.
 * setText updates the shown text at once. setCancelable(true) lets the dialog be cancelled and
 * shows a button that dismisses it.
 */
package pl.pw.btool;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProgressDialog extends Dialog {

    private boolean cancelable;
    private String text;

    public ProgressDialog(Context context) {
        super(context);

        build();
    }

    /**
     * Stores the text and updates the view immediately, so it can be called before or after show.
     */
    public void setText(String text) {
        this.text = text;
        ((TextView) findViewById(R.id.tv_progress_text)).setText(text);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
        if (cancelable) {
            findViewById(R.id.btn_progress_dialog_cancel).setOnClickListener(v -> dismiss());
            findViewById(R.id.btn_progress_dialog_cancel).setVisibility(View.VISIBLE);
        }
    }

    private void build() {
        setContentView(R.layout.dialog_progress);
        setTitle(getContext().getString(R.string.msg_wait));

        // Must follow setContentView; sizes the window to its content.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (cancelable) {
            findViewById(R.id.btn_progress_dialog_cancel).setOnClickListener(v -> dismiss());
            findViewById(R.id.btn_progress_dialog_cancel).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.tv_progress_text)).setText(text);
    }
}

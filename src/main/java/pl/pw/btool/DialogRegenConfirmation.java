/*
 * A confirmation dialog for a filter regeneration, offering two checkboxes whose states are
 * reported to the caller. The Builder sets the callbacks, whether the end-regeneration option may
 * appear and an optional instructions text, then calls buildDialog. Checkbox changes are mirrored
 * into two fields. OK or Cancel wraps their current values in a FilterRegenOptions for the
 * matching callback before dismissing.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.apache.commons.lang3.StringUtils;

public class DialogRegenConfirmation extends Dialog {

    private FilterRegenActionListener onConfirmListener;
    private FilterRegenActionListener onCancelListener;
    /**
     * Mirrors its checkbox; it starts false and changes only through the checkbox listener, as
     * does endRegen.
     */
    private boolean clearTc;
    private boolean endRegen;
    private boolean allowEndRegen;
    private String insructions;


    public DialogRegenConfirmation(Context context) {
        super(context);
    }

    public DialogRegenConfirmation(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogRegenConfirmation(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void buildDialog() {
        setContentView(R.layout.dialog_regen_confirmation);
        setTitle(getContext().getString(R.string.msg_confirmation));

        CheckBox clearTcCb = (CheckBox) findViewById(R.id.cb_clear_em);
        clearTcCb.setOnCheckedChangeListener((buttonView, isChecked) -> {clearTc = isChecked;});

        CheckBox endRegenCb = (CheckBox) findViewById(R.id.cb_end_regen);
        endRegenCb.setOnCheckedChangeListener((buttonView, isChecked) -> {endRegen = isChecked;});

        // When false, the checkbox keeps the visibility given in the layout; when true, it is made
        // visible.
        if (allowEndRegen) {
            endRegenCb.setVisibility(View.VISIBLE);
        }

        // Blank or null instructions leave the info button as the layout sets it. Otherwise the
        // button opens an information alert with the text. The builder is made once and reused, so
        // each tap shows a new alert with the same text.
        if (StringUtils.isNotBlank(insructions)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getContext().getString(R.string.msg_info))
                    .setMessage(insructions)
                    .setNegativeButton(getContext().getString(R.string.btn_ok), null);

            Button infoBtn = (Button) findViewById(R.id.btn_info);
            infoBtn.setOnClickListener(v -> {
                alertDialog.show();
            });
            infoBtn.setVisibility(View.VISIBLE);
        }

        Button btnOk = (Button) findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(view -> {
            if (onConfirmListener != null) {
                // Both buttons pass the checkbox states, so a cancel callback can also see what
                // was ticked.
                onConfirmListener.actonPerformed(new FilterRegenOptions(clearTc, endRegen));
            }
            dismiss();
        });

        Button btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(view -> {
            if (onCancelListener != null) {
                onCancelListener.actonPerformed(new FilterRegenOptions(clearTc, endRegen));
            }
            dismiss();
        });
    }

    /**
     * Receives the choices when the dialog closes through OK or Cancel; a dismissal by any other
     * route calls neither.
     */
    public interface FilterRegenActionListener {

        public void actonPerformed(FilterRegenOptions filterRegenOptions);
    }


    public static class Builder {

        private Context context;
        private FilterRegenActionListener onConfirmListener;
        private FilterRegenActionListener onCancelListener;
        private boolean allowEndRegen;
        private String insructions;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onConfirmListener(FilterRegenActionListener onConfirm) {
            this.onConfirmListener = onConfirm;
            return this;
        }

        public Builder onCancelListener(FilterRegenActionListener onCancel) {
            onCancelListener = onCancel;
            return this;
        }

        public Builder allowEndRegen(boolean allow) {
            allowEndRegen = allow;
            return this;
        }

        public Builder insructions(String insructions) {
            this.insructions = insructions;
            return this;
        }

        /**
         * Settings are copied before buildDialog, which reads allowEndRegen and insructions when
         * laying out the views.
         */
        public DialogRegenConfirmation build(){
            DialogRegenConfirmation dialog = new DialogRegenConfirmation(context);
            dialog.onConfirmListener = onConfirmListener;
            dialog.onCancelListener = onCancelListener;
            dialog.allowEndRegen = allowEndRegen;
            dialog.insructions = insructions;

            dialog.buildDialog();
            return dialog;
        }

    }

}

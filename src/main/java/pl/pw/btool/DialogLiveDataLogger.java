/*
 * A confirmation dialog shown before live data logging starts, where the user can edit the output
 * directory and the sampling interval in seconds. The Builder copies its settings and callbacks
 * into a new instance and then calls buildDialog. buildDialog fills the two text fields and adds
 * watchers that write each edit back into the dialog's fields and pass it to the value listeners.
 * OK can store a flag that makes later show calls skip the dialog and confirm at once. Cancel runs
 * the cancel callback, and both buttons then dismiss.
 */
package pl.pw.btool;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import pl.pw.btool.config.AppConfig;

public class DialogLiveDataLogger extends Dialog {

    /**
     * Lower bound in milliseconds; any typed interval below 0.1 s is raised to this.
     */
    private static final int MIN_INTERVAL = 100;
    /**
     * Interval in milliseconds, while the text field shows seconds. Builder.build always
     * overwrites this default, with 0 if setDataLoggingInterval was never called.
     */
    private int dataLoggingInterval = 1000;
    private String dataLoggingDir = "/";
    private OnValueChangedListener<Integer> intervalListener;
    private OnValueChangedListener<String> loggingDirListener;
    private View.OnClickListener onConfirmListener;
    private View.OnClickListener onCancelListener;

    public DialogLiveDataLogger(Context context) {
        super(context);
    }

    public DialogLiveDataLogger(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogLiveDataLogger(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Must run after the fields are set, since it reads dataLoggingDir and dataLoggingInterval
     * once to fill the views; Builder.build calls it in that order.
     */
    public void buildDialog() {
        setContentView(R.layout.dialog_data_logging_confirmation);
        setTitle(getContext().getString(R.string.msg_confirmation));

        final EditText loggingDirView = ( EditText) findViewById(R.id.et_data_logging_dir);
        loggingDirView.setText(dataLoggingDir);
        loggingDirView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke stores and reports the whole current text. Any exception,
                    // including one thrown by the listener, is logged and the edit stays in the
                    // field.
                    dataLoggingDir = s.toString();
                    loggingDirListener.valueChanged(dataLoggingDir);
                } catch (Exception e) {
                    Log.e("DataLogger", "Cannot get directory", e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final EditText intervalView =( EditText) findViewById(R.id.et_data_logging_interval);
        // Milliseconds are shown as seconds, so 1000 becomes "1.0".
        intervalView.setText(String.valueOf(dataLoggingInterval / 1000.0));
        intervalView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Reads the view's text rather than s; both hold the same current text at this
                    // point.
                    String str = ((TextView) findViewById(R.id.et_data_logging_interval)).getText().toString();
                    double d = Double.parseDouble(str);
                    // Seconds become milliseconds with truncation: "1.5" gives 1500, and "0.05"
                    // gives 50, which the next check raises to 100. Text that does not parse, such
                    // as an empty field, throws, so the last good value is kept and nothing is
                    // reported.
                    dataLoggingInterval = (int) (d * 1000);
                    if (dataLoggingInterval < MIN_INTERVAL) {
                        dataLoggingInterval = MIN_INTERVAL;
                    }
                    intervalListener.valueChanged(dataLoggingInterval);
                } catch (Exception e) {
                    Log.e("DataLogger", "Cannot change interval", e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button btnOk = (Button) findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(view -> {
            // Ticking the box only ever stores true; this dialog never writes false to the flag.
            boolean hideConfirmationDialog = ((CheckBox) findViewById(R.id.cb_hide_log_confirm_dialog)).isChecked();
            if (hideConfirmationDialog) {
                AppConfig.getInstance(getContext()).setValue(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG, true);
            }
            onConfirm();
            dismiss();
        });

        Button btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(view -> {
            onCancel();
            dismiss();
        });
    }

    private void onConfirm() {
        if (onConfirmListener != null) {
            // Listeners are called with a null view, so they must not rely on their argument.
            onConfirmListener.onClick(null);
        }
    }

    private void onCancel() {
        if (onCancelListener != null) {
            onCancelListener.onClick(null);
        }
    }

    /**
     * When the hide flag is stored, the dialog is not displayed and confirmation fires at once
     * with the current values, as if OK had been pressed.
     */
    @Override
    public void show() {
        boolean hideConfirmationDialog = AppConfig.getInstance(getContext()).getBoolean(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG);
        if (hideConfirmationDialog) {
            onConfirm();
        } else {
            super.show();
        }
    }

    /**
     * Collects settings and callbacks for build, which creates the dialog from the context and
     * lays out its views. Any value left unset is passed on as null or 0.
     */
    public static class Builder {
        private Context context;
        private String dataLoggingDir;
        private int dataLoggingInterval;
        private OnValueChangedListener<Integer> intervalListener;
        private OnValueChangedListener<String> loggingDirListener;
        private View.OnClickListener onConfirmListener;
        private View.OnClickListener onCancelListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setDataLoggingDir(String dataLoggingDir) {
            this.dataLoggingDir = dataLoggingDir;
            return this;
        }

        public Builder setDataLoggingInterval(int dataLoggingInterval) {
            this.dataLoggingInterval = dataLoggingInterval;
            return this;
        }

        public Builder setOnConfirmListener(View.OnClickListener onConfirmListener) {
            this.onConfirmListener = onConfirmListener;
            return this;
        }

        public Builder setOnCancelListener(View.OnClickListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setIntervalListener(OnValueChangedListener<Integer> intervalListener) {
            this.intervalListener = intervalListener;
            return this;
        }

        public Builder setLoggingDirListener(OnValueChangedListener<String> loggingDirListener) {
            this.loggingDirListener = loggingDirListener;
            return this;
        }

        public DialogLiveDataLogger build(){
            DialogLiveDataLogger dialog = new DialogLiveDataLogger(context);
            dialog.dataLoggingDir = dataLoggingDir;
            dialog.dataLoggingInterval = dataLoggingInterval;
            dialog.intervalListener = intervalListener;
            dialog.loggingDirListener = loggingDirListener;
            dialog.onConfirmListener = onConfirmListener;
            dialog.onCancelListener = onCancelListener;

            dialog.buildDialog();
            return dialog;
        }
    }

    /**
     * Called for each accepted edit: T is Integer milliseconds for the interval and String for the
     * directory.
     */
    public interface OnValueChangedListener<T> {
        void valueChanged(T t);
    }
}

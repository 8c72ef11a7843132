/*
 * Lets the user pick one of the supported control modules and then opens
 * ActivityServiceFunctionSelection for it. onCreate builds a table of the supported modules that
 * the configured car model contains; choosing a row stores the module in AppContext before the
 * next screen starts. A warning about service functions appears on entry unless the user earlier
 * ticked do-not-show-again, and declining or cancelling it leads to the dashboard. A repeating
 * handler copies infoText into the title, and the car-connected check is repeated on each resume.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.ecu.EcuType;

public class ActivityModuleSelection extends AppCompatActivity {
    /**
     * Read once when the class loads; positions in this array are encoded into view ids so click
     * handlers can map a view back to its module.
     */
    private static EcuType[] SUPPORTED_MODULES = Customizations.getFeatures().getSupportedModules();
    
    private String infoText;

    private final Handler handlerText = new Handler();

    /**
     * Static and reassigned on every construction, so all instances share the same AppContext
     * reference.
     */
    private static AppContext APPCTX;

    public ActivityModuleSelection() {
        super();
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context wrappedContext = LocaleHelper.onAttach(newBase);
        super.attachBaseContext(wrappedContext);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_module_selection);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupUI();
        setupDisplayThread();
        setupInterface();
        setupEcusTable();
    }

    private void setupUI() {
        final Button btn_back = findViewById(R.id.btn_back);
        // Finishes this screen before opening the dashboard.
        btn_back.setOnClickListener(view -> {
            finish();
            ActivityModuleSelection.this.gotToActivity(ActivityDashboard.class);
        });
        AppConfig appConfig = AppConfig.getInstance(getContext());
        // The warning is shown on each create until the positive button has been pressed with the
        // box ticked.
        if (!appConfig.getBoolean(AppConfig.ConfigKey.SF_HIDE_CONFIRM_DIALOG)) {
            showSfConfirmationDialog();
        }
    }

    private void showSfConfirmationDialog() {
        View checkBoxView = View.inflate(this, R.layout.frame_layout_checkbox, null);
        CheckBox checkBox = checkBoxView.findViewById(R.id.frame_layout_checkbox);
        checkBox.setText(R.string.lbl_do_not_show_again);
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.msg_warning))
            .setMessage(getString(R.string.msg_service_functions_usage_warning))
            .setView(checkBoxView)
            .setPositiveButton(getString(R.string.btn_understood_and_agreed), (dialog, whichButton) -> {
                // Only a positive press with the box ticked stores and saves the flag; an unticked
                // agree just closes the dialog.
                if (checkBox.isChecked()) {
                    AppConfig appConfig = AppConfig.getInstance(getContext());
                    appConfig.setValue(AppConfig.ConfigKey.SF_HIDE_CONFIRM_DIALOG, true);
                    appConfig.saveConfig();
                }
            })
            .setNegativeButton(getString(R.string.btn_cancel), (dialog, whichButton) -> {
                // Declining or cancelling opens the dashboard but does not finish this activity.
                ActivityModuleSelection.this.gotToActivity(ActivityDashboard.class);
            })
            .setOnCancelListener(dialog -> {
                ActivityModuleSelection.this.gotToActivity(ActivityDashboard.class);
            })
            .show();
    }

    /**
     * Copies infoText into the title every 500 ms, so showInfo only stores a string. The next run
     * is queued first, so the loop runs until the activity is destroyed.
     */
    private void setupDisplayThread() {
        handlerText.postDelayed(new Runnable() {
          public void run() {
            handlerText.postDelayed(this, 500);
                if(infoText != null) {
                    ActivityModuleSelection.this.setTitle(infoText);
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupInterface();
    }

    /**
     * Only warns; the table stays usable, and the radio handler checks the connection again on
     * selection.
     */
    private void setupInterface() {
        if (!APPCTX.isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    public void showInfo(String info) {
        this.infoText = info;
    }

    @Override
    protected void onDestroy() {
        handlerText.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Toaster.cancel();
        super.onPause();
    }

    /**
     * With no resolvable car model in the config, every EcuType counts as present in the car.
     */
    private List<EcuType> getCarEcus() {
        CarModel carModel = CarModel.ofNullable(AppConfig.getInstance(this).getString(AppConfig.ConfigKey.CAR_MODEL));
        return Arrays.asList(carModel == null ? EcuType.values() : carModel.getEcus());
    }

    /**
     * Ids are 10000, 11000 and 12000 plus the module's index in SUPPORTED_MODULES for the row,
     * radio button and description.
     */
    private void setupEcusTable() {
        final TableLayout tbl= (TableLayout)findViewById(R.id.tbl_items_list);
        tbl.removeAllViews();

        TableRow row;
        TextView descriptionTv;
        RadioButton radioButton;
        int idx = 0;

        int rowColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        
        for (EcuType ecuType : SUPPORTED_MODULES) {
            // Modules the car lacks get no row, yet their index is still consumed below, so ids
            // keep matching SUPPORTED_MODULES positions.
            if (getCarEcus().contains(ecuType)) {
                row = new TableRow(this);
                row.setId(10000 + idx);
                row.setPadding(5, 10, 5, 5);
                row.setBackgroundColor(rowColor);
                tbl.addView(row);
                
                radioButton = new RadioButton(this);
                radioButton.setId(11000 + idx);
                radioButton.setText(ecuType.getShortName());
                radioButton.setOnCheckedChangeListener((button, value) -> {
                    // Unchecking right away lets the same button be chosen again later; the
                    // resulting false callback is ignored.
                    if (value) {
                        button.setChecked(false);
                        if(!APPCTX.isCarConnected()) {
                            Toaster.toast(ActivityModuleSelection.this, R.string.msg_connect_car);
                            return;
                        }
                        // Subtracting 11000 gives back the array index; with modules [A, B, C] and
                        // a car having only A and C, C's button has id 11002 and maps to index 2.
                        ActivityModuleSelection.this.selectModule(SUPPORTED_MODULES[button.getId() - 11000]);
                    }
                });
                radioButton.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                row.addView(radioButton);

                descriptionTv = new TextView(this);
                descriptionTv.setId(12000 + idx);
                descriptionTv.setText(ecuType.getDescription());
                descriptionTv.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
                descriptionTv.setPadding(5, descriptionTv.getPaddingTop(), descriptionTv.getPaddingRight(), descriptionTv.getPaddingBottom());
                descriptionTv.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                // A tap on the description selects the module straight away through the same
                // id-to-index mapping.
                descriptionTv.setOnClickListener(view -> selectModule(SUPPORTED_MODULES[view.getId() - 12000]));
                row.addView(descriptionTv);
            }
            idx++;
        }
    }

    /**
     * The module is stored in AppContext first so the next screen can read it when it starts.
     */
    private void selectModule(EcuType module) {
        AppContext.getInstance().setSelectedModule(module);
        gotToActivity(ActivityServiceFunctionSelection.class);
    }

    private void gotToActivity(Class<? extends AppCompatActivity> activity) {
        final Intent intent = new Intent(getBaseContext(), activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private Context getContext() {
        return this;
    }
    
}

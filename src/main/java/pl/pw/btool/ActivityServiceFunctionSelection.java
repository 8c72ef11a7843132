/*
 * Lists the service functions of the currently selected ECU as rows of radio buttons and opens the
 * run screen for the one the user checks. On create it decides whether to bind the connected motor
 * ECU as the selected module ECU or to send the user to the connection screen. onResume rebuilds
 * the path label and the table from the shared AppContext singleton. Choosing a function passes a
 * licence gate first: a full version or the free list goes on, anything else gets a dialog. A 500
 * ms handler loop copies text set through showInfo into the window title.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.Dialogs;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class ActivityServiceFunctionSelection extends AppCompatActivity {

    /**
     * Without a full version, only a function whose name maps back to this live-data type passes
     * the gate in goToServiceFunction.
     */
    private static final Collection<Ecu.JobRequestType> FREE_SERVICE_FUNCTIONS = Arrays.asList(
            Ecu.JobRequestType.SF_LIVE_DATA);

    /**
     * Set by showInfo and copied to the title by the refresh loop; while it stays null the title
     * is left unchanged.
     */
    private String infoText;

    /**
     * Created with the looper of the thread that builds the activity; runs the title loop and is
     * cleared in onDestroy.
     */
    private final Handler uiDislapyHandler = new Handler();
    
    /**
     * When true, onCreate binds the motor ECU as the selected module ECU even if the auto-detect
     * check fails.
     */
    private boolean allowManualEcuSelection = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve in the locale chosen through LocaleHelper,
        // which must happen before any layout is inflated.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be in place before setContentView so that themed attributes such as
        // rowEvenColor resolve for the inflated views.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_service_function_selection);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupDisplayThread();

        ((Button) findViewById(R.id.btn_back)).setOnClickListener(v -> {
            // Closes this screen and brings the module selection screen to the front without
            // creating a new instance.
            finish();
            gotToActivity(ActivityModuleSelection.class);
        });

        AppContext appContext = AppContext.getInstance();
        // ofNullable copes with an unset engine setting.
        CarEngine carEngine = CarEngine.ofNullable(AppConfig.getInstance(this).getString(AppConfig.ConfigKey.CAR_ENGINE));
        // Example: module MOTOR chosen, car connected, engine AUTODETECT and no ECU selected yet,
        // so the motor ECU becomes the selected module ECU and setupTable lists its functions.
        if (isAutoDetectedMotorConnected(appContext, carEngine) || allowManualEcuSelection) {
            appContext.setSelectedModuleEcu(appContext.getMotor());
        } else {
            // If the selected ECU does not match the selected module, the user is sent to the
            // connection screen in CONNECT_ECU mode after a 200 ms delay.
            if (!appContext.isModuleConnected()) {
                goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE,
                        ActivityConnection.ConnectMode.CONNECT_ECU.name());
            }
        }

        setupInterface();
    }

    private boolean isAutoDetectedMotorConnected(AppContext appContext, CarEngine carEngine) {
        // All four conditions must hold; the last one accepts a missing ECU or one that is already
        // a motor, so an ECU of another module blocks automatic binding.
        return EcuType.MOTOR == appContext.getSelectedModule()
                && appContext.isCarConnected()
                && CarEngine.AUTODETECT == carEngine
                && (ecu() == null || (ecu() != null && ecu().getEcuType() == EcuType.MOTOR));
    }

    /**
     * Starts the target at once, unlike goToActivity, which waits 200 ms; REORDER_TO_FRONT brings
     * an existing instance forward.
     */
    private void gotToActivity(Class<? extends AppCompatActivity> activityClass) {
        Intent newActivity = new Intent(getBaseContext(), activityClass);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(newActivity);
    }

    private void setupDisplayThread() {
        Runnable ecuScanThread = new Runnable() {
            @Override
            public void run() {
                // Reschedules before updating, so the title refreshes every 500 ms until onDestroy
                // clears the handler.
                uiDislapyHandler.postDelayed(this, 500);
                if (infoText != null) {
                    setTitle(infoText);
                }
            }
        };
        uiDislapyHandler.postDelayed(ecuScanThread, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs from onCreate, so on first launch the "connect car" toast check happens twice.
        setupInterface();
        AppContext appContext = AppContext.getInstance();

        // setupUI below still runs after this redirect and copes with a null module by showing an
        // empty module name.
        if (appContext.getSelectedModule() == null) {
            gotToActivity(ActivityModuleSelection.class);
        }
        setupUI();
    }

    private void setupInterface() {
        AppContext appContext = AppContext.getInstance();
        if (!appContext.isCarConnected()) {
            Toaster.toast(this, R.string.msg_connect_car);
        }
    }

    public void showInfo(String s) {
        this.infoText = s;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the title loop so that the runnable no longer references a destroyed activity.
        uiDislapyHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onPause() {
        // Hides any pending toast once the screen leaves the foreground.
        Toaster.cancel();
        super.onPause();
    }

    private Ecu ecu() {
        return AppContext.getInstance().getSelectedModuleEcu();
    }

    private void setupUI() {
        AppContext appContext = AppContext.getInstance();

        // An empty name when no module is chosen, which leaves the label starting with " > ".
        String moduleName = appContext.getSelectedModule() == null ? "" : appContext
                .getSelectedModule().getShortName();
        String ecuName;
        if (appContext.isModuleConnected() && appContext.getSelectedModuleEcu() != null) {
            // Shows the simple class name of the ECU object; when no matching ECU is connected, it
            // shows the localized "not recognised" text instead.
            ecuName = appContext.getSelectedModuleEcu().getClass().getSimpleName();
        } else {
            ecuName = getText(R.string.msg_ecu_not_recognised).toString();
        }

        TextView carStatus = (TextView) findViewById(R.id.tv_path);
        carStatus.setText(moduleName + " > " + ecuName);

        setupTable();
    }

    private void setupTable() {
        TableLayout tl = (TableLayout) findViewById(R.id.tbl_items_list);
        // Clears earlier rows, because each onResume rebuilds the table and would otherwise
        // duplicate it.
        tl.removeAllViews();

        // Every row gets this same even-row colour; it is not changed inside the loop.
        int currentColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);

        // With no matching ECU connected, the table stays empty and no dialog appears.
        if (AppContext.getInstance().isModuleConnected()) {
            int idx = 0;
            RadioButton radio;
            // A function is skipped if it is hidden, not supported by the product customizations,
            // or unsafe while expert mode is off.
            for (final Ecu.JobRequestType type : ecu().getServiceFunctionRequests()) {
                if (type.isHidden()) {
                    continue;
                }
                if (!Customizations.getFeatures().isFunctionSupported(type)) {
                    continue;
                }
                if (type.getSeverity() == Ecu.JobSeverity.UNSAFE
                        && !AppConfig.getInstance(this).isExpertMode()) {
                    continue;
                }
                JobRequest serviceFunction = ecu().getServiceFunction(type);

                TableRow tableRow = new TableRow(this);
                tableRow.setPadding(5, 10, 5, 5);
                // IDs count only the rows actually shown: the third visible function gets row
                // 10002 and radio 11002.
                tableRow.setId(idx + 10000);
                tableRow.setBackgroundColor(currentColor);
                tl.addView(tableRow);

                radio = new RadioButton(this);
                radio.setId(idx + 11000);
                radio.setText(type.getName());
                // Each radio sits alone in its own row rather than in a group, so checking any one
                // of them navigates straight away.
                radio.setOnCheckedChangeListener(
                        (button, isChecked) -> goToServiceFunction(type.name()));
                radio.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                radio.setLayoutParams(lp);
                tableRow.addView(radio);

                ImageButton infoButton = new ImageButton(this);
                infoButton.setImageResource(R.drawable.ic_baseline_info_24);
                // The info button captures this row's JobRequest, fetched before the row was
                // built.
                infoButton.setOnClickListener(v -> showFunctionInfo(serviceFunction));
                tableRow.addView(infoButton);

                idx++;
            }
            // idx counts only added rows, so the dialog appears when the ECU has no functions or
            // all of them were filtered out.
            if (idx == 0) {
                AlertDialog alerDialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_info))
                        .setMessage(getString(R.string.msg_no_service_functions_available))
                        .setPositiveButton(getString(R.string.btn_ok), null).show();
            }
        }
    }

    private void goToServiceFunction(String funtionRequestType) {
        if (isFullVersion() || isFunctionAvailableForFree(funtionRequestType)) {
            goToActivity(ActivityServiceFunctionRun.class, ActivityServiceFunctionRun.FUNCTION_REQ_TYPE,
                    funtionRequestType);
        } else {
            Dialogs.onlyInFullVersionDialog(this).show();
        }
    }

    private void goToActivity(Class activityClass, String paramName, String param) {
        final Intent newActivity = new Intent(getBaseContext(), activityClass);
        // The extra is added only when a non-blank parameter name is given.
        if (StringUtils.isNotBlank(paramName)) {
            newActivity.putExtra(paramName, param);
        }
        newActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final Handler handler = new Handler();
        // The start is delayed 200 ms on a handler bound to the calling thread's looper.
        handler.postDelayed(() -> startActivity(newActivity), 200);
    }

    public boolean isFullVersion() {
        return AppContext.isFullVersion(this);
    }

    private boolean isFunctionAvailableForFree(String funtionRequestType) {
        // The name is turned back into the enum so it can be matched against the free list.
        return FREE_SERVICE_FUNCTIONS.contains(Ecu.JobRequestType.ofNullable(funtionRequestType));
    }

    private void showFunctionInfo(JobRequest serviceFunction) {
        // Shows the job's name as the title and its info text as the message.
        AlertDialog alerDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(serviceFunction.getName())
                .setMessage(serviceFunction.getInfo())
                .setPositiveButton(getString(R.string.btn_ok), null).show();
    }
}

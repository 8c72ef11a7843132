/*
 * A fragment that walks the user through picking a car in four steps: series, model, model year
 * and engine. It reuses one radio group whose buttons are rebuilt for the current step, held in
 * `mode`. Stored choices are loaded from `AppConfig` when the view is created. Each pick stores
 * its value, advances `mode` and redraws after a short delay, while the underlined breadcrumb
 * labels let the user jump back to any step. Confirming writes the four values back to `AppConfig`
 * and switches to the connection or dashboard screen.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.car.CarSeries;

public class ActivityCarSelection extends Fragment {
    /**
     * Radio button ids are this offset plus an enum ordinal, or plus the year itself, so click
     * handlers recover the value by subtracting it; for example ordinal 3 gives id 10003 and maps
     * back to `values()[3]`, and year 2005 gives id 12005.
     */
    private static final int ID_OFFSET = 10000;
    /**
     * The step constants are ordered, and `enableConfirmButton` relies on that order through `mode
     * >= MODE_ENGINE`.
     */
    private static final int MODE_SERIES = 0;
    private static final int MODE_MODEL = 1;
    private static final int MODE_YEAR = 2;
    private static final int MODE_ENGINE = 3;
    private int mode = MODE_SERIES;
    private CarSeries series;
    private CarModel model;
    private CarEngine engine;
    private int year;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_car_selection, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppConfig appConfig = AppConfig.getInstance(getContext());
        this.series = CarSeries.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_SERIES));
        this.model = CarModel.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_MODEL));
        this.engine = CarEngine.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_ENGINE));
        this.year = appConfig.getInt(AppConfig.ConfigKey.CAR_YEAR);
        // Opening directly at the engine step assumes series, model and year were restored too,
        // because `displayPath` and `displayItems` dereference them in that mode.
        if (this.engine != null) {
            this.mode = MODE_ENGINE;
        }

        ((Button) findViewById(R.id.btn_engine_ok)).setOnClickListener(click -> {
            saveSelection();
            AppConfig ai = AppConfig.getInstance(getContext());

            if (AppContext.getInstance().isCarConnected()) {
                if (ai.getBoolean(AppConfig.ConfigKey.AUTOCONNECT)) {
                    goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.RECONNECT_CAR.name());
                } else {
                    goToActivity(ActivityConnection.class, ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.DISCONNECT.name());
                }
            } else {
                goToActivity(ActivityDashboard.class);
            }
        });

        ((Button) findViewById(R.id.btn_engine_clear)).setOnClickListener((v) -> {
            // Only the step changes; the stored series, model, year and engine stay, so earlier
            // picks are pre-checked when those steps are shown again.
            this.mode = MODE_SERIES;
            this.displayItemsDelayed();
        });

        ((TextView) findViewById(R.id.lbl_manualEngineSelection)).setOnClickListener(v -> {
            // Reveals the hidden radio group so a concrete engine can be picked instead of
            // autodetection.
            toggleManualEngineSelection(true);
        });

        final TextView seriesTv = (TextView) findViewById(R.id.seriesTv);
        final TextView modelTv = (TextView) findViewById(R.id.modelTv);
        final TextView yearTv = (TextView) findViewById(R.id.yearTv);
        final TextView engineTv = (TextView) findViewById(R.id.engineTv);
        seriesTv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        modelTv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        yearTv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        engineTv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        customizeProduct();

        // Each breadcrumb label sets its own step and redraws, letting the user revisit that
        // choice.
        seriesTv.setOnClickListener(v -> {
            this.mode = MODE_SERIES;
            this.displayItemsDelayed();
        });
        modelTv.setOnClickListener(v -> {
            this.mode = MODE_MODEL;
            this.displayItemsDelayed();
        });
        yearTv.setOnClickListener(v -> {
            this.mode = MODE_YEAR;
            this.displayItemsDelayed();
        });
        engineTv.setOnClickListener(v -> {
            this.mode = MODE_ENGINE;
            this.displayItemsDelayed();
        });
    }

    private void customizeProduct() {
        ((View) findViewById(R.id.manualEngineSelectionPanel)).setVisibility(Customizations.getFeatures().isManualEngineSelection() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks the id up inside the fragment's root view; callers cast the result to the widget type
     * they expect.
     */
    private Object findViewById(int viewId) {
        return getView().findViewById(viewId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so it matches the current `mode`.
        this.displayItems();
    }

    private void displayItems() {
        // Delayed redraws can fire after the fragment is detached or its activity is finishing, so
        // the method returns before touching views.
        if (context() == null || getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // The group is visible by default; only the engine step may hide it again.
        toggleManualEngineSelection(true);
        RadioGroup rg_selection = (RadioGroup) findViewById(R.id.rg_selection);
        // Clearing the check before removing the buttons drops any stale selection, and the list
        // is then rebuilt from scratch.
        rg_selection.clearCheck();
        rg_selection.removeAllViews();

        switch (this.mode) {
            case MODE_SERIES:
                for (final CarSeries series : CarSeries.values()) {
                    RadioButton radioButton = new RadioButton(context());
                    radioButton.setId(ID_OFFSET + series.ordinal());
                    radioButton.setText(series.getDescription());
                    radioButton.setTextSize(18);
                    rg_selection.addView(radioButton);

                    if (series == this.series) {
                        rg_selection.check(radioButton.getId());
                    }
                    radioButton.setOnClickListener((v) -> {
                        this.series = CarSeries.values()[v.getId() - ID_OFFSET];
                        // Each pick moves to the model step.
                        this.mode = MODE_MODEL;
                        this.displayItemsDelayed();
                    });
                }
                break;
            case MODE_MODEL:
                // Only models of the chosen series are listed, but ids use the ordinal in the full
                // `CarModel` enum, so `CarModel.values()[id - ID_OFFSET]` maps back to the same
                // constant despite the filtering.
                for (final CarModel model : CarModel.getValues(this.series)) {
                    RadioButton radioButton = new RadioButton(context());
                    radioButton.setId(ID_OFFSET + model.ordinal());
                    radioButton.setText(model.getDescription());
                    radioButton.setTextSize(18);
                    rg_selection.addView(radioButton);

                    if (model == this.model) {
                        rg_selection.check(radioButton.getId());
                    }
                    radioButton.setOnClickListener((v) -> {
                        this.model = CarModel.values()[v.getId() - ID_OFFSET];
                        this.mode = MODE_YEAR;
                        this.displayItemsDelayed();
                    });
                }
                break;
            case MODE_YEAR:
                // The range is inclusive on both ends; a model built from 2004 to 2007 yields four
                // buttons.
                for (int y = this.model.getYearFrom(); y <= this.model.getYearTo(); y++) {
                    int modelYear = y;
                    RadioButton radioButton = new RadioButton(context());
                    radioButton.setId(ID_OFFSET + modelYear);
                    radioButton.setText(String.valueOf(modelYear));
                    radioButton.setTextSize(18);
                    rg_selection.addView(radioButton);

                    if (modelYear == this.year) {
                        rg_selection.check(radioButton.getId());
                    }
                    radioButton.setOnClickListener((v) -> {
                        this.year = v.getId() - ID_OFFSET;
                        this.mode = MODE_ENGINE;
                        this.displayItemsDelayed();
                    });
                }
                break;
            case MODE_ENGINE:
                // An engine that is not valid for the chosen model and year, such as one kept from
                // a previous model, falls back to `AUTODETECT`.
                if (!CarEngine.getValues(this.model, this.year).contains(this.engine)) {
                    this.engine = CarEngine.AUTODETECT;
                }
                // With autodetection chosen the group is hidden behind the manual-selection label;
                // a concrete engine keeps it visible.
                toggleManualEngineSelection(this.engine == null || this.engine == CarEngine.AUTODETECT ? false : true);
                String recommendedSuffix = " " + getString(R.string.lbl_recommended);
                String autodetectLabel = getString(R.string.lbl_autodetect) + recommendedSuffix;
                for (final CarEngine engine : CarEngine.getValues(this.model, this.year)) {
                    RadioButton radioButton = new RadioButton(context());
                    radioButton.setId(ID_OFFSET + engine.ordinal());
                    radioButton.setText(engine == CarEngine.AUTODETECT ? autodetectLabel : engine.getDescription());
                    radioButton.setTextSize(18);
                    rg_selection.addView(radioButton);

                    if (engine == CarEngine.AUTODETECT && this.engine == null) {
                        rg_selection.check(radioButton.getId());
                        this.engine = engine;
                    } else if (engine == this.engine) {
                        rg_selection.check(radioButton.getId());
                    }

                    // An engine pick stays on the engine step and only redraws, which refreshes
                    // the check mark, the path and the confirm button.
                    radioButton.setOnClickListener((v) -> {
                        this.engine = CarEngine.values()[v.getId() - ID_OFFSET];
                        this.displayItemsDelayed();
                    });

                    // Only autodetection is offered when manual engine selection is not allowed
                    if (engine == CarEngine.AUTODETECT && !isEngineSelectionAllowed()) {
                        // This `break` leaves the `for` loop, not the `switch`, so the list stops
                        // right after the autodetect button; any engines listed before it are
                        // still shown.
                        break;
                    }
                }
                break;
        }

        // The path and the confirm button are refreshed after every rebuild.
        displayPath();
        enableConfirmButton();
    }

    /**
     * `true` shows the radio group and hides the label; `false` does the reverse.
     */
    private void toggleManualEngineSelection(boolean manual) {
        RadioGroup rg_selection = (RadioGroup) findViewById(R.id.rg_selection);
        ((TextView) findViewById(R.id.lbl_manualEngineSelection)).setVisibility(manual ? View.GONE : View.VISIBLE);
        rg_selection.setVisibility(manual ? View.VISIBLE : View.GONE);
    }

    private Context context() {
        return getContext();
    }

    /**
     * All breadcrumb texts and separators are reset first, then filled only for the steps before
     * the current one: the series step shows none, and the engine step shows series, model, year
     * and the engine.
     */
    private void displayPath() {
        final TextView modelSeparatorTv = (TextView) findViewById(R.id.modelSeparatorTv);
        modelSeparatorTv.setVisibility(View.INVISIBLE);
        final TextView yearSeparatorTv = (TextView) findViewById(R.id.yearSeparatorTv);
        yearSeparatorTv.setVisibility(View.INVISIBLE);
        final TextView engineSeparatorTv = (TextView) findViewById(R.id.engineSeparatorTv);
        engineSeparatorTv.setVisibility(View.INVISIBLE);
        final TextView seriesTv = (TextView) findViewById(R.id.seriesTv);
        final TextView modelTv = (TextView) findViewById(R.id.modelTv);
        final TextView yearTv = (TextView) findViewById(R.id.yearTv);
        final TextView engineTv = (TextView) findViewById(R.id.engineTv);

        seriesTv.setText("");
        modelTv.setText("");
        yearTv.setText("");
        engineTv.setText("");
        modelTv.setText("");
        yearTv.setText("");
        engineTv.setText("");
        TextView selectionModeTv = (TextView) findViewById(R.id.selectionModeTv);
        switch (this.mode) {
            case MODE_SERIES:
                selectionModeTv.setText(R.string.lbl_series);
                break;
            case MODE_MODEL:
                selectionModeTv.setText(R.string.lbl_model);
                seriesTv.setText(this.series.getDescription());
                modelSeparatorTv.setVisibility(View.VISIBLE);
                break;
            case MODE_YEAR:
                selectionModeTv.setText(R.string.lbl_model_year);
                seriesTv.setText(this.series.getDescription());
                modelSeparatorTv.setVisibility(View.VISIBLE);
                modelTv.setText(this.model.getDescription());
                yearSeparatorTv.setVisibility(View.VISIBLE);
                break;
            case MODE_ENGINE:
                selectionModeTv.setText(R.string.lbl_engine);
                seriesTv.setText(this.series.getDescription());
                modelSeparatorTv.setVisibility(View.VISIBLE);
                modelTv.setText(this.model.getDescription());
                yearSeparatorTv.setVisibility(View.VISIBLE);
                yearTv.setText(String.valueOf(this.year));
                engineSeparatorTv.setVisibility(View.VISIBLE);
                if (this.engine != null) {
                    if (this.engine == CarEngine.AUTODETECT) {
                        engineTv.setText(getString(R.string.lbl_autodetect));
                    } else {
                        // For a concrete engine the path shows its engine type's description
                        // rather than the engine's own description.
                        engineTv.setText(this.engine.getEngineType().getDescription());
                    }
                }
                break;
        }
    }

    private void displayItemsDelayed() {
        // `new Handler()` binds to the calling thread's looper, here the UI thread since every
        // caller is a click handler. The redraw runs 200 ms later, and `displayItems` guards
        // against the fragment being gone by then.
        new Handler().postDelayed(this::displayItems, 200);
    }

    /**
     * Confirmation is possible only on the engine step with a non-null engine; `saveSelection`
     * relies on this because it calls `name()` on all four fields.
     */
    private void enableConfirmButton() {
        ((Button) findViewById(R.id.btn_engine_ok)).setEnabled(this.mode >= MODE_ENGINE && this.engine != null);
    }

    private void saveSelection() {
        AppConfig ai = AppConfig.getInstance(context());
        // The old model and year are read before they are overwritten so a change can be detected.
        pl.pw.edek.car.CarModel oldCarModel = pl.pw.edek.car.CarModel.ofNullable(ai.getString(AppConfig.ConfigKey.CAR_MODEL));
        int oldYear = ai.getInt(AppConfig.ConfigKey.CAR_YEAR);
        ai.setValue(AppConfig.ConfigKey.CAR_SERIES, series.name());
        ai.setValue(AppConfig.ConfigKey.CAR_MODEL, model.name());
        ai.setValue(AppConfig.ConfigKey.CAR_ENGINE, engine.name());
        ai.setValue(AppConfig.ConfigKey.CAR_YEAR, year);
        // Changing the model or the year, for example 2006 to 2007 on the same model, resets the
        // protocol to autodetect; changing only the series or the engine does not.
        if (this.model != oldCarModel || this.year != oldYear) {
            ai.setValue(AppConfig.ConfigKey.PROTOCOL_TYPE_ID, ProtocolType.AUTODETECT.name());
        }
        ai.saveConfig();
    }

    /**
     * `FLAG_ACTIVITY_REORDER_TO_FRONT` brings an existing instance of the target forward instead
     * of stacking a new one, then the hosting activity is finished.
     */
    private void goToActivity(Class<?> targetActivityClass) {
        Intent intent = new Intent(context(), targetActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

    private void goToActivity(Class<?> targetActivityClass, String paramKey, String paramValue) {
        Intent intent = new Intent(context(), targetActivityClass);
        // A blank key sends the intent without any extra.
        if (StringUtils.isNotBlank(paramKey)) {
            intent.putExtra(paramKey, paramValue);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

    private boolean isEngineSelectionAllowed() {
        // Engine choice is offered for model years before 2008, or in expert mode; a 2007 car
        // lists every engine, while a 2010 car outside expert mode gets only autodetection.
        return this.year < 2008 || AppConfig.getInstance(getContext()).isExpertMode();
    }

}

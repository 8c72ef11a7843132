/*
 * Lets the user choose which live data requests are selected and in what order, then stores the
 * chosen names under the config key passed in the intent. onCreate loads the stored selection and
 * builds the item list: selected requests come first, then each non-hidden request not already
 * listed. onResume reloads user-defined parameter names and redraws the table. The checkbox, move
 * and search listeners change items, selections or filterString and then call setupDataTable,
 * which rebuilds every row. OK saves and returns to the calling activity, but only in the full
 * version; Cancel returns without saving.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.livedata.ActivityUserLiveDataConfig;
import pl.pw.btool.config.livedata.UserLiveDataParam;
import pl.pw.btool.config.livedata.UserLiveDataSerializer;
import pl.pw.btool.config.livedata.UserLiveDataSupport;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.Dialogs;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.ecu.MotorEcu;

public class ActivityLiveDataSelection extends AppCompatActivity implements UserLiveDataSupport {

	private static final Logger log = Log4jHelper.getLogger(ActivityLiveDataSelection.class);

	public static final String CONFIG_KEY = "LD_SELECTION_CONFIG_KEY";
	public static final String CALLING_ACTIVITY_KEY = "CALLING_ACTIVITY_KEY";

	/**
	 * Only calling activities in this list get the block-mode support check when a box is ticked.
	 * Any other caller may tick every supported parameter.
	 */
	private static final List<Class> ACTIVITIES_FOR_BLOCK_MODE_SUPPORT_CHECK = Collections.singletonList(ActivityLiveData.class);

	/**
	 * Display order of all rows. saveSelection writes the ticked names in this order, so the move
	 * buttons decide the saved order.
	 */
	private List<MotorEcu.LiveDataRequest> items;
	/**
	 * Ticked requests. Being a set, duplicate stored names collapse to one entry.
	 */
	private LinkedHashSet<MotorEcu.LiveDataRequest> selections;
	/**
	 * Last applied search text. afterTextChanged compares against it, so the table is rebuilt only
	 * when the text really changes.
	 */
	private CharSequence filterString;
	private boolean liveDataBlockMode;
	private Class callingClass;
	private AppConfig.ConfigKey configKey;
	/**
	 * Maps user-defined requests to their user-given names. readUserLiveData refills it on each
	 * resume.
	 */
	private Map<MotorEcu.LiveDataRequest, String> userParamsNames = new HashMap<>(10);
	private final UserLiveDataSerializer serializer = new UserLiveDataSerializer();

	/**
	 * Set in the constructor and read by ecu(). When ecu() returns null, isParamSupported treats
	 * every parameter as supported.
	 */
	private static AppContext APPCTX;

	public ActivityLiveDataSelection() {
		APPCTX = AppContext.getInstance();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeSwitch.applySelectedTheme(this);
		setContentView(R.layout.activity_live_data_selection);

		// A missing extra falls back to the dashboard, so both buttons always have a target.
		callingClass = (Class) getIntent().getSerializableExtra(CALLING_ACTIVITY_KEY);
		if (callingClass == null) {
			callingClass = ActivityDashboard.class;
		}

		final Button confButton = findViewById(R.id.btn_live_data_select_ok);
		confButton.setOnClickListener(v -> {
			if(!AppContext.isFullVersion(this)){
				onlyInFullVersionDialog();
				return;
			}
			saveSelection();
			goToActivity(callingClass);
		});

		Button cancelButton = findViewById(R.id.btn_live_data_select_cancel);
		cancelButton.setOnClickListener(v -> goToActivity(callingClass));

		configKey = (AppConfig.ConfigKey) getIntent().getSerializableExtra(CONFIG_KEY);

		AppConfig conf = AppConfig.getInstance(this);
		liveDataBlockMode = conf.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE);
		// Stored entries are request names. Entries for which ofNullable yields null are dropped.
		Set<String> selectedEcuDataParamsList = conf.getStringSet(configKey);
		selections = new LinkedHashSet<>();
		if (selectedEcuDataParamsList != null) {
			for (String s : selectedEcuDataParamsList) {
				MotorEcu.LiveDataRequest motorData = MotorEcu.LiveDataRequest.ofNullable(s);
				if (motorData != null) {
					selections.add(motorData);
				}
			}
		}

		// Example: stored {B, A} with enum values A, B, C gives items B, A, C. A selected request
		// is listed even if it is hidden.
		items = new ArrayList<>(MotorEcu.LiveDataRequest.values().length);
		items.addAll(selections);
		for (MotorEcu.LiveDataRequest liveDataRequest : MotorEcu.LiveDataRequest.values()) {
			if (!liveDataRequest.isHidden()) {
				if (!items.contains(liveDataRequest)) {
					items.add(liveDataRequest);
				}
			}
		}

		EditText ft = findViewById(R.id.search_phrase_tv);
		ft.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if (str != null && !str.equals(filterString)) {
					filterString = str;
					setupDataTable();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Names are reread before drawing, so a parameter edited in the user live data screen
		// shows its new name when the user comes back.
		readUserLiveData();
		setupDataTable();
	}

	private void readUserLiveData() {
		try {
			AppConfig conf = AppConfig.getInstance(this);
			String json = conf.getString(AppConfig.ConfigKey.USER_LIVE_DATA_JSON);
			this.userParamsNames.clear();
			for(UserLiveDataParam p: this.serializer.fromJson(json)){
				this.userParamsNames.put(p.getRequest(), p.getName());
			}
			// The connected ECU learns the parameters here too, so one just defined can be ticked.
			if (ecu() != null) {
				ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(conf));
			}
		} catch (Exception e) {
			log.error("Cannot read user live data params", e);
		}
	}

	private void saveSelection() {
		// Walks items rather than selections so the saved set follows the on-screen order. For
		// example, items [C, A, B] with A and C ticked saves [C, A].
		LinkedHashSet<String> newSelections = new LinkedHashSet<>(items.size());
		for (int i = 0; i < items.size(); i++) {
			if (selections.contains(items.get(i))) {
				newSelections.add(items.get(i).name());
			}
		}
		AppConfig cfg = AppConfig.getInstance(this);
		cfg.setValue(configKey, newSelections);
		log.info("Saving selection: " + newSelections);
		cfg.saveConfig();
	}

	@SuppressWarnings("SameParameterValue")
	private void goToActivity(Class targetClass) {
		final Intent intent = new Intent(getBaseContext(), targetClass);
		// REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
		// new one. finish then removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	private void setupDataTable() {
		int rowColor1 = AppResources.getThemeColor(this, R.attr.rowEvenColor);
		int rowColor2 = AppResources.getThemeColor(this, R.attr.rowOddColor);
		boolean evenRow = false;

		TableLayout t = findViewById(R.id.tbl_live_data_selection);
		t.removeAllViews();

		for (final MotorEcu.LiveDataRequest lastReq : items) {
			String name;

			// A user-defined row with a stored name shows as "*name (built-in name)", and the
			// search filter matches against this combined text.
			if(lastReq.name().startsWith("UserDefined") && this.userParamsNames.containsKey(lastReq)){
				name = "*" + this.userParamsNames.get(lastReq) + " (" + lastReq.getName() + ")";
			} else {
				name = lastReq.getName();
			}

			final TableRow tableRow = new TableRow(this);
			// Filtered-out rows are skipped before they are added. evenRow flips only for rows
			// that are shown, so visible rows keep alternating colours.
			if (StringUtils.isBlank(filterString) || StringUtils.containsIgnoreCase(name, filterString)) {
				tableRow.setBackgroundColor(evenRow ? rowColor1 : rowColor2);
				evenRow = !evenRow;
			} else {
				continue;
			}
			t.addView(tableRow);

			final TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT, 1);

			//live data NAME checkbox and ADDITIONAL CONTROL BUTTONS
			final CheckBox cb = new CheckBox(this);
			cb.setLayoutParams(rowParams);
			// setChecked runs before the listener is attached, so drawing does not change
			// selections. An unsupported request shows unchecked and disabled but stays in
			// selections, so saveSelection still keeps it.
			cb.setChecked(selections.contains(lastReq) && isParamSupported(lastReq));
			cb.setEnabled(isParamSupported(lastReq));
			cb.setText(name);
			cb.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
			cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked) {
					// When block mode rejects the request, the box is reset. That
					// setChecked(false) call re-enters this listener with isChecked false and runs
					// remove for a request that was never added.
					if (isParamSupportedInBlockModeWarn(lastReq)) {
						// Runs before the add, so the check sees the count without this request.
						checkBlockSizeLimitAndWarn();
						selections.add(lastReq);
					} else {
						buttonView.setChecked(false);
					}
				} else {
					selections.remove(lastReq);
				}
			});
			cb.setEllipsize(TextUtils.TruncateAt.END);
			cb.setMaxLines(1);
			LinearLayout linearLayout = new LinearLayout(this);
			tableRow.addView(linearLayout);
			linearLayout.addView(cb);

			// Only user-defined requests get an edit button.
			if(lastReq.name().startsWith("UserDefined")){
				ImageButton editBtn = new ImageButton(this);
				editBtn.setImageResource(R.drawable.ic_baseline_edit_24px);
				editBtn.setOnClickListener(v -> editUserLiveData(lastReq));
				linearLayout.addView(editBtn);
			}

			//MOVE-UP button
			ImageButton upButton = new ImageButton(this);
			upButton.setImageResource(R.drawable.ic_baseline_arrow_upward_24px);
			upButton.setOnClickListener(v -> {
				// The move changes only items; the rebuild shows the new position.
				moveItemUp(lastReq);
				setupDataTable();
			});
			linearLayout.addView(upButton);

			//MOVE-DOWN button
			ImageButton downButton = new ImageButton(this);
			downButton.setImageResource(R.drawable.ic_baseline_arrow_downward_24px);
			downButton.setOnClickListener(v -> {
				moveItemDn(lastReq);
				setupDataTable();
			});
			linearLayout.addView(downButton);

		}
	}

	private void editUserLiveData(MotorEcu.LiveDataRequest request){
		// Opens the user live data editor with the request name under "LD_REQUEST". Unlike the
		// one-argument goToActivity, this does not finish, so coming back runs onResume here.
		goToActivity(ActivityUserLiveDataConfig.class, "LD_REQUEST", request.name());
	}

	@SuppressWarnings("SameParameterValue")
	private void goToActivity(Class targetClass, String paramName, String paramValue) {
		final Intent intent = new Intent(getBaseContext(), targetClass);
		if(StringUtils.isNotBlank(paramName)){
			intent.putExtra(paramName, paramValue);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The start is posted 200 ms later through a Handler instead of running at once.
		new Handler().postDelayed(() -> startActivity(intent), 200);
	}

	/**
	 * Toasts only in block mode with an ECU connected, and only when the supported selected
	 * requests already equal the ECU's block size limit. For example, with a limit of 5 and 5
	 * supported ticks, ticking a sixth shows the toast, and the sixth is still added.
	 */
	private void checkBlockSizeLimitAndWarn() {
		if (liveDataBlockMode && ecu() != null && selections.size() >= ecu().getLiveDataBlockSizeLimit()) {
			int supportedCount = 0;
			for (MotorEcu.LiveDataRequest dp : selections) {
				if (ecu().isSupported(dp)) {
					supportedCount++;
				}
			}
			if (supportedCount == ecu().getLiveDataBlockSizeLimit()) {
				Toaster.toast(this, R.string.msg_live_data_block_size_reached);
			}
		}
	}

	private void moveItemUp(MotorEcu.LiveDataRequest item) {
		int pos = items.indexOf(item);
		// The first item (pos 0) leaves the list unchanged.
		if (pos > 0) {
			Collections.swap(items, pos, pos - 1);
		}
	}

	private void moveItemDn(MotorEcu.LiveDataRequest item) {
		int pos = items.indexOf(item);
		// The last item leaves the list unchanged.
		if (pos < items.size() - 1) {
			Collections.swap(items, pos, pos + 1);
		}
	}

	private boolean isParamSupported(MotorEcu.LiveDataRequest p) {
		// With no ECU, every row is enabled and keeps its stored tick.
		return ecu() == null || ecu().isSupported(p);
	}

	private boolean isParamSupportedInBlockModeWarn(MotorEcu.LiveDataRequest p) {
		// Refuses only when block mode is on, the caller is in the check list, and the connected
		// ECU cannot read p in block mode. In that case it also shows an info dialog. Every other
		// case allows the tick.
		if (liveDataBlockMode && ACTIVITIES_FOR_BLOCK_MODE_SUPPORT_CHECK.contains(callingClass)) {
			if (ecu() != null && !ecu().isSupportedInBlockMode(p)) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.msg_info))
						.setMessage(R.string.msg_not_available_in_block_mode)
						.setPositiveButton(R.string.btn_ok, null)
						.show();
				return false;
			}
		}
		return true;
	}

	private MotorEcu ecu() {
		return APPCTX.getMotor();
	}

	private void onlyInFullVersionDialog() {
		Dialogs.onlyInFullVersionDialog(this).show();
	}
}

/*
 * Shows the selected live data requests as a table of name, value and unit, refreshed from a
 * results map handed in through setLiveDataDataResults. setupDataTable places one or two requests
 * per row. For each request it registers a consumer that writes into that row's views. A Handler
 * loop runs every 300 ms and calls populateDataTable, which passes each consumer the current entry
 * from the results map. The paused flag skips updates while the tab is not visible, and the
 * closing flag ends the loop. Orientation and the two-column setting choose the layout, and a
 * change of either rebuilds the table.
 */
package pl.pw.btool;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.livedata.UserLiveDataSupport;
import pl.pw.btool.lang.Consumer;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityLiveDataTab extends Fragment implements UserLiveDataSupport {

	private static final int COLOR_ACTIVE = Color.parseColor("#4CAF50");
    private static final int COLOR_INACTIVE = Color.GRAY;

	private static final Logger log = Log4jHelper.getLogger(ActivityLiveDataTab.class);

	/**
	 * Display order of requests. setSelectedLiveData stores the given list itself, so the owner
	 * and this tab share one list.
	 */
	private List<MotorEcu.LiveDataRequest> selectedLiveData = new LinkedList<>();
	/**
	 * Latest responses keyed by parameter. The tick loop and the long-click toast read it, and
	 * nothing here writes to it.
	 */
	private Map<EcuDataParameter, LiveDataResponse> liveDataDataResults = new HashMap<>();

	/**
	 * closing stops the refresh loop for good. paused only skips drawing while the loop keeps
	 * running.
	 */
	private volatile boolean closing;
	private volatile boolean paused;

	private StringsHelper stringHelper;
	/**
	 * Each consumer is bound to the views of one row. setupDataTable clears this map so that views
	 * from a previous build stop receiving values.
	 */
	private final Map<MotorEcu.LiveDataRequest, Consumer<LiveDataResponse>> responseConsumers = new HashMap<>();
	private final Map<EcuDataParameter, String> userParamsNames = new HashMap<>(10);
	private final Handler displayHandler = new Handler();

    /**
     * True only in landscape with the two-column setting on.
     */
    boolean twoColumnsViewActual;

    public ActivityLiveDataTab() {
        log.info("ActivityLiveDataTab created");
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.activity_live_data_tab, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		this.stringHelper = new StringsHelper(getContext());

		AppConfig conf = AppConfig.getInstance(getContext());
		// Portrait always uses a single column, whatever the setting says.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.twoColumnsViewActual = conf.getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW);
		} else {
			this.twoColumnsViewActual = false;
		}
		this.userParamsNames.putAll(readUserLiveDataParamsNames(conf));
		setupDataTable();
	}

	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		recreateDataTableIfOrientationChanged();
	}

	private void recreateDataTableIfOrientationChanged() {
		AppConfig conf = AppConfig.getInstance(getContext());
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE &&
				conf.getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW) &&
				!twoColumnsViewActual) {
			twoColumnsViewActual = true;
			setupDataTable();
		} else if ((orientation == Configuration.ORIENTATION_PORTRAIT) && twoColumnsViewActual) {
			twoColumnsViewActual = false;
			setupDataTable();
		}
	}

	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		// paused follows visibility, so a hidden tab stops updating its values.
		paused = !isVisibleToUser;
	}

	private Object findViewById(int id){
		return getView().findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		closing = false;
		paused = false;
		setupDisplayThread();
	}

	@Override
	public void onPause() {
		paused = true;
		// When the activity is finishing, the loop is closed here already instead of waiting for
		// onStop.
		if (getActivity().isFinishing()) {
			finishActivity();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		finishActivity();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		finishActivity();
		super.onDestroy();
	}

	private void finishActivity() {
		closing = true;
	}

	public List<MotorEcu.LiveDataRequest> getSelectedLiveData() {
		return selectedLiveData;
	}

	public void setSelectedLiveData(List<MotorEcu.LiveDataRequest> selectedLiveData) {
		this.selectedLiveData = selectedLiveData;
	}

	public Map<EcuDataParameter, LiveDataResponse> getLiveDataDataResults() {
		return liveDataDataResults;
	}

	public ActivityLiveDataTab setLiveDataDataResults(Map<EcuDataParameter, LiveDataResponse> liveDataDataResults) {
		this.liveDataDataResults = liveDataDataResults;
		return this;
	}

	private void setupDisplayThread() {
		final int delay = 300; //milliseconds

		// Drops any pending run first so that repeated onResume calls do not start a second loop.
		displayHandler.removeCallbacksAndMessages(null);
		final Handler handler = displayHandler;
		handler.postDelayed(new Runnable() {
			public void run() {
				if (closing) {
					return;
				}
				// Reposted before the paused check, so a paused tab keeps polling and shows values
				// again as soon as paused clears. Because the repost has already happened, an
				// exception is logged and the loop keeps running.
				handler.postDelayed(this, delay);
				if (paused) {
					return;
				}
				try {
					populateDataTable();
				} catch (Exception e) {
					log.error("Error while populating data table", e);
				}
			}
		}, delay);
	}

	public void setupDataTable() {
		TableLayout t = (TableLayout) findViewById(R.id.tbl_live_data);
		t.removeAllViews();
		this.responseConsumers.clear();

		int rowColor1 = AppResources.getThemeColor(getContext(), R.attr.rowEvenColor);
		int rowColor2 = AppResources.getThemeColor(getContext(), R.attr.rowOddColor);
		boolean evenRow = true;

		// Example: 5 requests in two columns give rows at i = 0, 2 and 4. The last row holds one
		// request, and its second slot is skipped.
		int colInRow = twoColumnsViewActual ? 2 : 1; //number of columns per row

		// Each request takes three cells (name, value, unit), so in the two-column layout cell 3
		// is the second name, which stretches like cell 0.
		t.setColumnShrinkable(0, true);
		t.setColumnStretchable(0, true);
		if(twoColumnsViewActual) {
			t.setColumnShrinkable(3, true);
			t.setColumnStretchable(3, true);
		}

		for (int i = 0; i < selectedLiveData.size(); i += colInRow) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(evenRow ? rowColor1 : rowColor2);
			evenRow = !evenRow;
			t.addView(tr);

			for (int currentCol = 0; currentCol < colInRow; currentCol++) {
				if (i + currentCol >= selectedLiveData.size()) {
					continue;
				}

				final MotorEcu.LiveDataRequest liveDataRequest = selectedLiveData.get(i + currentCol);
				final String name;
				// A user-defined request is recognised by its key prefix and shown as "*name
				// (built-in name)".
				if(liveDataRequest.getKey().startsWith("user.defined") && this.userParamsNames.containsKey(liveDataRequest)){
					name = "*" + this.userParamsNames.get(liveDataRequest) + " (" + liveDataRequest.getName() + ")";
				} else {
					name = liveDataRequest.getName();
				}
				//LIVE DATA: NAME
				TextView nameTv;
				{
					nameTv = new TextView(getContext());
					nameTv.setText(name);
					nameTv.setTextSize(AppResources.getFontSize(getContext(), R.attr.font_medium));
					// Left padding separates the second request's name from the first request's
					// unit.
					if (currentCol > 0) {
						nameTv.setPadding(10, nameTv.getPaddingTop(), nameTv.getPaddingRight(), nameTv.getPaddingBottom());
					}
					nameTv.setEllipsize(TextUtils.TruncateAt.END);
					nameTv.setMaxLines(1);
					tr.addView(nameTv);
				}
				//LIVE DATA: VALUE
				{
					TextView valueTv = new TextView(getContext());
					// Placeholder text shown until the first tick delivers a value.
					valueTv.setText("-1");
					valueTv.setTextSize(AppResources.getFontSize(getContext(), R.attr.font_xlarge));
					valueTv.setGravity(Gravity.RIGHT);
					tr.addView(valueTv);

					TextView unitTv = new TextView(getContext());
					unitTv.setText("-");
					unitTv.setTextSize(AppResources.getFontSize(getContext(), R.attr.font_small));
					tr.addView(unitTv);

					responseConsumers.put(liveDataRequest, new Consumer<LiveDataResponse>() {
						@Override
						public void accept(LiveDataResponse response) {
							// For BOOLEAN, a positive value gets the active colour. Zero, negative
							// or no response gets the inactive colour.
							if (liveDataRequest.getType() == LiveDataType.BOOLEAN) {
								int color = (response != null && response.getValue() > 0) ? COLOR_ACTIVE : COLOR_INACTIVE;
								valueTv.setTextColor(color);
							}

							valueTv.setText(formatLiveData(liveDataRequest, response));
							unitTv.setText(formatLiveDataUnit(liveDataRequest, response));
						}
					});

					View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// Reads the current response when the long click happens and toasts
							// the name, the tooltip text and the unit.
							LiveDataResponse response = liveDataDataResults.get(liveDataRequest);
							Toaster.toast(getActivity(), String.format("%s: %s %s", liveDataRequest.getName(),
									formatLiveDataTooltip(liveDataRequest, response), formatLiveDataUnit(liveDataRequest, response)));
							return true;
						}
					};
					unitTv.setOnLongClickListener(longClickListener);
					valueTv.setOnLongClickListener(longClickListener);
					nameTv.setOnLongClickListener(longClickListener);
				}

			}
		}
	}

	private String formatLiveData(MotorEcu.LiveDataRequest liveDataRequest, LiveDataResponse response) {
		// A missing response counts as -1. BOOLEAN shows ✓ when the value is positive and ✕
		// otherwise. STRING shows the value cut to an integer. Other types use the request's
		// format string; for example, a format of "%.1f" turns 12.34 into "12.3".
		double value = (response == null) ? (-1) : response.getValue();
		if (liveDataRequest.getType() == LiveDataType.BOOLEAN) {
			return value > 0 ? "✓" : "✕";
		} else if (liveDataRequest.getType() == LiveDataType.STRING) {
			return String.format(" %d", (int) value);
		} else {
			return String.format(liveDataRequest.getFormat(), value);
		}
	}

	private String formatLiveDataUnit(MotorEcu.LiveDataRequest liveDataRequest, LiveDataResponse response) {
		// Takes the unit from the response when there is one, otherwise the request's own unit
		// label.
		if (response == null) {
			return liveDataRequest.getUnit().getLabel();
		} else {
			return response.getUnit();
		}
	}

	private String formatLiveDataTooltip(MotorEcu.LiveDataRequest liveDataRequest, LiveDataResponse response) {
		// BOOLEAN and STRING show the response string looked up through stringHelper, or an empty
		// string when there is no response. Other types show the formatted number.
		double value = (response == null) ? (-1) : response.getValue();
		String str = (response == null) ? "" : response.getStr();
		if (liveDataRequest.getType() == LiveDataType.BOOLEAN || liveDataRequest.getType() == LiveDataType.STRING) {
			return stringHelper.get(str);
		} else {
			return String.format(liveDataRequest.getFormat(), value);
		}
	}

	private void populateDataTable() {
		// Walks selectedLiveData rather than the consumer map. A request with no consumer, for
		// example one added after the last setupDataTable, is logged instead of drawn.
		for (EcuDataParameter parameter : selectedLiveData) {
			Consumer<LiveDataResponse> consumer = responseConsumers.get(parameter);
			if (consumer != null) {
				LiveDataResponse response = liveDataDataResults.get(parameter);
				consumer.accept(response);
			} else {
				log.error("No consumer for: " + parameter);
			}
		}
	}
}

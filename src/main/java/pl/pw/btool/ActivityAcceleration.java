/*
 * Measures how long the vehicle takes to accelerate between configured speed thresholds. A reading
 * thread polls only the vehicle speed. On each successful read, its listener scales the speed by a
 * correction factor and passes it, with a timestamp, to the acceleration recorder and the
 * refresh-rate calculator. A main-thread Handler loop repaints the status text, current speed and
 * per-stage times every 100 ms. onResume rebuilds the recorder, table, reading thread and display
 * loop, in that order, and onPause and onDestroy stop them through finishActivity.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.calc.RefreshRateCalculator;
import pl.pw.btool.comm.LiveDataReadingThread;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.accel.AccelerationRecorder;
import pl.pw.btool.data.accel.AccelerationStage;
import pl.pw.btool.data.accel.RecordingStatus;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.units.UnitsSet;

public class ActivityAcceleration extends AppCompatActivity {
	private static final Logger log = Log4jHelper.getLogger(ActivityAcceleration.class);
	private String msgError;
	private String msgReadOk;
	/**
	 * Written by the reading thread's listener and by showInfo, and shown by the display loop on
	 * its next tick.
	 */
	private String outputText;
	/**
	 * Incremented on each IOException and reset to zero on each successful read, so it holds the
	 * number of consecutive I/O failures.
	 */
	private int brokenPipeCount;
	private LiveDataReadingThread readThr;
	/**
	 * Checked by the display loop before it reschedules itself; once true, the loop stops after
	 * its current tick.
	 */
	private volatile boolean closing;
	private AccelerationRecorder recorder;
	private RefreshRateCalculator rateCalculator;
	private final DecimalFormat nf = new DecimalFormat("0.00");
	private final MotorEcu.LiveDataRequest vehicleSpeedRequest = MotorEcu.LiveDataRequest.VehicleSpeed;
	/**
	 * Only the speed request is polled; its results land in liveDataDataResults, keyed by the same
	 * request object that the listener and populateDataTable use to look the speed up.
	 */
	private List<MotorEcu.LiveDataRequest> selectedLiveData = Arrays.asList(vehicleSpeedRequest);
	private Map<EcuDataParameter, LiveDataResponse> liveDataDataResults = new HashMap<>();
	/**
	 * Multiplier built from the configured percentage, e.g. 5 % gives 1.05 and -3 % gives 0.97; it
	 * is applied to every speed before recording and display.
	 */
	private double correctionFactor = 1.0d;

	public ActivityAcceleration() {
		super();
		log.info("ActivityAcceleration started");
	}

	@Override
	protected void attachBaseContext(Context base) {
		base = LocaleHelper.onAttach(base);
		super.attachBaseContext(base);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeSwitch.applySelectedTheme(this);
		setContentView(R.layout.activity_accelereation);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		msgReadOk = getString(R.string.msg_comm_ok);
		msgError = getString(R.string.msg_error);
		closing = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// finishActivity sets closing on every pause, so it is cleared here
		// to let the display loop started below keep rescheduling.
		closing = false;
		setupInterface();
		// The recorder must exist before setupDataTable, which builds one row per recorder stage.
		// The read thread must be created before setupDisplayThread, which captures it to decide
		// when its loop is stale.
		setupRecorder();

		setupDataTable();
		setupReadThread();
		setupDisplayThread();
	}

	@Override
	public void onPause() {
		finishActivity();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		finishActivity();
		super.onDestroy();
	}

	private void finishActivity() {
		closing = true;
		if (readThr != null) {
			readThr.finish();
		}
	}

	private void setupRecorder() {
		final AppConfig config = AppConfig.getInstance(this);
		final List<Integer> accelThr = getLocalizedAccelThresholds(config);
		// The percentage is an integer, so the factor moves in 1 % steps; 0 leaves speeds
		// unchanged.
		correctionFactor = 1.0 + config.getInt(AppConfig.ConfigKey.SPEED_CORRECTION_FACTOR_PCT) * 0.01;
		log.info("Speed correction factor: " + correctionFactor);
		this.recorder = new AccelerationRecorder(accelThr);
		recorder.enableTimeCorrection(true);
		rateCalculator = new RefreshRateCalculator();
	}

	private List<Integer> getLocalizedAccelThresholds(final AppConfig config) {
		final List<Integer> accelThr = config.getIntList(AppConfig.ConfigKey.ACCEL_MEASURE_INTERVALS);
		final UnitsSet setId = UnitsSet.ofNullable(config.getString(AppConfig.ConfigKey.UNITS_SET_ID));
		// Only the unchanged default list is swapped for 0, 60, 90 under the UK or US unit sets; a
		// list the user has edited is returned as is, whatever the units.
		if ((setId == UnitsSet.UK || setId == UnitsSet.US)
				&& AppConfig.ConfigKey.ACCEL_MEASURE_INTERVALS.defaultValue.equals(accelThr)) {
			return Arrays.asList(0, 60, 90);
		}
		return accelThr;
	}

	private void setupReadThread() {
		readThr = new LiveDataReadingThread(AppContext.getInstance(), selectedLiveData, liveDataDataResults);
		readThr.setErrorListener(new ActivityLiveData.ErrorListener() {
			@Override
			public void onException(final Exception e) {
				outputText = msgError + " " + e.getLocalizedMessage();
			}

			@Override
			public void onIOException(final IOException e) {
				brokenPipeCount++;
				outputText = msgError + " " + e.getLocalizedMessage();
			}

			@Override
			public void onSuccess() {
				brokenPipeCount = 0;
				outputText = msgReadOk;
				final LiveDataResponse speed = liveDataDataResults.get(vehicleSpeedRequest);
				if (speed != null) {
					// One timestamp feeds both the recorder and the rate calculator, so stage
					// times and the shown refresh rate agree on when the sample arrived.
					long ts = System.currentTimeMillis();
					recorder.update(applyCorrection(speed.getValue()), ts);
					rateCalculator.onRefresh(ts);
				}
			}
		});
		readThr.setBlockMode(true);
		readThr.setReadInterval(1);
		readThr.start();
	}

	private double applyCorrection(double speedValue) {
		return speedValue * correctionFactor;
	}

	private void setupDataTable() {
		final TableLayout tbl = (TableLayout) findViewById(R.id.tbl_live_data);
		tbl.removeAllViews();
		int index = 0;
		final int colorEven = AppResources.getThemeColor(this, R.attr.rowEvenColor);
		final int colorOdd = AppResources.getThemeColor(this, R.attr.rowOddColor);

		// view ids are derived from the stage index so the time cells can be looked up later
		for (AccelerationStage stage : recorder.getStages()) {
			final TableRow row = new TableRow(this);
			// Each view id is an offset plus the stage index: 10000 for the row, 11000 for the
			// range label, 12000 for the time cell and 13000 for the unit. populateDataTable finds
			// time cells by 12000 + index, so both loops must walk getStages in the same order.
			row.setId(index + 10000);
			row.setBackgroundColor(index % 2 == 0 ? colorEven : colorOdd);
			tbl.addView(row);
			final TextView txt0 = new TextView(this);
			txt0.setId(index + 11000);
			// Shows the stage bounds, e.g. "0 - 100".
			txt0.setText(stage.getLo() + " - " + stage.getUp());
			txt0.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
			txt0.setEllipsize(TextUtils.TruncateAt.END);
			txt0.setMaxLines(1);
			txt0.setPadding(20, 10, 10, 10);
			row.addView(txt0);
			final TextView txt = new TextView(this);
			txt.setId(index + 12000);
			txt.setText("--");
			txt.setTextSize(AppResources.getFontSize(this, R.attr.font_xxlarge));
			txt.setGravity(Gravity.RIGHT);
			txt.setPadding(50, 10, 10, 10);
			row.addView(txt);
			final TextView txt1 = new TextView(this);
			txt1.setId(index + 13000);
			txt1.setText("s");
			txt1.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
			row.addView(txt1);
			index++;
		}
	}

	private void setupDisplayThread() {
		final TextView outputTv = (TextView) findViewById(R.id.output_text);
		final TextView rateTv = (TextView) findViewById(R.id.refresh_rate_tv);
		// Each onResume creates a new reading thread. A loop whose captured thread no longer
		// matches readThr stops rescheduling, so old loops die out instead of running side by
		// side.
		final LiveDataReadingThread loopThr = readThr;

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!closing && loopThr == readThr) {
					// The next tick is posted before the work, so the loop keeps its 100 ms
					// cadence; the catch below keeps one failed repaint from ending it.
					handler.postDelayed(this, 100);
					if (outputText != null) {
						outputTv.setText(outputText);
					}
					try {
						populateDataTable();
						if (rateTv != null) {
							// The cast truncates the average, e.g. 7.8 reads per second shows as
							// "7".
							rateTv.setText(String.format("%s", (int) rateCalculator.getAvgRatePerSecond()));
						}
					} catch (Exception e) {
						log.error("Error while populating data table", e);
					}
				}
			}
		}, 100);
	}

	private void populateDataTable() {
		// Until the first speed arrives, the screen shows 0.00 with km/h as the unit.
		double speedValue = 0.0d;
		String unit = "km/h";
		if (liveDataDataResults.containsKey(vehicleSpeedRequest)) {
			final LiveDataResponse data = liveDataDataResults.get(vehicleSpeedRequest);
			speedValue = applyCorrection(data.getValue());
			unit = data.getUnit();
		}
		final TextView speed = (TextView) findViewById(R.id.tv_speed);
		speed.setText(nf.format(speedValue));
		final TextView unitTv = (TextView) findViewById(R.id.tv_unit);
		unitTv.setText(unit);

		int index = 0;
		for (AccelerationStage stage : recorder.getStages()) {
			// Stage time is in milliseconds, e.g. 4530 is shown as "4.53".
			double d = stage.getTime() / 1000.0d;
			TextView txt = (TextView) findViewById(index + 12000);
			// Stages still READY or CANCELLED show "--" rather than a time.
			txt.setText((stage.getStatus() == RecordingStatus.READY || stage.getStatus() == RecordingStatus.CANCELLED) ? "--" : nf.format(d));
			index++;
		}
	}

	private void setupInterface() {
		boolean connected = AppContext.getInstance().isCarConnected();
		if (!connected) {
			Toaster.toast(this, R.string.msg_connect_car);
		}
	}

	public void showInfo(final String text) {
		outputText = text;
	}

	private MotorEcu ecu() {
		return AppContext.getInstance().getMotor();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_acceleration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.action_back) {
			goToActivity(ActivityDashboard.class, null, null);
			return true;
		}
		if (itemId == R.id.action_accel_reset) {
			// Resets only the recorder; the reading thread keeps running, and the display loop
			// picks up the new stage states on its next tick.
			recorder.reset();
			return true;
		}
		if (itemId == R.id.action_live_data_config) {
			showConfigDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void goToActivity(Class<?> activity, String paramKey, String paramValue) {
		final Intent i = new Intent(getBaseContext(), activity);
		if (StringUtils.isNotBlank(paramKey)) {
			i.putExtra(paramKey, paramValue);
		}
		// REORDER_TO_FRONT brings an existing dashboard instance forward instead of stacking a new
		// one; the start is then delayed by 200 ms.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		new Handler().postDelayed(() -> startActivity(i), 200L);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void showConfigDialog() {
		final AppConfig config = AppConfig.getInstance(getContext());
		final List<Integer> accelThr = getLocalizedAccelThresholds(config);
		// This local is the raw percentage and hides the multiplier field of the same name.
		final int correctionFactor = config.getInt(AppConfig.ConfigKey.SPEED_CORRECTION_FACTOR_PCT);

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		alertDialog.setTitle(R.string.lbl_configuration);
		LinearLayout ll1 = new LinearLayout(getContext());
		ll1.setOrientation(LinearLayout.VERTICAL);
		alertDialog.setView(ll1);

		TextView lbl0 = new TextView(getContext());
		lbl0.setText(R.string.lbl_accel_thresholds);
		lbl0.setPadding(5, 20, 5, 5);
		ll1.addView(lbl0);

		final EditText txt1 = new EditText(getContext());
		txt1.setKeyListener(DigitsKeyListener.getInstance("1234567890,. *:"));
		txt1.setRawInputType(InputType.TYPE_CLASS_PHONE);
		// Thresholds are shown joined by "*", e.g. [0, 100, 200] becomes "0*100*200"; any
		// character allowed by the key listener is later treated as a separator.
		txt1.setText(StringUtils.join(accelThr, "*"));
		ll1.addView(txt1);

		TextView lbl1 = new TextView(getContext());
		lbl1.setText(R.string.lbl_accel_speed_correction);
		lbl1.setPadding(5, 20, 5, 5);
		ll1.addView(lbl1);

		final EditText txt2 = new EditText(getContext());
		txt2.setKeyListener(DigitsKeyListener.getInstance("1234567890-+"));
		txt2.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txt2.setText(String.valueOf(correctionFactor));
		ll1.addView(txt2);

		// After saving, the recorder and table are rebuilt from the stored config. The running
		// reading thread is kept, and its listener reads the recorder field, so it feeds the new
		// recorder.
		alertDialog.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
			saveConfiguration(txt1.getText().toString(), txt2.getText().toString());
			setupRecorder();
			setupDataTable();
		});

		alertDialog.setNegativeButton(R.string.btn_cancel, null);

		alertDialog.show();
	}

	private void saveConfiguration(final String intervalsConf, final String factorConf) {
		final String surrogateDelimiter = ",";
		// Every non-word character becomes a comma, e.g. "0*100 200" gives "0,100,200". Because
		// "." and "-" also split, "12.5" yields 12 and 5, and empty tokens fail the number check
		// and are dropped.
		final String corrected= intervalsConf.replaceAll("\\W", surrogateDelimiter);
		// A TreeSet drops duplicate thresholds, so "0,100,100" stores [0, 100].
		final Set<Integer> uniqueIntervals = new TreeSet<>();
		final String[] tokenized = corrected.split(surrogateDelimiter);
		for (String token : tokenized) {
			if (isInRange(token, 0, 300)) {
				uniqueIntervals.add(Integer.parseInt(token.trim()));
			}
		}
		// If no token falls in 0–300, nothing is saved at all, not even the correction factor.
		if (uniqueIntervals.isEmpty()) {
			log.info("No ranges specified. Configuration will not be changed");
			return;
		}
		// A factor outside -20..20 or not numeric is stored as 0, e.g. "25" saves 0 while "+5"
		// saves 5.
		final int corrFactor = isInRange(factorConf, -20, 20) ? Integer.parseInt(factorConf): 0;

		final List<Integer> sorted = new ArrayList<>(uniqueIntervals);
		Collections.sort(sorted);

		final AppConfig config = AppConfig.getInstance(getContext());
		config.setValue(AppConfig.ConfigKey.ACCEL_MEASURE_INTERVALS, sorted);
		config.setValue(AppConfig.ConfigKey.SPEED_CORRECTION_FACTOR_PCT, corrFactor);
		config.saveConfig();
	}

	/**
	 * Both bounds are inclusive. Text that passes the pattern but cannot be parsed, such as "-+3"
	 * or a value that overflows int, counts as out of range.
	 */
	private boolean isInRange(final String input, int lower, int higher) {
		if (!isNumber(input)) {
			return false;
		}
		try {
			final int value = Integer.parseInt(input.trim());
			return value >= lower && value <= higher;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean isNumber(final String input) {
		// The pattern allows an optional minus, then an optional plus, then digits, with no
		// surrounding spaces; a value like "-+3" matches here and is then rejected by parseInt in
		// isInRange.
		final Pattern pattern = Pattern.compile("-?\\+?\\d+");
		final Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}

	private Context getContext() {
		// Returns the activity itself, which serves as the context for config access and dialog
		// views.
		return this;
	}

}

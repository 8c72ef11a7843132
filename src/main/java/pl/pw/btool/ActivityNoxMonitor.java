/*
 * Polls the motor ECU on a background thread for the user's selected live-data parameters, and a
 * UI-thread handler redraws a table from the results every 300 ms. The two threads share state
 * through fields: the comm thread writes the response map and the status text, and the display
 * tick reads them. The regeneration dialog sets flags that the comm thread handles on its next
 * cycle. onCreate must fill selectedLiveData before it builds the table and the data logger and
 * starts the thread, because row ids and logger columns come from that list. The closing flag ends
 * both loops, and the current values can also be logged to CSV, copied to the clipboard or saved
 * as aligned text.
 */
package pl.pw.btool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.CarConnectionProfileManager;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.livedata.UserLiveDataSupport;
import pl.pw.btool.data.CarDataFileWriter;
import pl.pw.btool.data.CarDataStringWriter;
import pl.pw.btool.data.CarDataWriter;
import pl.pw.btool.data.DataLogger;
import pl.pw.btool.data.LoggerException;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.MenuIconHighlighter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityNoxMonitor extends AppCompatActivity implements UserLiveDataSupport {

	/**
	 * Minimum number of milliseconds between the starts of two polling cycles.
	 */
	private static final long READ_INTERVAL = 50;

	private static final Logger log = Log4jHelper.getLogger("ActivityDpfMonitor");

	/**
	 * Set in every constructor call from the AppContext singleton, so the most recently created
	 * instance's value is the one held.
	 */
	private static AppContext APPCTX;

	private CarAdapter adapter;
	/**
	 * Volatile because the UI thread writes it in onCreate, onResume and finishActivity while the
	 * comm thread and the display tick read it; once it is true, both loops return.
	 */
	private volatile boolean closing;
	private MenuIconHighlighter iconHighlighter;

	/**
	 * The order of this list fixes each row's index, and with it the view ids and the logger
	 * column order; it is filled only in onCreate.
	 */
	private final List<MotorEcu.LiveDataRequest> selectedLiveData = new LinkedList<>();
	/**
	 * One entry per request, replaced on each read; the comm thread writes it, and
	 * populateDataTable, writeCurrentData and the data logger read it.
	 */
	private final Map<MotorEcu.LiveDataRequest, LiveDataResponse> liveDataDataResults = new LinkedHashMap<>();
	/**
	 * Display names for user-defined parameters; setupDataTable uses them to label those rows with
	 * a leading "*".
	 */
	private final Map<EcuDataParameter, String> userParamsNames = new HashMap<>(10);

	private String outputText;
	private String errorText;
	private String infoText;
	private DataLogger dataLogger;
	private StringsHelper stringHelper;
	public String loggingErrorMsg;
	private final String filename = "dpf-monitor.txt";
	/**
	 * One-element array so the reconnect lambda can store an intent; the display tick starts it
	 * and then clears the slot, so each stored intent is used once.
	 */
	private final Intent[] reconnectIntent = {null};
	private String msgSendingRegenRequest;
	/**
	 * regenRequested and regenEndRequested are one-shot flags that the comm thread clears when it
	 * handles them; clearTcPeriodically stays set and clears error memory on every cycle.
	 */
	private boolean regenRequested;
	private boolean regenEndRequested;
	private boolean clearTcPeriodically;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Each cycle waits out the interval, may clear fault memory, runs any pending regeneration
	 * job, then reads every selected parameter, but only while the adapter is connected and an ECU
	 * exists.
	 */
	private Thread commThread = new Thread() {
		private long lastReadTime = System.currentTimeMillis();

		@Override
		public void run() {
			do {
				// Reset each cycle so the status line reports only this cycle's failures; if
				// several parameters fail, the last one's message is kept.
				errorText = null;
				// Busy-waits in 10 ms steps: with lastReadTime 1000 it loops until the clock
				// reaches 1050, checking closing on each step so shutdown takes effect within
				// about 10 ms.
				while (System.currentTimeMillis() < lastReadTime + READ_INTERVAL) {
					if (closing) {
						return;
					}
					trySleep(10);
				}
				lastReadTime = System.currentTimeMillis();

				// A failure here only sets infoText and is logged; the cycle goes on to read data.
				if (clearTcPeriodically) {
					try {
						ecu().clearErrorMemory();
					} catch (Exception e) {
						ActivityNoxMonitor.this.showInfo(e.getMessage());
						log.error("Cannot clear TC", e);
					}
				}

				// At most one job runs per cycle, and the start request is checked first. The
				// message is shown and then held for 1 s before the job, so the 300 ms display
				// tick has time to show it.
				if (regenRequested) {
					regenRequested = false;
					showData(msgSendingRegenRequest);
					trySleep(1000);
					runJob(MotorEcu.Job.NOX_REGEN_REQUEST);
				} else if (regenEndRequested) {
					regenEndRequested = false;
					showData(msgSendingRegenRequest);
					trySleep(1000);
					runJob(MotorEcu.Job.NOX_REGEN_END_REQUEST);
				}

				// Skips only the readout; the loop keeps running and tries again after the next
				// interval.
				if (adapter == null || !adapter.isConnected() || ecu() == null) {
					continue;
				}

				for (MotorEcu.LiveDataRequest par : selectedLiveData) {
					if (closing) {
						return;
					}

					try {
						// Used when the app context reports no car, so the row shows 0 instead of
						// a stale reading.
						LiveDataResponse response = new LiveDataResponse("-", 0, "-");
						if (AppContext.getInstance().isCarConnected()) {
							response = ecu().getLiveDataBlock(par);
						}
						liveDataDataResults.put(par, response);

						APPCTX.getConnectionMonitor().onSuccess();
					} catch (IOException e) {
						Log.e("LiveData", "Broken pipe", e);
						// the connection monitor decides whether to reconnect
						APPCTX.getConnectionMonitor().onException(e);

						errorText = ActivityNoxMonitor.this.getString(R.string.msg_error) + " " + par + " " + e.getLocalizedMessage();
					} catch (Exception e) {
						// Stores -1 so the row shows a visible marker value for a parameter that
						// failed to read.
						liveDataDataResults.put(par, new LiveDataResponse("-", -1, "-"));

						errorText = ActivityNoxMonitor.this.getString(R.string.msg_error) + " " + par + " " + e.getLocalizedMessage();
					}
				}
				// Overwrites the status line at the end of every cycle with either the collected
				// error or the OK message.
				showData(errorText != null ? errorText : getString(R.string.msg_comm_ok));
			} while (!closing);
		}

		// Interruption is ignored; the thread stops only through the closing flag.
		private void trySleep(int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
		}
	};

	public ActivityNoxMonitor() {
		super();
		APPCTX = AppContext.getInstance();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// The theme is applied before setContentView so the inflated layout and the row colour
		// attributes resolve against it.
		ThemeSwitch.applySelectedTheme(this);
		setContentView(R.layout.activity_nox_monitor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		iconHighlighter = new MenuIconHighlighter(this);
		msgSendingRegenRequest = getText(R.string.msg_regen_sending_request).toString();
		AppConfig appConfig = AppConfig.getInstance(this);

		// User-defined parameters are set up before the selection loop, which asks
		// ecu().isSupported about each request.
		setupUserLiveDataParams(appConfig);

		// Stored keys for which ofNullable returns null are skipped.
		for (String cfgPar : appConfig.getStringSet(AppConfig.ConfigKey.NOX_MON_SELECTED_PAR)) {
			MotorEcu.LiveDataRequest par = MotorEcu.LiveDataRequest.ofNullable(cfgPar);
			if (par == null) {
				continue;
			}

			addToSelectedLiveDataIfSupported(par);
		}
		stringHelper = new StringsHelper(this);
		loggingErrorMsg = getString(R.string.msg_logging_error);
		// These three depend on selectedLiveData being complete, so they must follow the loop.
		setupDataTable();
		setupDisplayThread();
		setupDataLogger();

		final Button buttonRegen = findViewById(R.id.nox_regen_btn);
		// Does nothing until setupInterface has obtained a connected adapter.
		buttonRegen.setOnClickListener(view -> {
			if (adapter != null && adapter.isConnected()) {
				askForRegenConfirmationAndRun();
			}
		});
		final Button dpfMenuBtn = findViewById(R.id.btn_more);
		dpfMenuBtn.setOnClickListener(
				(view) -> {
					finish();
					Intent intent = new Intent(getBaseContext(), ActivityNoxDetails.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
		);

		setupInterface();

		closing = false;
		commThread.start();
	}

	private void askForRegenConfirmationAndRun() {
		new DialogRegenConfirmation.Builder(ActivityNoxMonitor.this)
				.allowEndRegen(true)
				.onConfirmListener(regenDialogOptions -> {
					// The two flags are set as opposites from one confirmation, and the clear-TC
					// choice replaces the earlier one.
					regenRequested = !regenDialogOptions.isEndRegen();
					regenEndRequested = regenDialogOptions.isEndRegen();
					clearTcPeriodically = regenDialogOptions.isClearTc();
				})
				.insructions(getText(R.string.msg_regen_info_nox).toString())
				.build()
				.show();
	}

	private void setupDisplayThread() {
		//Output text field
		final TextView outputTv = (TextView) findViewById(R.id.output_text);

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Re-posted first, so the tick repeats every 300 ms until the activity is closing.
				if (closing) {
					return;
				}
				handler.postDelayed(this, 300);
				// Both texts go to the same view and outputText is set last, so once any status
				// exists it hides infoText.
				if (infoText != null) {
					outputTv.setText(infoText);
				}
				if (outputText != null) {
					outputTv.setText(outputText);
				}
				populateDataTable();

				// Navigation requested by the connection monitor runs here on the UI thread,
				// through the 200 ms delayed start.
				if (reconnectIntent[0] != null) {
					Intent i = reconnectIntent[0];
					reconnectIntent[0] = null;
					goToActivity(i);
				}
				// Refreshes the logging icon each tick, because the logger can stop without
				// passing through the menu.
				iconHighlighter.updateState(R.id.action_toggle_logging, dataLogger != null && dataLogger.isRunning());
			}
		}, 300);
	}

	/**
	 * Runs on the comm thread, and does nothing when the adapter is missing or disconnected; the
	 * job's localized status or error becomes the status text.
	 */
	private void runJob(MotorEcu.Job job) {
		if (adapter != null && adapter.isConnected()) {
			try {
				String value = ecu().execute(job).getJobStatus().getLocalizedValue();
				showData(value);
			} catch (Exception e) {
				log.error("Cannot execute job", e);
				showData(getString(R.string.msg_error) + " " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Builds one row per selected request with ids derived from its index: for index 2 the row is
	 * 10002, the name 11002, the value 12002 and the unit 13002. populateDataTable finds the views
	 * by the same ids.
	 */
	private void setupDataTable() {
		TableLayout table = (TableLayout) findViewById(R.id.tbl_live_data);

		int colorEven = AppResources.getThemeColor(this, R.attr.rowEvenColor);
		int colorOdd = AppResources.getThemeColor(this, R.attr.rowOddColor);

		int index = -1;
		for (MotorEcu.LiveDataRequest request : selectedLiveData) {
			index++;
			// A user-defined request with a stored name appears as "*Name (request name)"; any
			// other request shows just its name.
			String rowName = request.getKey().startsWith("user.defined")
					&& userParamsNames.containsKey(request) ?
					"*" + userParamsNames.get(request) + " (" + request.getName() + ")" :
					request.getName();
			//Create row
			TableRow tableRow = new TableRow(this);
			tableRow.setId(10000 + index);
			tableRow.setBackgroundColor(index % 2 == 0 ? colorEven : colorOdd);
			table.addView(tableRow);

			//Parameter name
			TextView tv = new TextView(this);
			tv.setId(11000 + index);
			tv.setText(rowName);
			tv.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setMaxLines(1);
			tableRow.addView(tv);

			//Parameter value
			tv = new TextView(this);
			tv.setId(12000 + index);
			// Placeholders shown until the first display tick fills in real values.
			tv.setText("-1");
			tv.setGravity(Gravity.RIGHT);
			tv.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
			tableRow.addView(tv);

			//Parameter unit
			tv = new TextView(this);
			tv.setId(13000 + index);
			tv.setText("-");
			tv.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
			tableRow.addView(tv);
		}
	}

	/**
	 * A request with no response yet is drawn with value -1, an empty unit and an empty string.
	 */
	private void populateDataTable() {

		LiveDataResponse ldr;
		double value;
		String strVal;
		String unit;
		String str;
		String rowStrVal; // wartość parametru wyświetlana wewnątrz toasta (nie ucinana)
		TextView tv;
		TableRow tr;
		int index = -1;
		for (MotorEcu.LiveDataRequest request : selectedLiveData) {
			index++;
			ldr = liveDataDataResults.get(request);
			value = (ldr == null ? -1 : ldr.getValue());
			unit = (ldr == null ? "" : ldr.getUnit());
			strVal = (ldr == null ? "" : ldr.getStr());

			//Parameter name
			final TextView nameTv = (TextView) findViewById(11000 + index);

			//Parameter value
			final TextView valueTv = (TextView) findViewById(12000 + index);
			// A value above 0 shows a green tick and anything else a gray cross; the toast text
			// comes from stringHelper's lookup of the response string.
			if (request.getType() == LiveDataType.BOOLEAN) {
				str = (value > 0) ? "\u2713" : "\u2715";
				rowStrVal = stringHelper.get(strVal);
				valueTv.setTextColor(value > 0 ? Color.parseColor("#4CAF50") : Color.GRAY);
			} else if (request.getType() == LiveDataType.STRING) {
				// Shows only the integer part, so 3.7 appears as " 3", while the toast shows the
				// looked-up string.
				str = String.format(" %d", (int) value);
				rowStrVal = stringHelper.get(strVal);
			} else {
				// Formats the value with the request's own format pattern, and the toast shows the
				// same text.
				str = String.format(request.getFormat(), value);
				rowStrVal = str;
			}
			valueTv.setText(str);

			//Parameter unit
			tv = (TextView) findViewById(13000 + index);
			tv.setText(String.format(" %s", unit));

			//Row tooltip
			tr = (TableRow) findViewById(10000 + index);
			final String finalRowStrVal = rowStrVal;
			final String finalUnit = unit;
			// Replaced on every tick so a long press always shows the latest value and unit.
			tr.setOnLongClickListener(v -> {
				Toaster.toast(ActivityNoxMonitor.this,
						String.format("%s: %s %s", nameTv.getText(), finalRowStrVal, finalUnit));
				return true;
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler only stores the intent; the display tick carries it out.
		AppContext.getInstance().getConnectionMonitor().setReconnectHandler(getContext(), i -> reconnectIntent[0] = i);
		closing = false;
		setupInterface();
		// Without the full version, the dashboard is opened after the 200 ms delay.
		if (!AppContext.isFullVersion(this)) {
			goToActivity(ActivityDashboard.class, null, null);
			return;
		}
	}

	private void setupInterface() {
		// When no car is connected, adapter keeps its earlier value, which is null on first use.
		if (!APPCTX.isCarConnected()) {
			Toaster.toast(this, R.string.msg_connect_car);
			return;
		}
		adapter = APPCTX.getAdapter();
	}

	public void showInfo(String msg) {
		infoText = msg;
	}

	public void showData(String msg) {
		outputText = msg;
	}

	@Override
	public void onPause() {
		// Stops polling and logging as soon as the activity is finishing; onDestroy calls
		// finishActivity again.
		if (this.isFinishing()) {
			finishActivity();
		}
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
		stopDataLogging();
	}

	/**
	 * Looked up from the app context on each call and may be null, so callers check it.
	 */
	private MotorEcu ecu() {
		return APPCTX.getMotor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_live_data, menu);
		iconHighlighter.setMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_back) {
			Intent intent = new Intent(getBaseContext(), ActivityDashboard.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.menu_item_live_data_config || id == R.id.action_live_data_config) {
			finish();
			Intent intent = new Intent(getBaseContext(), ActivityLiveDataSelection.class);
			intent.putExtra("LD_SELECTION_CONFIG_KEY", AppConfig.ConfigKey.NOX_MON_SELECTED_PAR);
			intent.putExtra("CALLING_ACTIVITY_KEY", this.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);

			return true;
		} else if (id == R.id.menu_item_toggle_logging || id == R.id.action_toggle_logging) {
			// When logger setup failed, dataLogger is null and this branch runs; stopDataLogging
			// returns early for null.
			if (dataLogger == null || dataLogger.isRunning()) {
				stopDataLogging();
			} else {
				dataLoggingDialog();
			}

			invalidateOptionsMenu();
			return true;
		} else if (id == R.id.menu_save_to_file) {
			saveToFile();

			invalidateOptionsMenu();
			return true;
		} else if (id == R.id.menu_item_copy) {
			copyToClipboard();

			invalidateOptionsMenu();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_item_toggle_logging).setChecked(dataLogger != null && dataLogger.isRunning());
		return super.onPrepareOptionsMenu(menu);
	}

	private void addToSelectedLiveDataIfSupported(MotorEcu.LiveDataRequest... pars) {
		for (MotorEcu.LiveDataRequest p : pars) {
			// A request is kept when no ECU is known or the ECU supports it, and only if it is not
			// hidden.
			if ((ecu() == null || ecu().isSupported(p)) && !p.isHidden()) {
				selectedLiveData.add(p);
			}
		}
	}

	private void setupUserLiveDataParams(AppConfig appConfig) {
		userParamsNames.putAll(readUserLiveDataParamsNames(appConfig));
		if (ecu() != null) {
			ecu().setUserDefinedEcuLiveDataParams(readUserDefinedLiveDataParams(appConfig));
		}
	}

	private void goToActivity(Class<?> cls, String paramName, String paramValue) {
		Intent i = new Intent(getBaseContext(), cls);
		// The extra is added only for a non-blank name.
		if (StringUtils.isNotBlank(paramName)) {
			i.putExtra(paramName, paramValue);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		goToActivity(i);
	}

	private void goToActivity(Intent intent) {
		// Starts the activity after a 200 ms delay on a new Handler.
		new Handler().postDelayed(() -> startActivity(intent), 200);
	}

	private void goToActivity(Class<?> cls) {
		goToActivity(cls, null, null);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void setupDataLogger() {
		AppConfig config = AppConfig.getInstance(ActivityNoxMonitor.this);
		String dir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
		String colSep = config.getString(AppConfig.ConfigKey.LOG_COL_SEP);
		String decSep = config.getString(AppConfig.ConfigKey.LOG_DEC_SEP);
		int decPlaces = config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES);
		try {
			// The logger is given the live map and list themselves, with a 1000 ms default
			// interval. If building fails, dataLogger stays null and a toast reports it.
			dataLogger = DataLogger.builder()
					.directory(dir)
					.filename("nox-monitor.csv")
					.columnSeparator(colSep)
					.decimalSeparator(decSep)
					.decimalPlaces(decPlaces)
					.data(liveDataDataResults)
					.params(selectedLiveData)
					.interval(1000)
					.build();
		} catch (Exception e) {
			log.error("Data logger setup failed", e);
			Toaster.toast(ActivityNoxMonitor.this, loggingErrorMsg + ": " + e.getMessage());
		}
	}

	private void dataLoggingDialog() {
		// The dialog's listeners change the existing logger's directory and interval; confirming
		// starts logging and cancelling stops it.
		new DialogLiveDataLogger.Builder()
				.setContext(this)
				.setDataLoggingDir(dataLogger.getDirectory())
				.setDataLoggingInterval(dataLogger.getInterval())
				.setIntervalListener(interval -> dataLogger.setInterval(interval))
				.setLoggingDirListener(dir -> dataLogger.setDirectory(dir))
				.setOnConfirmListener(v -> startDataLogging())
				.setOnCancelListener(v -> stopDataLogging())
				.build()
				.show();
	}

	private void startDataLogging() {
		try {
			// start returns the path of the created file, which is shown to the user.
			String filePath = dataLogger.start();
			Toaster.toast(ActivityNoxMonitor.this, getString(R.string.msg_file_created) + ": " + filePath);
		} catch (LoggerException e) {
			log.warn("Cannot start data logger", e);
			Toaster.toast(ActivityNoxMonitor.this, loggingErrorMsg + ": " + e.getLocalizedMessage());
		}
	}

	private void stopDataLogging() {
		if (dataLogger == null) {
			return;
		}
		if (dataLogger.isRunning()) {
			Toaster.toast(ActivityNoxMonitor.this, R.string.lbl_logging_ended);
		}
		dataLogger.close();
	}

	private void copyToClipboard() {
		AppConfig appConfig = AppConfig.getInstance(this);

		// Builds the same aligned text as saveToFile, using the current car profile, and puts it
		// on the clipboard.
		CarDataStringWriter dataWriter = CarDataStringWriter.builder()
				.setCarProfile(appConfig.getCurrentCarProfile())
				.setEcuName(ecu() == null ? "" : ecu().getName())
				.setAppVersion("bimmer-tool 3.9.1-L")
				.build();

		writeCurrentData(dataWriter);

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Nox Monitor", dataWriter.getText());
		clipboard.setPrimaryClip(clip);

		Toaster.toast(this, getText(R.string.msg_copied_to_clipboard).toString());
	}

	private void saveToFile() {
		AppConfig appConfig = AppConfig.getInstance(getContext());

		CarConnectionProfileManager profileMgr = new CarConnectionProfileManager();
		// Uses the first profile from the stored connection-profiles JSON.
		profileMgr.fromJson(appConfig.getString(AppConfig.ConfigKey.CAR_CONN_PROFILES));

		CarDataFileWriter dataWriter = CarDataFileWriter.builder()
				.setDir(appConfig.getString(AppConfig.ConfigKey.APP_HOME_DIR))
				.setFilename(filename)
				.setCarProfile(profileMgr.getFirst())
				.setEcuName(ecu() == null ? "" : ecu().getName())
				.setAppVersion("bimmer-tool 3.9.1-L")
				.build();

		// writeCurrentData has already shown a toast on failure, so this method just returns.
		if (!writeCurrentData(dataWriter)) {
			return;
		}

		Toaster.toast(this, getText(R.string.msg_file_created).toString() + " " + dataWriter.getFilePath());
	}

	private boolean writeCurrentData(CarDataWriter dataWriter) {
		// "0.0#" keeps one to two decimals: 3 gives "3.0" and 2.456 gives "2.46".
		DecimalFormat df = new DecimalFormat("0.0#");

		List<String[]> data = new ArrayList<>();
		int[] len = {0, 0, 0};

		// First pass collects rows for requests that have a response and tracks each column's
		// widest text. With names "Temp" and "Pressure", len[0] becomes 8.
		for (MotorEcu.LiveDataRequest p : selectedLiveData) {
			if (liveDataDataResults.containsKey(p)) {
				String[] line = new String[3];
				LiveDataResponse ldr = liveDataDataResults.get(p);

				String value = df.format(ldr.getValue());
				line[0] = p.getName();
				line[1] = value;
				line[2] = ldr.getUnit();

				data.add(line);

				for (int i = 0; i < 3; ++i) {
					if (len[i] < line[i].length()) {
						len[i] = line[i].length();
					}
				}
			}
		}

		try {
			dataWriter.open();

			// Second pass pads each field to its column width: names and units are right-padded
			// and values left-padded, so the numbers line up on the right.
			for (String[] p : data) {
				dataWriter.writeLine(
						StringUtils.rightPad(p[0], len[0]),
						" ",
						StringUtils.leftPad(p[1], len[1]),
						" ",
						StringUtils.rightPad(p[2], len[2])
				);
			}

		} catch (LoggerException e1) {
			// Returns false so the caller skips its success toast; the finally block still tries
			// to close the writer.
			Toaster.toast(getActivity(), R.string.msg_cannot_create_file);
			return false;
		} finally {
			try {
				dataWriter.close();
			} catch (IOException e) {
				log.error("Cannot close", e);
			}
		}
		return true;
	}

	private Activity getActivity() {
		return this;
	}

	private Context getContext() {
		return this;
	}
}

/*
 * Full-screen dialog that plots the selected live-data values as lines over time. onStart builds
 * the chart with one empty data set per request and starts a 300 ms loop. On each tick the loop
 * adds a timestamp label and one point per request that has a result in the shared results map.
 * Pausing only stops redrawing; points keep being added. onStop cancels the loop.
 */
package pl.pw.btool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.window.OnBackInvokedDispatcher;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.utils.CollectionUtils;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class DialogLiveDataChart extends Dialog {

    /**
     * Logs under the ActivityLiveDataTab category.
     */
    private static final Logger log = Log4jHelper.getLogger(ActivityLiveDataTab.class);

    // UI components
    private static final long UI_REFRESH_INTERVAL = 300L;
    private final Handler uiDislapyHandler = new Handler();
    /**
     * Flipped by the pause button and read on every tick by populateChart.
     */
    private volatile boolean paused;

    /**
     * One time label per tick; a label's index is the x value of that tick's points.
     */
    private List<String> xValues;
    private IndexAxisValueFormatter xValuesFormatter;
    /**
     * One point list per request, in the order of selectedLiveData, so index i is both the request
     * and the data set.
     */
    private LinkedList[] yValues;
    private SimpleDateFormat xAxisFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private final List<MotorEcu.LiveDataRequest> selectedLiveData;
    private final Map<EcuDataParameter, LiveDataResponse> liveDataResults;


    /**
     * Colours for the first 18 series; setupChart falls back to black for index 18 and above.
     */
    private static final Map<Integer, Integer> COL_IDX_TO_COLOR = new HashMap<>(10);

    static {
        COL_IDX_TO_COLOR.put(0, Color.LTGRAY);
        COL_IDX_TO_COLOR.put(1, Color.RED);
        COL_IDX_TO_COLOR.put(2, Color.GREEN);
        COL_IDX_TO_COLOR.put(3, Color.BLUE);
        COL_IDX_TO_COLOR.put(4, Color.YELLOW);
        COL_IDX_TO_COLOR.put(5, Color.GRAY);
        COL_IDX_TO_COLOR.put(6, Color.CYAN);
        COL_IDX_TO_COLOR.put(7, Color.BLACK);
        COL_IDX_TO_COLOR.put(8, Color.MAGENTA);
        COL_IDX_TO_COLOR.put(9, Color.DKGRAY);

        COL_IDX_TO_COLOR.put(10, Color.parseColor("#9900cc"));
        COL_IDX_TO_COLOR.put(11, Color.parseColor("#9966ff"));
        COL_IDX_TO_COLOR.put(12, Color.parseColor("#99ccff"));
        COL_IDX_TO_COLOR.put(13, Color.parseColor("#ccffff"));
        COL_IDX_TO_COLOR.put(14, Color.parseColor("#66ffcc"));
        COL_IDX_TO_COLOR.put(15, Color.parseColor("#ff99cc"));
        COL_IDX_TO_COLOR.put(16, Color.parseColor("#cc6699"));
        COL_IDX_TO_COLOR.put(17, Color.parseColor("#993333"));
    }


    public DialogLiveDataChart(Context context, List<MotorEcu.LiveDataRequest> selectedLiveData, Map<EcuDataParameter, LiveDataResponse> liveDataResults) {
        super(context);
        this.selectedLiveData = selectedLiveData;
        this.liveDataResults = liveDataResults;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.dialog_live_data_chart);
        setTitle(getContext().getString(R.string.msg_confirmation));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, the back gesture dismisses the dialog through this
            // callback.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::dismiss);
        }

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            dismiss();
        });
        findViewById(R.id.btn_pause).setOnClickListener(v -> {
            // Pausing skips only the redraw; points are still collected, so on resume the lines
            // include the paused period.
            paused = ! paused;
            ((ImageButton) v).setImageResource(paused ? R.drawable.ic_baseline_play_circle_outline_24 : R.drawable.ic_baseline_pause_circle_outline_24);
        });
    }

    @Override
    protected void onStart() {
        // Rebuilds the chart each time the dialog starts, dropping earlier points.
        setupChart();
        startDisplayThread();
    }

    @Override
    protected void onStop() {
        stopDisplayThread();
    }

    private void startDisplayThread() {
        Runnable ecuScanThread = new Runnable() {
            @Override
            public void run() {
                // Reschedules first, and errors from populateChart are logged, so one failing tick
                // does not stop the loop.
                uiDislapyHandler.postDelayed(this, UI_REFRESH_INTERVAL);
                try {
                    populateChart();
                } catch (Exception e) {
                    log.error("Error while populating chart", e);
                }
            }
        };
        uiDislapyHandler.postDelayed(ecuScanThread, UI_REFRESH_INTERVAL);
    }

    private void stopDisplayThread() {
        uiDislapyHandler.removeCallbacksAndMessages(null);

    }

    private void setupChart() {
        int mapTextColor = AppResources.getThemeColor(getContext(), R.attr.myTextColor);
        LineChart chart = findViewById(R.id.chart_live_data);
        chart.clear();
        // Pre-sized for 10000 labels; the list grows past that if needed.
        xValues = new ArrayList<>(10000);
        xValuesFormatter = new IndexAxisValueFormatter(xValues);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(xValuesFormatter);
        xAxis.setTextColor(mapTextColor);
        chart.getAxisLeft().setTextColor(mapTextColor);
        chart.getAxisRight().setTextColor(mapTextColor);

        // One point list per request; each LineDataSet built below gets the list at the same
        // index.
        yValues = new LinkedList[selectedLiveData.size()];
        for (int i = 0; i < selectedLiveData.size(); i++) {
            yValues[i] = new LinkedList<Entry>();
        }

        List<ILineDataSet> dataSets = new ArrayList<>();
        for (int i = 0; i < selectedLiveData.size(); i++) {
            String name = selectedLiveData.get(i).getName();
            final LineDataSet dataSet = new LineDataSet(yValues[i], name);
            // Example: index 2 is green, while index 20 is missing from the map and gets black.
            dataSet.setColor(CollectionUtils.getOrDefault(COL_IDX_TO_COLOR, i, Color.BLACK));
            dataSet.setDrawCircles(false);
            dataSet.setLineWidth(1.2f);
            dataSet.setValueTextColor(mapTextColor);
            dataSets.add(dataSet);
        }
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextColor(mapTextColor);
        chart.getDescription().setEnabled(false);
    }

    public void populateChart() {
        LineChart chart = findViewById(R.id.chart_live_data);
        if (!paused) {
            // Redraws before this tick's point is added, so the display lags the data by one tick.
            chart.invalidate();
            chart.notifyDataSetChanged();
        }

        Date timestamp = new Date();
        // The label is added before the entries, so all entries of a tick share x equal to the
        // label's index, e.g. 2 on the third tick.
        xValues.add(xAxisFormat.format(timestamp));
        // Copies every label into a new array on each tick, so the cost grows with run time.
        xValuesFormatter.setValues(xValues.toArray(new String[xValues.size()]));

        for (int i = 0; i < selectedLiveData.size(); i++) {
            MotorEcu.LiveDataRequest ldReq = selectedLiveData.get(i);
            LiveDataResponse ldResp = liveDataResults.get(ldReq);
            // A missing result adds no point for that series on this tick, leaving a gap in its x
            // values.
            if (ldResp != null) {
                float value = (float) ldResp.getValue();

                Entry entry = new Entry(xValues.size() - 1, value);
                // Adds the point to data set i, matching request i.
                chart.getLineData().addEntry(entry, i);
            }
        }
    }
}

/*
 * Draws a delimited log file as a multi-line chart. On each resume, loadGraph takes the file path
 * from the launching intent, shows the bare file name and reads the preferred column and decimal
 * separators from app config. drawChart calls resolveSeparators, which reads the header and some
 * data lines to guess the separators, then reads the file again: the first column becomes x-axis
 * labels and each further column becomes a series of points. populateChart builds one line per
 * column still enabled in columnsSelection; the options-menu dialog edits that map and redraws
 * through loadGraph.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.CollectionUtils;

public class ActivityLogView extends AppCompatActivity {

    /**
     * Line colors keyed by column index; populateChart falls back to black for any index not
     * listed here (above 17).
     */
    private static final Map<Integer, Integer> COL_IDX_TO_COLOR = new HashMap<>(10);
    /**
     * Shared by every DecimalFormat built in prepareDecimalFormatter, which is used here only to
     * parse cell values.
     */
    private static final String NUMBER_PATTERN = "#.0###";

    private static final Logger log = Log4jHelper.getLogger(ActivityLogView.class);
    /**
     * Intent extra key holding the log file path; without it loadGraph logs a warning and draws
     * nothing.
     */
    public static String PARAM_FILE_PATH = "FILE_PATH";

    static {
        COL_IDX_TO_COLOR.put(0, Color.LTGRAY); // x axis
        COL_IDX_TO_COLOR.put(1, Color.RED);
        COL_IDX_TO_COLOR.put(2, Color.GREEN);
        COL_IDX_TO_COLOR.put(3, Color.BLUE);
        COL_IDX_TO_COLOR.put(4, Color.YELLOW);
        COL_IDX_TO_COLOR.put(5, Color.GRAY);
        COL_IDX_TO_COLOR.put(6, Color.CYAN);
        COL_IDX_TO_COLOR.put(7, Color.BLACK);
        COL_IDX_TO_COLOR.put(8, Color.MAGENTA);
        COL_IDX_TO_COLOR.put(9, Color.DKGRAY);
        // extra colors
        COL_IDX_TO_COLOR.put(10, Color.parseColor("#9900cc"));
        COL_IDX_TO_COLOR.put(11, Color.parseColor("#9966ff"));
        COL_IDX_TO_COLOR.put(12, Color.parseColor("#99ccff"));
        COL_IDX_TO_COLOR.put(13, Color.parseColor("#ccffff"));
        COL_IDX_TO_COLOR.put(14, Color.parseColor("#66ffcc"));
        COL_IDX_TO_COLOR.put(15, Color.parseColor("#ff99cc"));
        COL_IDX_TO_COLOR.put(16, Color.parseColor("#cc6699"));
        COL_IDX_TO_COLOR.put(17, Color.parseColor("#993333"));
    }

    /**
     * Whether each column, by header name, is drawn; insertion order keeps header order for the
     * selection dialog. drawChart registers every header name with true through
     * CollectionUtils.putIfAbsent, and the dialog's OK button overwrites the values with the
     * user's choices.
     */
    private Map<String, Boolean> columnsSelection = new LinkedHashMap<>();

    /**
     * Mutable separator pair; the detecting resolveSeparators overload changes a copy, so the
     * preferred values passed in by drawChart are left as they were.
     */
    private static class CsvSeparators {
        private String columnSeparator;
        private String decimalSeparator;

        public CsvSeparators(String columnSeparator, String decimalSeparator) {
            this.columnSeparator = columnSeparator;
            this.decimalSeparator = decimalSeparator;
        }

        public String getColumnSeparator() {
            return columnSeparator;
        }

        public String getDecimalSeparator() {
            return decimalSeparator;
        }

        public void setColumnSeparator(String columnSeparator) {
            this.columnSeparator = columnSeparator;
        }

        public void setDecimalSeparator(String decimalSeparator) {
            this.decimalSeparator = decimalSeparator;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any theme it sets is in effect when the layout inflates.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_log_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chart is rebuilt on every resume, so returning to the activity rereads the file from
        // disk.
        loadGraph();
    }

    private void loadGraph() {
        final Intent intent = getIntent();
        final String filePath = intent.getStringExtra(PARAM_FILE_PATH);
        if (filePath == null) {
            log.warn("No file selected");
            return;
        }

        final TextView fileNameLabel = findViewById(R.id.tv_file_name);
        // Keeps only the part after the last separator, e.g. "/logs/run.csv" becomes "run.csv".
        final String fileNameNoPath = filePath.contains(File.separator)
                ? filePath.substring(filePath.lastIndexOf(File.separator)+1)
                : filePath;
        fileNameLabel.setText(fileNameNoPath);

        AppConfig appCfg = AppConfig.getInstance(this);
        final String colSep = appCfg.getString(AppConfig.ConfigKey.LOG_COL_SEP);
        final String decSep = appCfg.getString(AppConfig.ConfigKey.LOG_DEC_SEP);

        drawChart(filePath, colSep, decSep);
    }

    private void drawChart(String filePath, String preferredColSep, String preferredDecSep) {
        final List<String> xaxisLabels = new LinkedList<>();
        // Guessing opens and reads the file separately, so the file is read twice per draw.
        CsvSeparators seps = resolveSeparators(filePath, new CsvSeparators(preferredColSep, preferredDecSep));

        try (BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)))) {
            final DecimalFormat decFormat = prepareDecimalFormatter(seps.getDecimalSeparator());
            final String header = reader.readLine();
            if (!StringUtils.isEmpty(header)) {
                // split on separators outside of quotes
                String[] columns = header.split(Pattern.quote(seps.getColumnSeparator()) + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                for (int i = 0; i < columns.length; i++) {
                    // remove quotes
                    columns[i] = columns[i].replace("\"", "");
                }
                // register columns for chart display
                for (String colName : columns) {
                    CollectionUtils.putIfAbsent(columnsSelection, colName, true);
                }

                // The header's column count sizes the series array and sets the minimum field
                // count for data rows; slot 0 is left null because that column is used for labels.
                final int linesCollectionSize = columns.length;
                @SuppressWarnings("unchecked")
                final List<Entry>[] plotsData = new LinkedList[linesCollectionSize];
                // skip 0 index which stores x axes values (time)
                for (int i = 1; i < linesCollectionSize; i++) {
                    plotsData[i] = new LinkedList<>();
                }
                String line;
                int valsProcessed = 0;
                while((line = reader.readLine()) != null) {
                    // Limit -1 keeps trailing empty fields, so "5;1.5;" yields three fields and a
                    // trailing empty cell is plotted as -1 instead of the row being skipped. Data
                    // rows are split without the quote handling used for the header; extra fields
                    // beyond the header count are ignored.
                    String[] values = line.split(Pattern.quote(seps.getColumnSeparator()), -1);
                    if (values.length < linesCollectionSize) {
                        // skip invalid row
                        continue;
                    }
                    // A label is added only for accepted rows, so label n always belongs to the
                    // entries with x = n.
                    xaxisLabels.add(values[0]);
                    ++valsProcessed;
                    // skip 0 index which stores x axes values - displayed as labels on x axes
                    for (int i = 1; i < linesCollectionSize; i++) {
                        // empty values are plotted as -1
                        float value = values[i].isEmpty() ? -1 : decFormat.parse(values[i]).floatValue();
                        // valsProcessed is incremented before use, so one is subtracted to start x values at 0.
                        plotsData[i].add(new Entry(valsProcessed - 1, value));
                    }
                }

                // Reached only when the header line is non-empty; an empty file leaves the chart
                // untouched.
                populateChart(columns, xaxisLabels, plotsData, columnsSelection);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or a cell that cannot be parsed, aborts the
            // whole draw; populateChart is not called, so the chart keeps whatever it showed
            // before.
            Toaster.toast(this, "Cannot create graph. " + e.getMessage());
        }
    }

    /**
     * Only the first character of decSeparator is used; null or empty falls back to the default
     * locale's symbols. With "," the cell "3,5" parses to 3.5.
     */
    private DecimalFormat prepareDecimalFormatter(String decSeparator) {
        final DecimalFormat decFormat;
        if (StringUtils.isNotEmpty(decSeparator)) {
            final DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
            decFormatSymbols.setDecimalSeparator(decSeparator.charAt(0));
            decFormat = new DecimalFormat(NUMBER_PATTERN, decFormatSymbols);
        } else {
            decFormat = new DecimalFormat(NUMBER_PATTERN);
        }
        return decFormat;
    }

    private void populateChart(String[] columns, List<String> xaxisLabels, List<Entry>[] plotsData, Map<String, Boolean> columnsSelection) {
        // A header with a single column has no value series, so nothing is drawn and the chart is
        // not cleared.
        if (columns == null || columns.length <= 1 || plotsData == null) {
            return;
        }

        final int myTextColor = AppResources.getThemeColor(this, R.attr.myTextColor);

        // get the chart object
        LineChart chart = findViewById(R.id.chart_log_view);
        // Clearing drops the previous datasets so a redraw after the selection dialog starts from
        // scratch.
        chart.clear();

        // create a data objects with the datasets
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // attach to lines to data set
        for (int i = 0; i < plotsData.length; i++) {
            // Columns with no entry in the selection map are drawn.
            if (!CollectionUtils.getOrDefault(columnsSelection, columns[i], true)) {
                // skip not selected
                continue;
            }

            final int colIndex = i;
            LineDataSet set1 = new LineDataSet(plotsData[colIndex], columns[colIndex]);
            // Color comes from the column index, not from the position among drawn sets, so a
            // column keeps its color when others are hidden.
            int lineColor = CollectionUtils.getOrDefault(COL_IDX_TO_COLOR, i, Color.BLACK);
            set1.setColor(lineColor);
            set1.setDrawCircles(false);
            set1.setLineWidth(1.2f);
            // Values shown on the chart use two decimal places.
            set1.setValueFormatter(new DefaultValueFormatter(2));
            set1.setValueTextColor(myTextColor);
            dataSets.add(set1);
        }

        // get x axes
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // set x axes labels
        IndexAxisValueFormatter xAxisFormatter = new IndexAxisValueFormatter(xaxisLabels);
        xAxis.setValueFormatter(xAxisFormatter);
        // Text color in axes values
        xAxis.setTextColor(myTextColor);
        // Text color in y axis values
        chart.getAxisLeft().setTextColor(myTextColor);
        chart.getAxisRight().setTextColor(myTextColor);
        // Wrap text in legend
        chart.getLegend().setWordWrapEnabled(true);
        // y values show live data name
        chart.getLegend().setEnabled(true);
        // set text color of live data name
        chart.getLegend().setTextColor(myTextColor);
        chart.getDescription().setEnabled(false);

        // create lineData
        LineData data = new LineData(dataSets);

        // set data
        chart.setData(data);
    }

    /**
     * Read errors are only logged; header and data line then stay null and the second overload
     * returns expectedSeps unchanged.
     */
    private CsvSeparators resolveSeparators(String filePath, final CsvSeparators expectedSeps) {
        String header = null;
        String firstDataLine = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)))) {
            header = reader.readLine();
            if (!StringUtils.isEmpty(header)) {
                // read data until end of file or max 10 times to avoid overhead of reading full file
                String dataLine;
                int count = 0;
                // readLine runs before the count check, so up to eleven lines are read but at most
                // ten are stored, and firstDataLine ends up holding the last of them: the tenth
                // data line, or the final line of a shorter file.
                while((dataLine = reader.readLine()) != null && count++ < 10) {
                    firstDataLine = dataLine;
                }
            }
        } catch (Exception e) {
            log.error("Cannot read file.", e);
        }
        return resolveSeparators(header, firstDataLine, expectedSeps);
    }

    private CsvSeparators resolveSeparators(String header, String firstDataLine, final CsvSeparators expectedSeps) {
        // Returns the caller's own object, not a copy, when there is nothing to test against.
        if (StringUtils.isEmpty(header) || StringUtils.isEmpty(firstDataLine)) {
            return expectedSeps;
        }

        // The configured separator is tried first, then tab, semicolon, comma and pipe; the first
        // one that matches wins.
        final String[] colSeps = new String[]{expectedSeps.getColumnSeparator(), "\t", ";", ",", "|"};
        final String[] decSeps = new String[]{expectedSeps.getDecimalSeparator(), ".", ","};
        CsvSeparators seps = new CsvSeparators(expectedSeps.getColumnSeparator(), expectedSeps.getDecimalSeparator());

        // check column separator by checking if number of columns match for header and data record
        for (int i = 0; i < colSeps.length; i++) {
            String colSep = colSeps[i];
            final int numColsHead = header.split(Pattern.quote(colSep)).length;
            // A candidate is accepted only if the header splits into more than three fields and
            // the data line splits into the same number. For "t;a;b;c" against "0;1;2;3", ";"
            // gives 4 and 4 and is chosen; a three-column file never matches and keeps the
            // configured separator.
            if (numColsHead > 3 && numColsHead == firstDataLine.split(Pattern.quote(colSep)).length) {
                seps.setColumnSeparator(colSep);
                break;
            }
        }

        // check decimal separator
        for (int i = 0; i < decSeps.length; i++) {
            String decSep = decSeps[i];
            // Uses the column separator just chosen; field 0, the x-axis column, is skipped by
            // starting j at 1.
            final String[] values = firstDataLine.split(Pattern.quote(seps.getColumnSeparator()));
            DecimalFormat numberFormat = prepareDecimalFormatter(decSep);
            // find first field value that parses to resolve valid formatting
            for (int j = 1; j < values.length; j++) {
                try {
                    // DecimalFormat.parse(String) succeeds when a number can be read from the
                    // start of the text, even if later characters stay unread, so the first
                    // candidate that reads any field from index 1 on is returned.
                    numberFormat.parse(values[j]);
                    // pick as single valid separator
                    seps.setDecimalSeparator(decSep);
                    return seps;
                } catch (ParseException e) {
                    // we are expecting this just to fail and match other number formatting
                    continue;
                }
            }
        }

        // Reached when no field from index 1 on parses with any candidate, for example a data line
        // with one field; the decimal separator then stays as configured.
        return seps;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_log_viewer, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_live_data_config) {
            openParamsSelectionDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openParamsSelectionDialog() {
        // prepare boolean array for dialog checkboxes
        final String[] paramNames = columnsSelection.keySet().toArray(new String[columnsSelection.size()]);
        final boolean[] paramCheckArr = new boolean[paramNames.length];
        for (int i = 0; i < paramNames.length; i++) {
            paramCheckArr[i] = CollectionUtils.getOrDefault(columnsSelection, paramNames[i], false);
        }

        // create and show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.lbl_live_data_selection));
        builder.setMultiChoiceItems(paramNames, paramCheckArr,
                (dialog, which, isChecked) -> paramCheckArr[which] = isChecked);
        builder.setPositiveButton(getText(R.string.btn_ok), (dialog, which) -> {
            // update data
            for (int i = 0; i < paramNames.length; i++) {
                // After all choices are stored, loadGraph rereads the file and redraws with the
                // new selection.
                columnsSelection.put(paramNames[i], paramCheckArr[i]);
            }
            // refresh graphics
            loadGraph();
        });
        builder.setNegativeButton(getText(R.string.btn_cancel), (dialog, which) -> {
            // do nothing
        });
        builder.create();
        builder.create().show();
    }
}

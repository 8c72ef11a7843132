/*
 * Lists the files in the app's home directory, newest first, as checkboxes, so the user can export
 * the checked ones to Downloads or delete them after confirmation. loadItems fills items with
 * name-to-path pairs and clears the selections, and setupDataTable rebuilds the table from items;
 * refreshTable runs the two together. Checking a box adds that file's absolute path to selections,
 * and the export and delete buttons act on that set. Each row also has a preview button, and paths
 * ending in csv get a chart button that opens the log viewer.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.FileExporter;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;

public class ActivityFilesManager extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger(ActivityFilesManager.class);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Absolute paths of checked files; it is cleared on each reload because the rebuilt checkboxes
     * start unchecked.
     */
    private Set<String> selections = new HashSet<>();
    /**
     * File name to absolute path, kept in insertion order, which loadItems makes newest first;
     * names are unique within one directory, so keys do not collide.
     */
    private HashMap<String, String> items = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_files_manager);

        ((Button) findViewById(R.id.btn_files_export_ok)).setOnClickListener(view -> {
            // The done toast appears only when something was selected and every export succeeded.
            if (saveSelection()) {
                Toaster.toast(this, R.string.msg_done);
            }
        });
        ((Button) findViewById(R.id.btn_files_delete)).setOnClickListener(view -> {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.msg_confirmation))
                    .setMessage(getString(R.string.msg_delete_confirmation))
                    .setPositiveButton(getString(R.string.btn_ok), (dialogInterface, i) -> {
                        // Deletes first, then reloads the listing so removed files disappear and
                        // selections reset.
                        deleteSelection();
                        refreshTable();
                    })
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .show();
        });
        refreshTable();
    }

    private void refreshTable() {
        loadItems();
        setupDataTable();
    }

    private void loadItems() {
        selections.clear();
        items.clear();
        String homeAppDirPath = AppConfig.getInstance(this).getString(AppConfig.ConfigKey.APP_HOME_DIR);
        File homeAppDir = new File(homeAppDirPath);
        File[] logFiles = homeAppDir.listFiles();
        // listFiles returns null when the path is not a readable directory; items then stays empty
        // and the table has no rows.
        if (!homeAppDir.exists() || logFiles == null) {
            return;
        }
        // Sorts by modification time in descending order: the comparator swaps its arguments, so a
        // file modified later comes first.
        Arrays.sort(logFiles, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
        for (File logFile : logFiles) {
            items.put(logFile.getName(), logFile.getAbsolutePath());
        }
    }

    /**
     * @return true if operation succeeded
     */
    private boolean saveSelection() {
        // An empty selection returns false, so no done toast is shown.
        if (selections.isEmpty()) {
            return false;
        }
        // Exports one file at a time and stops at the first failure with a toast, leaving earlier
        // exports in place. The finally block closes each stream before moving on, whether or not
        // the export threw.
        for (String selectedPath : selections) {
            InputStream in = null;
            try {
                File selectedFile = new File(selectedPath);
                in = new FileInputStream(selectedFile);
                FileExporter.exportToDownloads(selectedFile.getName(), in, this);
            } catch (Exception e) {
                log.warn("Cannot export files", e);
                Toaster.toast(this, e.getMessage());
                return false;
            } finally {
                // close as soon as possible
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        log.warn("Cannot close stream", e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Clean up selected log files
     * @return true if operation succeeded
     */
    private boolean deleteSelection() {
        // Having nothing selected counts as success.
        if (selections.isEmpty()) {
            return true;
        }
        for (String selectedPath : selections) {
            // Stops at the first file that cannot be deleted; earlier deletions are not undone.
            if (!new File(selectedPath).delete()) {
                log.warn("Cannot delete file: " + selectedPath);
                Toaster.toast(this, "Cannot delete file: " + selectedPath);
                return false;
            }
        }
        return true;
    }


    /**
     * Clears the table and adds one row per entry in items: a checkbox labelled with the file
     * name, a preview button, and for paths ending in csv a log-viewer button.
     */
    private void setupDataTable() {
        int rowEvenColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(this, R.attr.rowOddColor);

        // Table of files
        TableLayout tbl = (TableLayout) findViewById(R.id.tbl_files_export_selection);
        tbl.removeAllViews();
        boolean even = true;
        for (final Map.Entry<String, String> fileItem : items.entrySet()) {
            TableRow tr = new TableRow(this);
            // The first row gets rowOddColor, the second rowEvenColor, and so on alternately.
            tr.setBackgroundColor(even ? rowOddColor : rowEvenColor); // zebra
            even = !even;
            tbl.addView(tr);

            CheckBox cb = new CheckBox(this);
            cb.setText(fileItem.getKey());

            cb.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            // Toggling adds or removes the file's absolute path, so selections tracks the checked
            // boxes of the current table.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    selections.add(fileItem.getValue());
                } else {
                    selections.remove(fileItem.getValue());
                }
            });
            cb.setEllipsize(TextUtils.TruncateAt.END);
            cb.setMaxLines(2);
            tr.addView(cb);

            String filePath = fileItem.getValue();
            if (filePath == null) {
                continue;
            }
            {
                // open file preview
                ImageButton btnOpenLabeled = new ImageButton(getContext());
                btnOpenLabeled.setImageResource(R.drawable.outline_open_in_new_24);
                btnOpenLabeled.setOnClickListener(view -> {
                    openFilePreview(fileItem.getValue());
                });
                tr.addView(btnOpenLabeled);
            }
            // This is a plain suffix test on the path, so any name ending in csv, with or without
            // a dot, gets the chart button.
            if (filePath.endsWith("csv")) {
                // open by log viewer
                ImageButton btnRunLogViewer = new ImageButton(getContext());
                btnRunLogViewer.setImageResource(R.drawable.ic_baseline_show_chart_24);
                btnRunLogViewer.setOnClickListener(view -> {
                    openLogView(fileItem.getValue());
                });
                tr.addView(btnRunLogViewer);
            }
        }
    }

    /**
     * The path travels in the FILE_PATH extra; REORDER_TO_FRONT brings an existing preview
     * activity forward instead of creating another.
     */
    private void openFilePreview(String filePath) {
        Intent i = new Intent(getContext(), ActivityFilePreview.class);
        i.putExtra(ActivityFilePreview.PARAM_FILE_PATH, filePath);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Passes the path under ActivityLogView.PARAM_FILE_PATH with the same reorder flag as the
     * preview.
     */
    private void openLogView(String logFilePath) {
        Intent i = new Intent(getContext(), ActivityLogView.class);
        i.putExtra(ActivityLogView.PARAM_FILE_PATH, logFilePath);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    private Context getContext() {
        return this;
    }
}

/*
 * Shows the text of the file whose path arrives in the FILE_PATH intent extra. The part of the
 * path after the last separator goes into a title view, and up to about a thousand lines go into
 * an editable text view. Read errors are shown in place of the content.
 */
package pl.pw.btool;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.ThemeSwitch;

public class ActivityFilePreview extends AppCompatActivity {

    /**
     * Intent extra key holding the path of the file to show.
     */
    public static String PARAM_FILE_PATH = "FILE_PATH";

    private static final Logger log = Log4jHelper.getLogger(ActivityFilePreview.class);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_file_preview);

        loadFile();
    }

    /**
     * Only logs a warning when the extra is missing. A path such as /dir/logs/a.csv shows as
     * a.csv; a path without separators is shown as is.
     */
    private void loadFile() {
        // show file name
        final String filePath = getIntent().getStringExtra(PARAM_FILE_PATH);
        if (filePath == null) {
            log.warn("No file selected");
            return;
        }
        ((TextView) findViewById(R.id.tv_file_name)).setText(filePath.contains(File.separator)
                ? filePath.substring(filePath.lastIndexOf(File.separator) + 1)
                : filePath);
        EditText tvContent = (EditText) findViewById(R.id.tv_file_preview);
        // read file and load content
        StringBuilder text = new StringBuilder();
        int linesLimit = 1000;
        try (BufferedReader br = new BufferedReader(new FileReader(new File(filePath)))) {
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
                if (i++ > linesLimit) {
                    text.append("(...)");
                    break;
                }
            }
            tvContent.setText(text.toString());
        } catch (Exception e) {
            // Any failure, including a missing file, replaces the content with the exception
            // message.
            tvContent.setText("Cannot read file. " + e.getMessage());
        }
    }
}

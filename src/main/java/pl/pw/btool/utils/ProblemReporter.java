/*
 * Builds a send intent for reporting a problem by mail. The subject carries the app version and a
 * car label, and the body carries the user's description and the current connection profile. The
 * app log file is attached when it exists and is readable. A failure while attaching is logged,
 * and the intent is returned without the attachment.
 */
package pl.pw.btool.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.log4j.Logger;

import pl.pw.btool.R;
import pl.pw.btool.calc.Base64Util;
import pl.pw.btool.config.ActivityConnectionSettings;
import pl.pw.btool.config.CarConnectionProfile;
import pl.pw.btool.logging.Log4jHelper;

public class ProblemReporter {

    private static final Logger log = Log4jHelper.getLogger(ProblemReporter.class);

    public static Intent prepareMail(Context context, String problemDescr) {
        String appVer = getAppVersion();
        String carInfoString = "";
        CarInfo carInfo = CarInfoHelper.getCarInfo(context);
        if (carInfo != null) {
            // Left empty when no engine is configured, since getCarInfo then returns null.
            carInfoString = CarInfoHelper.formatCarInfo(carInfo);
        }
        CarConnectionProfile carCfg = ActivityConnectionSettings.getCurrentCarProfile(context);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The recipient address is stored Base64-encoded and decoded here at run time.
        String to = new Base64Util().decode("YnRvb2wuZXhwZXJ0QGdtYWlsLmNvbQ==");
        // The seven-digit VIN label is followed by an empty value.
        String text = context.getText(R.string.lbl_problem_description) + ": " + problemDescr + "\n"
                + context.getText(R.string.lbl_vin_seven_digits) + ": " + "\n\n";
        if (carCfg != null) {
            // Each comma-space separator in the profile text becomes a comma and line break, so
            // settings appear one per line.
            text += "\n" + "----" + "\n" + "Application settings: " + carCfg.toDetailedString().replaceAll(", ", ",\n");
        }

        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, "bimmer-tool problem " + appVer + " " + carInfoString);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // getExternalFilesDir can return null when storage is unavailable; the resulting
            // exception lands in the catch and skips the attachment.
            String filePath = context.getExternalFilesDir(null).getAbsolutePath() + "/btool-app.log";
            File f = new File(filePath);
            if (f.exists() && f.canRead()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri fileUri = FileProvider.getUriForFile(context, "pl.pw.btool.lite.ngp.provider", f);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                }
            }
        } catch (Exception e) {
            log.error("Cannot attach app log", e);
        }
        return intent;
    }

    private static String getAppVersion() {
        return "3.9.1-L";
    }
}

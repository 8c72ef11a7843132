/*
 * A fragment where the user enters a licence number and has it checked online. On verify it stores
 * the number and clears the expiry. It then fetches the check URL, filled with the number and a
 * hash of the device serial, on a background task. An "OK:" reply with a future date saves the
 * expiry as an epoch-day count and closes the activity; any other reply clears the stored licence
 * and shows a failure message. Panel visibility and button state follow LicenceChecker's validity.
 */
package pl.pw.btool.subscription;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.LicenceChecker;
import pl.pw.btool.R;
import pl.pw.btool.calc.HexHash;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.EpochDay;

public class CodeActivationTab extends Fragment {

    private static final Logger log = Log4jHelper.getLogger("CodeActivationTab");

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Format string filled with the licence number, then the device hash, in that order.
     */
    private static final String LIC_CHECK_URL = Customizations.getFeatures().getLicenceCheckUrl();
    /**
     * Computed once at class load and sent with each check to tie the licence to this device.
     */
    private static final String DEVICE_HASH = HexHash.hash(Build.SERIAL);

    private EditText etLicenceNo;
    private View panelNewLicenceInfo;
    private Button btnLicenceVerify;
    private TextView tvLicenceValidationInfo;
    private EditText etExpiryTime;
    private View panelLicenceExpirationInfo;

    public CodeActivationTab() {
        log.info("ActivityAppCodeActivationTab created");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_app_activation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUI();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Unchecked cast to the caller's variable type; valid only after onCreateView, because getView
     * returns null before then.
     */
    private <T> T findViewById(int id) {
        return (T) getView().findViewById(id);
    }

    private void toast(CharSequence msg) {
        Toaster.toast(getActivity(), msg);
    }


    /**
     * Runs from onViewCreated so the views exist; the fields set here are used by the other
     * methods.
     */
    private void setupUI() {
        ImageButton btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(view -> getActivity().finish());

        etLicenceNo = findViewById(R.id.et_licence_no);
        panelNewLicenceInfo = findViewById(R.id.panel_licence_new_info);
        panelLicenceExpirationInfo = findViewById(R.id.panel_licence_expiration_info);
        btnLicenceVerify = findViewById(R.id.btn_licence_verify);
        tvLicenceValidationInfo = findViewById(R.id.tv_licence_validation_info);
        etExpiryTime = findViewById(R.id.et_licence_expiry_time);

        btnLicenceVerify.setEnabled(true);
        btnLicenceVerify.setOnClickListener(v -> verifyLicence());

        AppConfig config = AppConfig.getInstance(getContext());
        // Prefills the last stored number, which is empty after a failed check.
        etLicenceNo.setText(config.getString(AppConfig.ConfigKey.LICENCE_NO));

        refreshLicenceInfo();
    }

    private void refreshLicenceInfo() {
        // Valid licence: show remaining days and disable verify; otherwise show the entry panel
        // with verify enabled.
        if (LicenceChecker.isValid(getContext())) {
            panelNewLicenceInfo.setVisibility(View.GONE);
            panelLicenceExpirationInfo.setVisibility(View.VISIBLE);
            String text = LicenceChecker.getRemainingDays(getContext()) + " " + getText(R.string.lbl_unit_days);
            etExpiryTime.setText(text);
            btnLicenceVerify.setEnabled(false);
        } else {
            panelNewLicenceInfo.setVisibility(View.VISIBLE);
            panelLicenceExpirationInfo.setVisibility(View.GONE);
            btnLicenceVerify.setEnabled(true);
        }
    }

    private void verifyLicence() {
        // Stays disabled until a response arrives, so repeated taps send no duplicate requests;
        // only the failure path enables it again.
        btnLicenceVerify.setEnabled(false);
        tvLicenceValidationInfo.setText("");

        String licenceNo = etLicenceNo.getText().toString();

        AppConfig config = AppConfig.getInstance(getContext());
        // Same number as stored and still valid: close without a network call.
        if (licenceNo != null && licenceNo.equals(config.getString(AppConfig.ConfigKey.LICENCE_NO)) && LicenceChecker.isValid(getContext())) {
            finish();
            return;
        }


        // The number is saved with expiry -1 before the request, so an unanswered check leaves no
        // earlier expiry in place.
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, licenceNo);
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
        config.saveConfig();

        HttpRequestTask task = new HttpRequestTask(new PostExecuteListener<String>() {
            @Override
            public void onPostExecute(String response) {
                onLicenceResponseReceived(response);
            }
        });
        log.info("Checking licence: " + licenceNo + ", deviceHash:" + DEVICE_HASH);
        // The task fetches the URL off the main thread and delivers the reply to the listener on
        // the main thread.
        task.execute(String.format(LIC_CHECK_URL, licenceNo, DEVICE_HASH));
    }

    private void onLicenceResponseReceived(String response) {
        // The reply can arrive after the user has left, so it is dropped instead of touching views
        // or config of a finished activity.
        if (!isActivityAlive(getActivity())) {
            log.info("Activity finished, Ignoring activation response");
            return;
        }
        log.info("Activation response:" + response);
        // Example: "ERROR:timeout" has no "OK:" and goes to the failure path; "OK:" alone splits
        // to just ["OK"], so reading parts[1] throws, expDate stays null, and it also fails.
        if (!StringUtils.isEmpty(response) && response.contains("OK:")) {
            String[] parts = response.split(":");
            Date expDate = null;
            if (parts.length > 0) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
                    expDate = formatter.parse(parts[1]);
                } catch (Exception e) {
                    log.info("Cannot parse date:" + parts[0]);
                }
            }
            // Only a strictly future date is accepted; the parsed date is midnight local time, so
            // today's date already counts as past.
            if (expDate != null && expDate.after(new Date())) {
                AppConfig config = AppConfig.getInstance(getContext());
                // Stored as whole days since the epoch, cast to int.
                config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) EpochDay.toEpochDays(expDate.getTime()));
                config.saveConfig();
                finish();
                return;
            }
        }

        // Any other outcome, including network errors the task returns as "ERROR:..." text, wipes
        // the stored number and expiry.
        AppConfig config = AppConfig.getInstance(getContext());
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, "");
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
        config.saveConfig();

        btnLicenceVerify.setEnabled(true);
        tvLicenceValidationInfo.setText(getText(R.string.lbl_licence_failure));
        // Redraws the panels from LicenceChecker against the wiped config.
        refreshLicenceInfo();
    }

    private void finish() {
        getActivity().finish();
    }

    private static boolean isActivityAlive(Activity activity) {
        // Null covers a fragment already detached from its activity.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Non-static inner class, so it keeps a reference to the fragment until the request completes.
     */
    class HttpRequestTask extends AsyncTask<String, String, String> {

        private final PostExecuteListener<String> postExecuteListener;

        public HttpRequestTask(PostExecuteListener<String> postExecuteListener) {
            this.postExecuteListener = postExecuteListener;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                return readStream(in).toString();
            } catch (Exception e) {
                return "ERROR:" + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        }

        private StringBuffer readStream(InputStream in) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // Lines are joined without separators, so a multi-line reply becomes one string.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Runs on the main thread, so the listener may update views.
            postExecuteListener.onPostExecute(response);
        }
    }

    /**
     * An abstract inner class rather than an interface, so each instance needs an enclosing
     * fragment, as the anonymous one in verifyLicence has.
     */
    public abstract class PostExecuteListener<T> {
        public abstract void onPostExecute(T response);
    }
}

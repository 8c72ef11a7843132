package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pw.btool.config.product.Customizations;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.testing.ConnectedApp;

@RunWith(RobolectricTestRunner.class)
public class ServiceFunctionJobsTest {

    /**
     * The gearbox (18) answers the ident with VMDI 0200 (ident bytes 8 and 9): a GS19, whose functions include live
     * data; its oil temperature block (21 01) holds 0x64 bytes: 100 - 40 = 60 degrees.
     */
    @Test
    public void freeLiveDataFunctionOfTheGearboxRuns() throws Exception {
        try (ConnectedApp app = ConnectedApp.connected(CarEngine.E90_D71N47A0,
                "--ecu", "12", "--ecu", "18", "--ident", "18:000000000000000002004141000000000000", "--data", "18:2101=6464646464646464")) {
            app.click(R.id.goto_service_functions);
            app.waitFor(ActivityModuleSelection.class);
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            app.click(11000 + Arrays.asList(Customizations.getFeatures().getSupportedModules()).indexOf(EcuType.D_EGS));
            app.waitUntil("gearbox connected", () -> app.top() instanceof ActivityServiceFunctionSelection
                    && ConnectedApp.appCtx().isModuleConnected());
            ActivityServiceFunctionSelection selection = app.waitFor(ActivityServiceFunctionSelection.class);
            assertEquals("EGS > GS19", ((TextView) selection.findViewById(R.id.tv_path)).getText().toString());
            assertEquals(Ecu.JobRequestType.SF_LIVE_DATA.getName(), ((TextView) selection.findViewById(11000)).getText().toString());

            app.click(11000);
            ActivityServiceFunctionRun run = app.waitFor(ActivityServiceFunctionRun.class);
            assertEquals("EGS > GS19 > " + Ecu.JobRequestType.SF_LIVE_DATA.getName(), ((TextView) run.findViewById(R.id.tv_path)).getText().toString());
            TextView oilTemp = run.findViewById(12000);
            app.waitUntil("oil temperature shown", () -> !oilTemp.getText().toString().contains("-1"));
            assertEquals(" 60.00", oilTemp.getText().toString());
        }
    }
}

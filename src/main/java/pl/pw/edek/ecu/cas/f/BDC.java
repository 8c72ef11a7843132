/*
 * Adds one timed job to the G_CAS base, under SF_JBE_AUX_WATER_PUMP_ACTIVATE. Its clean-up command
 * is built from the same template and the same address.
 */
package pl.pw.edek.ecu.cas.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_CAS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class BDC extends G_CAS {
    private static final CommandTemplate COMP_CTRL_TIMER_TMPL = new CommandTemplate("85 40 F1 2E {A1} {A0} {B0} {C0}");
    private final int ADDR_AUX_WATER_PUMP_TIMER = 0xD903;
    private final int AUX_WATER_PUMP_CTRL_TIME_MS = 30;

    /**
     * Both commands use ADDR_AUX_WATER_PUMP_TIMER. The activation passes 1 and
     * AUX_WATER_PUMP_CTRL_TIME_MS (30); the clean-up passes 0 and 1.
     */
    private final JobRequest SF_AUX_WATER_PUMP_ACTIVATE_TIMER =
            new JobRequest.Builder(Ecu.JobRequestType.SF_JBE_AUX_WATER_PUMP_ACTIVATE,
                    COMP_CTRL_TIMER_TMPL.format(ADDR_AUX_WATER_PUMP_TIMER, 1, AUX_WATER_PUMP_CTRL_TIME_MS))
                    .cleanUpCmd(COMP_CTRL_TIMER_TMPL.format(ADDR_AUX_WATER_PUMP_TIMER, 0, 1)).build();

    public BDC(CarAdapter adapter) {
        super(adapter);
        // Instance field initializers run right after super(adapter) returns, so the job is
        // already built when it is registered here.
        registerServiceFunction(SF_AUX_WATER_PUMP_ACTIVATE_TIMER);
    }
}

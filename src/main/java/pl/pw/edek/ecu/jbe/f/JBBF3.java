/*
 * Registers four fixed service functions on top of G_JBBF: one routine start and three timed
 * component-control writes. Each JobRequest is built once per instance from one of two shared
 * command templates. The constructor passes all four to registerServiceFunction, so callers reach
 * them only through the inherited job dispatch by request type.
 */
package pl.pw.edek.ecu.jbe.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_JBBF;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class JBBF3 extends G_JBBF {

    /**
     * Routine-start frame whose {A1} {A0} slots are both filled from the single value given to
     * format.
     */
    private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate(
            "84 00 F1 31 01 {A1} {A0}");
    /**
     * Component-control frame taking three format arguments: an address for the A slots, then the
     * B and C values, in the order the calls below pass them.
     */
    private static final CommandTemplate COMP_CTRL_TIMER_TMPL = new CommandTemplate(
            "85 00 F1 2E {A1} {A0} {B0} {C0}");

    /**
     * One command carrying the fixed routine value; it has no clean-up step.
     */
    final JobRequest SF_RAIN_SENSOR_INIT = new JobRequest.Builder(
            Ecu.JobRequestType.SF_RLS_INIT)
                    .addCmd(START_ROUTINE_TMPL.format(0xA3B7)).build();

    private final int ADDR_AUX_WATER_PUMP_TIMER = 0xD903;
    private final int AUX_WATER_PUMP_CTRL_TIME_MS = 30;

    /**
     * Activation writes 1 with a time of 30 to the pump address. The registered clean-up command
     * writes 0 with a time of 1 to the same address.
     */
    private final JobRequest SF_AUX_WATER_PUMP_ACTIVATE_TIMER = new JobRequest.Builder(
            Ecu.JobRequestType.SF_JBE_AUX_WATER_PUMP_ACTIVATE, COMP_CTRL_TIMER_TMPL
                    .format(ADDR_AUX_WATER_PUMP_TIMER, 1, AUX_WATER_PUMP_CTRL_TIME_MS))
                            .cleanUpCmd(COMP_CTRL_TIMER_TMPL
                                    .format(ADDR_AUX_WATER_PUMP_TIMER, 0, 1))
                            .build();

    private final int ADDR_TAILGATE_WINDOW = 0xDA80;
    private final int ADDR_TAILGATE = 0xDA7D;
    private final int TIME_1_MS = 1;

    /**
     * Both tailgate jobs send the same frame with value 0 and time 1 and differ only in address.
     */
    private final JobRequest SF_TAILGATE_GLASS_OPEN = new JobRequest.Builder(
            Ecu.JobRequestType.SF_JBE_OPEN_TAILGATE_WINDOW,
            COMP_CTRL_TIMER_TMPL.format(ADDR_TAILGATE_WINDOW, 0, TIME_1_MS))
                    .build();

    private final JobRequest SF_TAILGATE_OPEN = new JobRequest.Builder(
            Ecu.JobRequestType.SF_JBE_OPEN_TAILGATE,
            COMP_CTRL_TIMER_TMPL.format(ADDR_TAILGATE, 0, TIME_1_MS))
                    .build();

    /**
     * Instance field initializers run after super returns, so the four requests exist before they
     * are registered here, but the G_JBBF constructor cannot see them.
     */
    public JBBF3(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_RAIN_SENSOR_INIT);
        registerServiceFunction(SF_AUX_WATER_PUMP_ACTIVATE_TIMER);
        registerServiceFunction(SF_TAILGATE_OPEN);
        registerServiceFunction(SF_TAILGATE_GLASS_OPEN);
    }

}

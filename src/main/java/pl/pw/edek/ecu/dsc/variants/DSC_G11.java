/*
 * Extends G_DSC with two service functions, an installation-mode set and a retract, both built as
 * job requests when the object is created and registered in the constructor. The retract carries
 * the extended-diagnostic-mode command as its own first command. The installation-mode set instead
 * relies on execute to send a separate diagnostic-mode request before dispatching it.
 */
package pl.pw.edek.ecu.dsc.variants;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.fseries.G_DSC;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DSC_G11 extends G_DSC {

    /**
     * Sent ahead of both service functions: as the first command of SF_RETRACT, and as the only
     * command of SF_DIAG_MODE_ECUEXTDIAG.
     */
    private static final byte[] DIAGNOSE_MODE_ECUEXTDIAG = HexString.toBytes("82 29 F1 10 03"); // 0x03 mode
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("84 29 F1 2E {A1} {A0} {B0}");
    /**
     * Filled only once, when SF_RETRACT is built, with the values 0xA803 and 2.
     */
    private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("85 29 F1 31 01 {A1} {A0} {B0}");

    /**
     * Describes a one-byte value at 0xD80F whose raw values map to the activation and deactivation
     * descriptions of ComponentActivationEnum; its address is also handed to the installation-mode
     * request builder.
     */
    private final LiveDataSpecification INSTALLATION_MODE_STATUS_SPEC = new ChoiceValueSpec(
            0xD80F, NumberType.UINT_8, 0,
            1, 0, new ChoiceDataFormatter.Builder()
            .add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
            .add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
            .build()
    );

    /**
     * Shares the installation-mode job type but is never registered, so it reaches the ECU only
     * through the explicit call in execute.
     */
    private final JobRequest SF_DIAG_MODE_ECUEXTDIAG = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_SET).addCmd(DIAGNOSE_MODE_ECUEXTDIAG).build();

    private final JobRequest SF_INSTALLATION_MODE_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_SET, COMP_CTRL_TMPL, INSTALLATION_MODE_STATUS_SPEC.getAddr())
            .addParam(new JobParameter(
                    Ecu.AdaptationRequest.ParkingBrakeInstallationMode,
                    INSTALLATION_MODE_STATUS_SPEC, 0d, 1.0d, 0d
            )).build();

    private final JobRequest SF_RETRACT = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_RETRACT)
            .addCmd(DIAGNOSE_MODE_ECUEXTDIAG)
            .addCmd(START_ROUTINE_TMPL.format(0xA803, 2))
            .build();


    public DSC_G11(CarAdapter adapter) {
        super(adapter);
        // Instance fields are initialised after super returns and before this body runs, so both
        // requests exist by the time they are registered.
        registerServiceFunction(SF_INSTALLATION_MODE_SET);
        registerServiceFunction(SF_RETRACT);
    }

    @Override
    public JobResult execute(Ecu.JobRequestType jobType, double... values) throws IOException, EcuException {
        // Only the installation-mode set needs the mode switch sent separately, because the
        // retract already carries it. The switch's result is discarded, and if it throws, the main
        // request is never sent.
        if (Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_SET == jobType) {
            // enter the extended diagnostic mode first
            super.execute(SF_DIAG_MODE_ECUEXTDIAG, values);
        }

        return super.execute(jobType, values);
    }

}

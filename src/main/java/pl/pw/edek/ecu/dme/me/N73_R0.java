/*
 * Describes another motor ECU with a static table from live-data parameters to request frames and
 * response specs. The table is filled once in the static block through ld and analog, and
 * getEcuLiveDataCommands returns it to every instance, N73_L0 included. Unlike ME9N62, each
 * request string is made by formatting a CommandTemplate with the spec's address, and analog sets
 * that address to 0 for every entry. No service functions are registered here.
 */
package pl.pw.edek.ecu.dme.me;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N73PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class N73_R0 extends MotorEcu implements N73PetrolEngine {
	private static final CommandTemplate LD_TMPL_00 = new CommandTemplate("83 12 F1 22 40 00");
	private static final CommandTemplate LD_TMPL_03 = new CommandTemplate("83 12 F1 22 40 03");
	private static final CommandTemplate LD_TMPL_04 = new CommandTemplate("83 12 F1 22 40 04");
	private static final CommandTemplate LD_TMPL_0D = new CommandTemplate("83 12 F1 22 40 0D");
	private static final CommandTemplate LD_TMPL_0E = new CommandTemplate("83 12 F1 22 40 0E");
	private static final CommandTemplate LD_TMPL_LAM = new CommandTemplate("83 12 F1 30 48 01");
	/**
	 * Alias of LD_TMPL_03, used for every cylinder adjustment.
	 */
	private static final CommandTemplate INJ_REQ = LD_TMPL_03;
	/**
	 * Static and not final; one map is shared by all instances, and a repeated parameter replaces
	 * the earlier entry.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	
	/**
	 * Formats the template with the spec's own address, so entries built through analog all pass
	 * 0.
	 */
	private static final void ld(LiveDataRequest request, CommandTemplate template, LiveDataSpecification specification) {
		LD_CMDS.put(request, new LiveDataCommand(request, template.format(specification.getAddr()), specification));
	}
	
	private static AnalogValueSpec analog(NumberType type, int index, double factor, double offset) {
		return new AnalogValueSpec(0, type, index, factor, offset);
	}
	
	static {
		ld(LiveDataRequest.BatteryVoltage, LD_TMPL_00, analog(NumberType.UINT_8, 28, 0.0942, 0.0));
		ld(LiveDataRequest.Rpm, LD_TMPL_00, analog(NumberType.UINT_16, 13, 0.25, 0.0));
		ld(LiveDataRequest.CoolantTemperature, LD_TMPL_00, analog(NumberType.UINT_8, 21, 0.75, -48.0));
		ld(LiveDataRequest.VehicleSpeed, LD_TMPL_00, analog(NumberType.UINT_8, 12, 1.25, 0.0));
		ld(LiveDataRequest.AirIntakeTemperature, LD_TMPL_00, analog(NumberType.UINT_8, 20, 0.75, -48.0));
		ld(LiveDataRequest.IgnitionAngleCyl1, LD_TMPL_00, analog(NumberType.SINT_8, 22, 0.75, 0.0));
		ld(LiveDataRequest.AirAmbientTemperature, LD_TMPL_0E, analog(NumberType.UINT_8, 16, 0.75, -48.0));
		ld(LiveDataRequest.AirMassKgh, LD_TMPL_00, analog(NumberType.UINT_16, 24, 0.1, 0.0));
		ld(LiveDataRequest.AccelerationPedalVoltage, LD_TMPL_00, analog(NumberType.UINT_16, 29, 0.0048828, 0.0));
		// Factor 0.016 here is twice the 0.008 that ME9N62 applies to the same index 6 of the base
		// frame.
		ld(LiveDataRequest.InjectionQuantityMs, LD_TMPL_00, analog(NumberType.UINT_16, 6, 0.016, 0.0));
		ld(LiveDataRequest.Lambda1, LD_TMPL_04, analog(NumberType.UINT_16, 20, 0.00024, 0.0));
		ld(LiveDataRequest.LambdaIntegrator1, LD_TMPL_00, analog(NumberType.UINT_16, 8, 0.0000305, 0.0));
		// Offset -1.0 here, where ME9N62 uses 0.0 with the same factor and index.
		ld(LiveDataRequest.LambdaVoltage1, LD_TMPL_LAM, analog(NumberType.UINT_16, 6, 0.00488, -1.0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionBank1, LD_TMPL_04, analog(NumberType.SINT_16, 6, 0.0468, 0.0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, LD_TMPL_04, analog(NumberType.UINT_16, 10, 0.00003052, 0.0));
		// Index 23 is the byte that ME9N62 reaches as 26 - OFS.
		ld(LiveDataRequest.ThrottleBodyPosition, LD_TMPL_00, analog(NumberType.UINT_8, 23, 0.39216, 0.0));
		ld(LiveDataRequest.ThrottleBodyPositionExpected, LD_TMPL_0D, analog(NumberType.UINT_16, 20, 0.00152588, 0.0));
		ld(LiveDataRequest.AccelerationPedalPos, LD_TMPL_0D, analog(NumberType.UINT_16, 22, 0.0015259, 0.0));
		// Cylinders 1 to 8 take two-byte slots from index 6 up to 21 of the INJ_REQ response, and
		// cylinders 9 to 12 resume at 27, so indexes 22 to 26 are not read.
		ld(LiveDataRequest.Cylinder1Adj, INJ_REQ, analog(NumberType.SINT_16, 6, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder2Adj, INJ_REQ, analog(NumberType.SINT_16, 8, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder3Adj, INJ_REQ, analog(NumberType.SINT_16, 10, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder4Adj, INJ_REQ, analog(NumberType.SINT_16, 12, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder5Adj, INJ_REQ, analog(NumberType.SINT_16, 14, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder6Adj, INJ_REQ, analog(NumberType.SINT_16, 16, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder7Adj, INJ_REQ, analog(NumberType.SINT_16, 18, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder8Adj, INJ_REQ, analog(NumberType.SINT_16, 20, 0.0027756, 0.0));
		//cylinders from 9-12
		ld(LiveDataRequest.Cylinder9Adj, INJ_REQ, analog(NumberType.SINT_16, 27, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder10Adj, INJ_REQ, analog(NumberType.SINT_16, 29, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder11Adj, INJ_REQ, analog(NumberType.SINT_16, 31, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder12Adj, INJ_REQ, analog(NumberType.SINT_16, 33, 0.0027756, 0.0));
	}

	public N73_R0(CarAdapter com) {
		super(com);
	}

	/**
	 * Returns the shared static map, so N73_L0 reads the same entries.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}

	/**
	 * Answers false for every instance, N73_L0 included, since that subclass does not override
	 * this.
	 */
	@Override
	public boolean hasDpf() {
		return false;
	}

}

/*
 * Describes a motor controller with twelve cylinder adjustment entries. A static table maps each
 * supported live-data request to a request string and an AnalogValueSpec, and
 * getEcuLiveDataCommands returns that table. General values share one request and differ only in
 * position and scaling, while per-cylinder injector adjustments share a second request, INJ_REQ.
 * Fault memory uses a Ds2ErrorMemoryHandler built with 10, and injector adjustments are read in
 * series. DM5212R6 extends this class and reuses its template.
 */
package pl.pw.edek.ecu.dme.dm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M73PetrolEngine;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DM5212R5 extends MotorEcu implements M73PetrolEngine {

	/**
	 * Shared by all twelve CylinderNAdj entries, which differ only in the position given to their
	 * AnalogValueSpec.
	 */
	private static final String INJ_REQ = "12 05 0B 10";

	/**
	 * Unlike DM338DS0's template it has no braced fields, so every entry built by the two-argument
	 * ld uses this same request text.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL_1 = new CommandTemplate("12 05 0B 03");
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	static {
		ld(MotorEcu.LiveDataRequest.Rpm, analog(NumberType.UINT_8, 0x24, 10.0, 0));
		ld(MotorEcu.LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, 0x1F, 0.094309, 0.0));
		ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, 0x1C, 1.25, 0.0));
		ld(MotorEcu.LiveDataRequest.AirMassKgh, analog(NumberType.SINT_16_LE, 0x03, 0.250, 0.0));
		ld(MotorEcu.LiveDataRequest.AirMassExpectedKgh, analog(NumberType.UINT_8, 0x1B, 0.25, 0));
		ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, 0x19, 0.75, -48));
		ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, 0x1A, 0.75, -48));
		ld(MotorEcu.LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, 0x17, -0.75, 72));
		ld(MotorEcu.LiveDataRequest.InjectionQuantityMs, analog(NumberType.SINT_16_LE, 0x07, 0.024, 0));
		ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(NumberType.UINT_8, 0x16, 0.39062, 0));
		ld(MotorEcu.LiveDataRequest.LambdaIntegrator1, analog(NumberType.SINT_16_LE, 0x09, 0.000030518, 0));
		ld(MotorEcu.LiveDataRequest.MixtureAdditiveAdaptionMsBank1, analog(NumberType.SINT_8, 0x0D, 0.0000625, 0));
		ld(MotorEcu.LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(NumberType.SINT_16_LE, 0x11, 0.000030518, 0));
		ld(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(NumberType.UINT_8, 0x27, 0.019608, 0));
		ld(MotorEcu.LiveDataRequest.LambdaVoltageAfterCat1, analog(NumberType.UINT_8, 0x28, 0.019608, 0));

		// Four-argument AnalogValueSpec whose second argument steps by 2 from 0x03, matching the
		// two-byte SINT_16_LE width, so cylinder n sits at 3 + 2(n-1). For Cylinder12 that gives 3
		// + 22 = 25 = 0x19.
		ld(MotorEcu.LiveDataRequest.Cylinder1Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x03, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder2Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x05, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder3Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x07, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder4Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x09, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder5Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x0b, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder6Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x0d, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder7Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x0f, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder8Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x11, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder9Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x13, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder10Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x15, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder11Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x17, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder12Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x19, 1.0, 0));
	}

	public DM5212R5(final CarAdapter adapter) {
		// The handler is built with 10 here, and DM5212R6 inherits this same setup through its
		// constructor.
		super(adapter, new Ds2ErrorMemoryHandler(10));
	}

	/**
	 * Keys on the request, so adding a request twice keeps only the last entry.
	 */
	private static final void ld(final MotorEcu.LiveDataRequest dataRequest, final LiveDataSpecification format) {
		CD_CMDS.put(dataRequest, new LiveDataCommand(dataRequest, LIVE_READ_TMPL_1.format(format.getAddr()), format));
	}

	private static final void ld(final MotorEcu.LiveDataRequest dataRequest, final String request, final LiveDataSpecification format) {
		CD_CMDS.put(dataRequest, new LiveDataCommand(dataRequest, request, format));
	}

	/**
	 * Here the value named addr lands in AnalogValueSpec's third slot, the one DM338DS0 fills with
	 * its offset of 3, and the first slot gets 0. For example, Rpm passes 0x24 there.
	 */
	private static LiveDataSpecification analog(final NumberType numberType, final int addr, final double multiply, final double add) {
		return new AnalogValueSpec(0, numberType, addr, multiply, add);
	}

	/**
	 * Returns the shared static map itself, not a copy.
	 */
	@Override
	protected Map<EcuDataParameter,
				LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(final List<EcuDataParameter> params) throws EcuException, IOException {
		return injectorsAdjustmentsInSeries(params);
	}

	@Override
	public boolean hasDpf() {
		return false;
	}

	@Override
	public boolean hasNox() {
		return false;
	}

}

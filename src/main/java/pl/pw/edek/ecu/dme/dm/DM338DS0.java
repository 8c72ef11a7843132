/*
 * Maps each supported motor live-data request to a ready command and hands the table to MotorEcu
 * through getEcuLiveDataCommands; the table is built once in a static block. Each entry pairs a
 * request made from a three-byte address with an AnalogValueSpec that scales the reply. Fault
 * memory goes through a default Ds2ErrorMemoryHandler, and injector adjustments are always read in
 * series.
 */
package pl.pw.edek.ecu.dme.dm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M60PetrolEngine;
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

public class DM338DS0 extends MotorEcu implements M60PetrolEngine {

	/**
	 * Passed as the third AnalogValueSpec argument by analog, so every entry built here shares it.
	 */
	private static final int LD_OFFSET = 3;
	protected static final CommandTemplate LIVE_READ_TMPL_1 = new CommandTemplate("12 09 06 00 00 {A2} {A1} {A0}");
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");
	/**
	 * Must stay above the static block, because static initializers run in text order and ld would
	 * otherwise put into a null map. getEcuLiveDataCommands hands out this same instance, so all
	 * DM338DS0 and DM338DS1 objects share it.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	static {
		ld(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x00D802, NumberType.UINT_8, 0.06810000000000001, 0));
		ld(MotorEcu.LiveDataRequest.Rpm, analog(0x18F402, NumberType.UINT_8, 10, 0));
		ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x00D702, NumberType.UINT_8, 0.75, -48));
		ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x00D302, NumberType.UINT_8, 0.75, -48));
		ld(MotorEcu.LiveDataRequest.IgnitionAngleCyl1, analog(0x00AE02, NumberType.UINT_8, -0.75, 54));
		ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x18E302, NumberType.UINT_8, 1.112, 0));
		ld(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x008A02, NumberType.UINT_8, 0.25, 0));
		ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x00CC02, NumberType.UINT_8, 0.39062, 0));

		ld(MotorEcu.LiveDataRequest.LambdaIntegrator1, analog(0x128902, NumberType.UINT_8, 1.0, -128.0));
		ld(MotorEcu.LiveDataRequest.LambdaIntegrator2, analog(0x12AD02, NumberType.UINT_8, 1.0, -128.0));

		ld(MotorEcu.LiveDataRequest.MixtureAdditiveAdaptionMsBank1, analog(0x129702, NumberType.SINT_8_OC, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.MixtureAdditiveAdaptionMsBank2, analog(0x12BB02, NumberType.SINT_8_OC, 1.0, 0));

		ld(MotorEcu.LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(0x128B02, NumberType.SINT_8_OC, 1.0, 0));
		ld(MotorEcu.LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(0x12AF02, NumberType.SINT_8_OC, 1.0, 0));
	}

	public DM338DS0(final CarAdapter adapter) {
		super(adapter, new Ds2ErrorMemoryHandler());
	}

	/**
	 * Formats LIVE_READ_TMPL_1 with the spec's address (for BatteryVoltage, 0x00D802) to fill its
	 * {A2} {A1} {A0} fields, giving each parameter its own request. A second put for the same
	 * request replaces the first.
	 */
	private static void ld(final MotorEcu.LiveDataRequest dataRequest, final LiveDataSpecification format) {
		CD_CMDS.put(dataRequest, new LiveDataCommand(dataRequest, LIVE_READ_TMPL_1.format(format.getAddr()), format));
	}

	/**
	 * Overload for entries that carry their own request text instead of one built from the
	 * template.
	 */
	private static void ld(final MotorEcu.LiveDataRequest dataRequest, final String request, final LiveDataSpecification format) {
		CD_CMDS.put(dataRequest, new LiveDataCommand(dataRequest, request, format));
	}

	private static LiveDataSpecification analog(final int addr, final NumberType numberType, final double multiply, final double add) {
		return new AnalogValueSpec(addr, numberType, LD_OFFSET, multiply, add);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(final List<EcuDataParameter> params) throws IOException, EcuException {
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

/*
 * Describes a second engine control unit through the same MotorEcu hooks, but with a different
 * request scheme. Several fixed request templates each return a block of values, and each
 * live-data parameter is tied to one template plus a typed reading at a byte offset in the reply.
 * The static block fills a shared map once, and the constructor passes an error-memory handler to
 * the base class. The overrides supply the map, a one-byte adaptation-read template, serial
 * injector reads and fixed answers for NOx and DPF support.
 */
package pl.pw.edek.ecu.dme.ms;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.S62PetrolEngine;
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

public class MSS52DS0 extends MotorEcu implements S62PetrolEngine {
	
	/**
	 * Several parameters share each of these templates, so one request serves all of them. For
	 * example, Rpm, AirMassKgh and CoolantTemperature all use REQ_12050B03, at offsets 3, 7 and
	 * 14.
	 */
	private static final CommandTemplate REQ_12050B03 = new CommandTemplate("12 05 0B 03");
	private static final CommandTemplate REQ_12050B13 = new CommandTemplate("12 05 0B 13");
	private static final CommandTemplate REQ_12050B02 = new CommandTemplate("12 05 0B 02");
	private static final CommandTemplate REQ_12050B06 = new CommandTemplate("12 05 0B 06");
	
	private static final CommandTemplate INJ_REQ = new CommandTemplate("12 05 0B 15");
	
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");
	
	/**
	 * Static and shared by all instances, subclasses included, so a repeated key would replace the
	 * earlier entry.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	
	static {
		ld(LiveDataRequest.Rpm, REQ_12050B03, analog(NumberType.UINT_16, 3, 1, 0));
		ld(LiveDataRequest.VehicleSpeed, REQ_12050B13, analog(NumberType.UINT_16, 3, 1, 0));
		ld(LiveDataRequest.AirMassKgh, REQ_12050B03, analog(NumberType.UINT_16, 7, 0.25, 0));
		ld(LiveDataRequest.AirIntakeTemperature, REQ_12050B03, analog(NumberType.UINT_8, 11, 1, -48));
		ld(LiveDataRequest.CoolantTemperature, REQ_12050B03, analog(NumberType.UINT_8, 14, 1, -48));
		ld(LiveDataRequest.OilTemperature, REQ_12050B03, analog(NumberType.UINT_8, 15, 1, -48));
		// Offsets only have to be distinct within one request. BatteryVoltage reads one byte at 43
		// of the REQ_12050B03 reply, while LambdaIntegrator1 reads two bytes from 43 of the
		// REQ_12050B13 reply.
		ld(LiveDataRequest.BatteryVoltage, REQ_12050B03, analog(NumberType.UINT_8, 43, 0.10156, 0));
		ld(LiveDataRequest.AtmosphericPressure, REQ_12050B03, analog(NumberType.UINT_8, 22, 3, 500));
		ld(LiveDataRequest.AccelerationPedalPos, REQ_12050B03, analog(NumberType.SINT_16, 26, 0.1, 0));
		ld(LiveDataRequest.ExhaustGasTempCat1, REQ_12050B03, analog(NumberType.UINT_8, 17, 1, 0));
		ld(LiveDataRequest.InjectionQuantityMs, REQ_12050B13, analog(NumberType.UINT_16, 9, 1e-3, 0));
		ld(LiveDataRequest.IgnitionAngleCyl1, REQ_12050B13, analog(NumberType.SINT_16, 25, 0.1, 0));
		ld(LiveDataRequest.AirAmbientTemperature, REQ_12050B03, analog(NumberType.UINT_8, 18, 1, -48));
		ld(LiveDataRequest.LambdaIntegrator1, REQ_12050B13, analog(NumberType.UINT_16, 43, 0.000030517, 0));
		ld(LiveDataRequest.LambdaIntegrator2, REQ_12050B13, analog(NumberType.UINT_16, 45, 0.000030517, 0));
		// These four entries call the four-argument constructor directly instead of the analog
		// helper, with the offset placed right after the type.
		ld(LiveDataRequest.LambdaVoltage1, REQ_12050B02, new AnalogValueSpec(NumberType.UINT_16, 49, 1.088e-3, 0));
		ld(LiveDataRequest.LambdaVoltage2, REQ_12050B02, new AnalogValueSpec(NumberType.UINT_16, 51, 1.088e-3, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat1, REQ_12050B02, new AnalogValueSpec(NumberType.UINT_16, 53, 1.088e-3, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat2, REQ_12050B02, new AnalogValueSpec(NumberType.UINT_16, 55, 1.088e-3, 0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank1, REQ_12050B06, new AnalogValueSpec(NumberType.SINT_16, 11, 2e-3, 0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank2, REQ_12050B06, new AnalogValueSpec(NumberType.SINT_16, 13, 2e-3, 0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, REQ_12050B06, new AnalogValueSpec(NumberType.UINT_16, 7, 30.517e-6, 0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, REQ_12050B06, new AnalogValueSpec(NumberType.UINT_16, 9, 30.517e-6, 0));
		ld(LiveDataRequest.ThrottleBodyPosition, REQ_12050B03, analog(NumberType.SINT_16, 30, 0.1, 0));
		ld(LiveDataRequest.ThrottleBodyPositionExpected, REQ_12050B03, analog(NumberType.SINT_16, 34, 0.1, 0));

		// The eight injector values are two-byte slots that fill offsets 33 to 48 of one INJ_REQ
		// reply, and they are not in cylinder order: 33 is cylinder 1, 35 is cylinder 5 and 47 is
		// cylinder 2.
		ld(LiveDataRequest.Cylinder1Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 33, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder2Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 47, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder3Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 43, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder4Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 37, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder5Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 35, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder6Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 41, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder7Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 45, 1.5259254737998596e-3, 0));
		ld(LiveDataRequest.Cylinder8Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.UINT_16, 39, 1.5259254737998596e-3, 0));
	}

	public MSS52DS0(CarAdapter carAdapter) {
		// The error-memory handler is created per instance and handed to the base class.
		super(carAdapter, new Ds2ErrorMemoryHandler(10));
	}

	// the request is built from the template filled with the specification's address
	private static final void ld(LiveDataRequest lr, CommandTemplate tmpl, LiveDataSpecification sp) {
		CD_CMDS.put(lr, new LiveDataCommand(lr, tmpl.format(sp.getAddr()), sp));
	}
	
	/**
	 * Passes 0 as the first constructor argument and forwards addr as the reply offset, in the
	 * same position the direct calls above use.
	 */
	private static LiveDataSpecification analog(NumberType ntype,
			int addr, double cumul, double add) {
		return new AnalogValueSpec(0, ntype, addr, cumul, add);
	}
	
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
	
	/**
	 * Supplies the single-byte template used for adaptation reads.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}
	
	/**
	 * Delegates to injectorsAdjustmentsInSeries with the same list, so the parallel path gives the
	 * serial result.
	 */
	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(final List<EcuDataParameter> list)
			throws IOException, EcuException {
		// injector adjustments are read one request after another
		return injectorsAdjustmentsInSeries(list);
	}
	
	/**
	 * Constant answers: this unit reports no NOx or DPF support, and subclasses inherit that.
	 */
	@Override
	public boolean hasNox() {
		return false;
	}
	
	@Override
	public boolean hasDpf() {
		return false;
	}
	
}

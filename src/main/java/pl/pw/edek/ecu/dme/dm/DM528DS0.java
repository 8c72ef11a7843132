/*
 * Builds the live-data command table for an eight-cylinder controller and serves it to MotorEcu
 * through getEcuLiveDataCommands. A static block fills a class-wide map. General entries take a
 * command formatted from LIVE_READ_TMPL_1 and their address. All eight cylinder adjustment entries
 * share the INJ_REQ command and read different offsets of its response. DM528DS3 extends this
 * class and relies on the protected LIVE_READ_TMPL_1 defined here.
 */
package pl.pw.edek.ecu.dme.dm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M62PetrolEngine;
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

public class DM528DS0 extends MotorEcu implements M62PetrolEngine {

	private static final String INJ_REQ = "12 05 0B 03";
	/**
	 * Protected so the subclass can build its own general entries from this same template.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL_1 = new CommandTemplate(INJ_REQ);
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");

	/**
	 * Shared by all instances and populated only by the static block below. It has to be declared
	 * before that block, since static initialization runs top to bottom and ld would hit a null
	 * map otherwise.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	public DM528DS0(final CarAdapter adapter) {
		super(adapter, new Ds2ErrorMemoryHandler(10));
	}

	static {
		// Keys are request types, so a repeated request would overwrite the earlier entry in the
		// map.
		ld(LiveDataRequest.Rpm, analog(NumberType.UINT_8, 36, 10, 0.0));
		ld(LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, 31, 0.094309, 0));
		ld(LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, 29, 1.112, 0));
		ld(LiveDataRequest.AirMassKgh, analog(NumberType.SINT_16_LE, 3, 0.25, 0.0));
		ld(LiveDataRequest.AirMassExpectedKgh, analog(NumberType.UINT_8, 27, 0.5, 0.0));
		ld(LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, 24, 0.75, -48.0));
		ld(LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, 26, 0.75, -48.0));
		ld(LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, 22, -0.75, 54.0));
		ld(LiveDataRequest.InjectionQuantityMs, analog(NumberType.SINT_16_LE, 6, 0.024, 54.0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(NumberType.UINT_8, 21, 0.39062, 0));

		ld(LiveDataRequest.LambdaIntegrator1, analog(NumberType.SINT_16_LE, 8, 1, -128));
		ld(LiveDataRequest.LambdaIntegrator2, analog(NumberType.SINT_16_LE, 10, 1, -128));

		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank1, analog(NumberType.SINT_8, 14, 1, 0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank2, analog(NumberType.SINT_8, 16, 1, 0));

		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(NumberType.UINT_8, 18, 1, -128));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(NumberType.UINT_8, 20, 1, -128));

		ld(LiveDataRequest.LambdaVoltage1, analog(NumberType.UINT_8, 39, 0.019608, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat1, analog(NumberType.UINT_8, 40, 0.019608, 0));

		// Offsets 39 to 53 step by two bytes. In offset order they hold cylinders 1, 5, 4, 8, 6,
		// 3, 7, 2, so each cylinder's key must stay paired with its own offset, not with a count
		// from 39.
		ld(LiveDataRequest.Cylinder1Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 39, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder5Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 41, 1.0, 0.0));

		ld(LiveDataRequest.Cylinder3Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 49, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder8Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 45, 1.0, 0.0));

		ld(LiveDataRequest.Cylinder6Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 47, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder4Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 43, 1.0, 0.0));

		ld(LiveDataRequest.Cylinder7Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 51, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder2Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16_LE, 53, 1.0, 0.0));
	}

	/**
	 * The command string comes from formatting the template with the spec's address, so general
	 * entries differ in both command and spec.
	 */
	private static final void ld(final LiveDataRequest reqType, final LiveDataSpecification spec) {
		CD_CMDS.put(reqType, new LiveDataCommand(reqType, LIVE_READ_TMPL_1.format(spec.getAddr()), spec));
	}

	/**
	 * Uses the caller's command text unchanged, which lets all cylinder entries share a single
	 * request.
	 */
	private static final void ld(final LiveDataRequest reqType, final String command, final LiveDataSpecification spec) {
		CD_CMDS.put(reqType, new LiveDataCommand(reqType, command, spec));
	}

	private static LiveDataSpecification analog(final NumberType numType, final int addr, final double factor, final double ofset) {
		return new AnalogValueSpec(0, numType, addr, factor, ofset);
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
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(final List<EcuDataParameter> reqParams) throws IOException, EcuException {
		return injectorsAdjustmentsInSeries(reqParams);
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

/*
 * Variant of DM528DS0 with its own live-data table: shifted offsets for most values, single-byte
 * lambda integrators, and cylinder adjustments read from a different request. It declares its own
 * static map and helper methods, which hide the parent's, and overrides getEcuLiveDataCommands so
 * instances use this table. The parent's constructor, adaptation template and injector handling
 * are inherited unchanged.
 */
package pl.pw.edek.ecu.dme.dm;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DM528DS3 extends DM528DS0 {

	/**
	 * Hides the parent's constant and is used only by the cylinder entries below. The general
	 * entries still go through the inherited LIVE_READ_TMPL_1, built from the parent's string.
	 */
	private static final String INJ_REQ = "12 05 0B 10";

	/**
	 * A separate map from the parent's. The override of getEcuLiveDataCommands is what makes
	 * instances return this one instead of the parent's table.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	public DM528DS3(final CarAdapter adapter) {
		super(adapter);
	}

	static {
		// The parent class is initialized before this block runs, so LIVE_READ_TMPL_1 already
		// exists. Several addresses move by one against the parent, for example Rpm at 37 instead
		// of 36.
		ld(LiveDataRequest.Rpm, analog(NumberType.UINT_8, 37, 10, 0.0));
		ld(LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, 32, 0.094309, 0));
		ld(LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, 29, 1.112, 0));
		ld(LiveDataRequest.AirMassKgh, analog(NumberType.SINT_16_LE, 3, 0.25, 0.0));
		ld(LiveDataRequest.AirMassExpectedKgh, analog(NumberType.UINT_8, 28, 0.5, 0.0));
		ld(LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, 25, 0.75, -48.0));
		ld(LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, 26, 0.75, -48.0));
		ld(LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, 23, -0.75, 54.0));
		ld(LiveDataRequest.InjectionQuantityMs, analog(NumberType.SINT_16_LE, 7, 0.024, 54.0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(NumberType.UINT_8, 22, 0.39062, 0));

		// Read as unsigned single bytes here, where the parent reads signed 16-bit little-endian
		// values at 8 and 10.
		ld(LiveDataRequest.LambdaIntegrator1, analog(NumberType.UINT_8, 10, 1, -128));
		ld(LiveDataRequest.LambdaIntegrator2, analog(NumberType.UINT_8, 12, 1, -128));

		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank1, analog(NumberType.SINT_8, 14, 1, 0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank2, analog(NumberType.SINT_8, 16, 1, 0));

		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(NumberType.UINT_8, 18, 1, -128));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(NumberType.UINT_8, 20, 1, -128));

		ld(LiveDataRequest.LambdaVoltage1, analog(NumberType.UINT_8, 40, 0.019608, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat1, analog(NumberType.UINT_8, 41, 0.019608, 0));

		// Signed 16-bit offsets run from 3 to 17 in two-byte steps, in the same cylinder order as
		// the parent: 1, 5, 4, 8, 6, 3, 7, 2.
		ld(LiveDataRequest.Cylinder1Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 3, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder5Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 5, 1.0, 0.0));

		ld(LiveDataRequest.Cylinder4Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 7, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder8Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 9, 1.0, 0.0));

		ld(LiveDataRequest.Cylinder6Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 11, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder3Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 13, 1.0, 0.0));

		ld(LiveDataRequest.Cylinder7Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 15, 1.0, 0.0));
		ld(LiveDataRequest.Cylinder2Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 17, 1.0, 0.0));
	}

	private static final void ld(final LiveDataRequest reqType, final LiveDataSpecification spec) {
		CD_CMDS.put(reqType, new LiveDataCommand(reqType, LIVE_READ_TMPL_1.format(spec.getAddr()), spec));
	}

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

}

/*
 * Gives this controller its own live-data table while keeping the rest of DM5212R5: error-memory
 * handler, adaptation template, series injector reads, and hasDpf and hasNox answers. Its static
 * map, INJ_REQ and ld and analog helpers hide the parent's members of the same names. The
 * overridden getEcuLiveDataCommands returns this class's map instead of the parent's, and it
 * reports the parent's name for fault-code lookup.
 */
package pl.pw.edek.ecu.dme.dm;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DM5212R6 extends DM5212R5 {
	/**
	 * Redeclared because the parent's copy is private; the text is the same.
	 */
	private static final String INJ_REQ = "12 05 0B 10";
	/**
	 * A separate map from the parent's. Both get filled, since the superclass static block runs
	 * first, but only this one reaches callers of a DM5212R6.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	static {
		// Many positions sit one above DM5212R5's (Rpm 0x25 vs 0x24, battery 0x20 vs 0x1F), and
		// some types and scales differ, so the two tables must be kept apart.
		ld(MotorEcu.LiveDataRequest.Rpm, analog(NumberType.UINT_8, 0x25, 10.0, 0));
		ld(MotorEcu.LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, 0x20, 0.094309, 0.0));
		ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, 0x1D, 1.112, 0.0));

		ld(MotorEcu.LiveDataRequest.AirMassKgh, analog(NumberType.SINT_16_LE, 0x03, 0.250, 0.0));
		ld(MotorEcu.LiveDataRequest.AirMassExpectedKgh, analog(NumberType.UINT_8, 0x1C, 0.5, 0));
		ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, 0x19, 0.75, -48));
		ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, 0x1A, 0.75, -48));
		ld(MotorEcu.LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, 0x17, -0.75, 54));
		ld(MotorEcu.LiveDataRequest.InjectionQuantityMs, analog(NumberType.SINT_16_LE, 0x07, 0.024, 54));
		ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(NumberType.UINT_8, 0x16, 0.39062, 0));
		ld(MotorEcu.LiveDataRequest.LambdaIntegrator1, analog(NumberType.UINT_8, 0x0a, 1, -128));
		ld(MotorEcu.LiveDataRequest.LambdaIntegrator2, analog(NumberType.UINT_8, 0x0c, 1, -128));

		ld(MotorEcu.LiveDataRequest.MixtureAdditiveAdaptionMsBank1, analog(NumberType.SINT_8, 0x0e, 1, 0));
		ld(MotorEcu.LiveDataRequest.MixtureAdditiveAdaptionMsBank2, analog(NumberType.SINT_8, 0x10, 1, 0));

		ld(MotorEcu.LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(NumberType.UINT_8, 0x12, 1, -128));
		ld(MotorEcu.LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(NumberType.UINT_8, 0x14, 1, -128));
		ld(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(NumberType.UINT_8, 0x28, 0.019608, 0));
		ld(MotorEcu.LiveDataRequest.LambdaVoltageAfterCat1, analog(NumberType.UINT_8, 0x29, 0.019608, 0));

		// Only eight cylinders, with positions stepping by 2 from 0x03 in the cylinder order 1, 5,
		// 4, 8, 6, 3, 7, 2 rather than by number; Cylinder9Adj to Cylinder12Adj have no entry
		// here.
		ld(MotorEcu.LiveDataRequest.Cylinder1Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x03, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder5Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x05, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder4Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x07, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder8Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x09, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder6Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x0b, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder3Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x0d, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder7Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x0f, 1, 0));
		ld(MotorEcu.LiveDataRequest.Cylinder2Adj, INJ_REQ, new AnalogValueSpec(NumberType.SINT_16_LE, 0x11, 1, 0));
	}

	public DM5212R6(final CarAdapter adapter) {
		super(adapter);
	}

	/**
	 * Uses LIVE_READ_TMPL_1 inherited from DM5212R5, which is already set because the parent class
	 * is initialised first.
	 */
	private static final void ld(final MotorEcu.LiveDataRequest dataRequest, final LiveDataSpecification format) {
		CD_CMDS.put(dataRequest, new LiveDataCommand(dataRequest, LIVE_READ_TMPL_1.format(format.getAddr()), format));
	}

	private static final void ld(final MotorEcu.LiveDataRequest dataRequest, final String request, final LiveDataSpecification format) {
		CD_CMDS.put(dataRequest, new LiveDataCommand(dataRequest, request, format));
	}

	private static LiveDataSpecification analog(final NumberType numberType, final int addr, final double multiply, final double add) {
		return new AnalogValueSpec(0, numberType, addr, multiply, add);
	}

	@Override
	protected Map<EcuDataParameter,
			LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * Points fault-code lookup at the parent's name, so both classes use the same fault-code data.
	 */
	@Override
	protected String getFaultCodesFileName() {
		return "DM5212R5";
	}

}

/*
 * Extends the DDE40KW0 live-data table for an eight-cylinder engine. The constructor copies the
 * shared base table into this instance's map and drops the ambient temperature request. It then
 * adds or replaces entries: second intake temperature, second turbocharger and EGR entries, torque
 * with a different scale, and adjustments for cylinders 7 and 8. getEcuLiveDataCommands returns
 * the per-instance map, which DDE41KL0 inherits.
 */
package pl.pw.edek.ecu.dde.d4x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.M67DieselEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DDE41KR0 extends DDE40KW0 implements M67DieselEngine {
	/**
	 * Per-instance table, private to this class and separate from the static one in DDE40KW0.
	 */
	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	public DDE41KR0(CarAdapter carAdapter) {
		super(carAdapter);
		// super.getEcuLiveDataCommands() returns DDE40KW0's static table here; copying it lets the
		// edits below apply only to this map.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		CD_CMDS.remove(MotorEcu.LiveDataRequest.AirAmbientTemperature);
		// put replaces the inherited AirTemperature entry, moving it from 0x0F01 to 0x1F28; the
		// old address stays readable through AirTemperature2.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirTemperature, AnalogValueSpec.analog(0x1F28, NumberType.UINT_16, 0.1, -273.14));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirTemperature2, AnalogValueSpec.analog(0x0f01, NumberType.UINT_16, 0.1, -273.14));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirIntakeTemperature, AnalogValueSpec.analog(0x1F28, NumberType.UINT_16, 0.1, -273.14));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirIntakeTemperature2, AnalogValueSpec.analog(0x0f01, NumberType.UINT_16, 0.1, -273.14));
		// This spec and the EgrActuator one match the base table, so these puts overwrite with
		// equal values; the entries ending in 2 are new.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator, AnalogValueSpec.analog(0x0E81, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator2, AnalogValueSpec.analog(0x0E8B, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.EgrActuator, AnalogValueSpec.analog(0x0E80, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.EgrActuator2, AnalogValueSpec.analog(0x0E82, NumberType.UINT_16, 0.01, 0));

		// Replaces the base torque entries, keeping their addresses but changing the factor from
		// 2.0 to 3.137255.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.TorqueActual, AnalogValueSpec.analog(0x2211, NumberType.UINT_16, 3.137255, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.TorqueInternalExpected, AnalogValueSpec.analog(0x2210, NumberType.UINT_16, 3.137255, 0));

		// Cylinders 1 to 6 repeat the base entries; only 7 and 8, at 0x2F86 and 0x2F87, are new.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1AdjMm3, AnalogValueSpec.analog(0x0F19, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2AdjMm3, AnalogValueSpec.analog(0x0F1A, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3AdjMm3, AnalogValueSpec.analog(0x0F1B, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4AdjMm3, AnalogValueSpec.analog(0x0F1C, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5AdjMm3, AnalogValueSpec.analog(0x0F1D, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6AdjMm3, AnalogValueSpec.analog(0x0F1E, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder7AdjMm3, AnalogValueSpec.analog(0x2F86, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder8AdjMm3, AnalogValueSpec.analog(0x2F87, NumberType.SINT_16, 0.01, 0));
	}

	private void storeLiveDataCommand(MotorEcu.LiveDataRequest req, LiveDataSpecification spec) {
		this.CD_CMDS.put(req, new LiveDataCommand(req, LIVE_READ_TMPL.format(spec.getAddr()), spec));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	public int getNoOfCylinders() {
		return 8;
	}

}

/*
 * Assembles this controller's live-data table from two sources. A static block stores
 * engine-specific specs when the class loads, and the constructor copies a fixed list of entries
 * from the parent's table by key. Any key that is neither added nor copied is absent, so the table
 * holds fewer entries than a full copy would. The map is static and shared, and each construction
 * copies the same entries again.
 */
package pl.pw.edek.ecu.dme.f.msd;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N74PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSD87_R0 extends MSD85L6 implements N74PetrolEngine {

	/**
	 * Filled by the static block at class load, before any constructor copies parent entries into
	 * it.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	public MSD87_R0(CarAdapter adapter) {
		super(adapter);

		// None of the copied keys is set by the static block, so these copies add entries without
		// replacing this class's own specs.
		copyFromParent(MotorEcu.LiveDataRequest.BatteryVoltage);
		copyFromParent(MotorEcu.LiveDataRequest.CoolantTemperature);
		copyFromParent(MotorEcu.LiveDataRequest.Rpm);
		copyFromParent(MotorEcu.LiveDataRequest.Mileage);
		copyFromParent(MotorEcu.LiveDataRequest.OilTemperature);
		copyFromParent(MotorEcu.LiveDataRequest.AirIntakeTemperature);
		copyFromParent(MotorEcu.LiveDataRequest.AirAmbientTemperature);
		copyFromParent(MotorEcu.LiveDataRequest.AirMassActual);
		copyFromParent(MotorEcu.LiveDataRequest.VehicleSpeed);
		copyFromParent(MotorEcu.LiveDataRequest.Lambda1);
		copyFromParent(MotorEcu.LiveDataRequest.Lambda2);
		copyFromParent(MotorEcu.LiveDataRequest.LambdaIntegrator1);
		copyFromParent(MotorEcu.LiveDataRequest.LambdaIntegrator2);
		copyFromParent(MotorEcu.LiveDataRequest.FuelPressureLowStage);
		copyFromParent(MotorEcu.LiveDataRequest.InjectionQuantityLh);
		copyFromParent(MotorEcu.LiveDataRequest.FuelPumpPwm);
		copyFromParent(MotorEcu.LiveDataRequest.AccelerationPedalPos);
		copyFromParent(MotorEcu.LiveDataRequest.FuelLevel);
		copyFromParent(MotorEcu.LiveDataRequest.LambdaVoltage1);
		copyFromParent(MotorEcu.LiveDataRequest.LambdaVoltage2);
		copyFromParent(MotorEcu.LiveDataRequest.LambdaVoltageAfterCat1);
		copyFromParent(MotorEcu.LiveDataRequest.LambdaVoltageAfterCat2);
		copyFromParent(MotorEcu.LiveDataRequest.TurbochargerActuator);
		copyFromParent(MotorEcu.LiveDataRequest.AtmosphericPressure);
		copyFromParent(MotorEcu.LiveDataRequest.TorqueActual);
		copyFromParent(MotorEcu.LiveDataRequest.TorqueExpected);
		copyFromParent(MotorEcu.LiveDataRequest.OperatingHoursCounter);
		copyFromParent(MotorEcu.LiveDataRequest.OilLevel);
		copyFromParent(MotorEcu.LiveDataRequest.OilLevelLongTerm);
		copyFromParent(MotorEcu.LiveDataRequest.OilLevelShortTerm);
	}

	/**
	 * Calls the parent's getter explicitly so the parent's table is read rather than this class's
	 * override; a key the parent lacks is stored mapped to null, since HashMap accepts null
	 * values.
	 */
	private void copyFromParent(MotorEcu.LiveDataRequest param) {
		LD_CMDS.put(param, super.getEcuLiveDataCommands().get(param));
	}

	static {
		// Every entry in this block is built through analog and carries no explicit request
		// string.
		addLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureHpa1, analog(0x4A2F, NumberType.UINT_16, 5.3067, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.08291752636432648, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x4AB0, NumberType.UINT_8, 0.125, 0));
		// Exhaust gas temperatures are signed bytes scaled by 16, so raw 50 reads 800 and the
		// range runs from -2048 to 2032.
		addLiveDataCommand(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x5896, NumberType.SINT_8, 16, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.ExhaustGasTempCat2, analog(0x5897, NumberType.SINT_8, 16, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x58F2, NumberType.UINT_8, 0.390625, 0));

		// Each cylinder value is signed 16-bit with its own identifier, 0x4A30 to 0x4A35; raw 100
		// × 0.2384185791015625 gives about 23.84.
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1Adj, analog(0x4A30, NumberType.SINT_16, 0.2384185791015625, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2Adj, analog(0x4A31, NumberType.SINT_16, 0.2384185791015625, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3Adj, analog(0x4A32, NumberType.SINT_16, 0.2384185791015625, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4Adj, analog(0x4A33, NumberType.SINT_16, 0.2384185791015625, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5Adj, analog(0x4A34, NumberType.SINT_16, 0.2384185791015625, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6Adj, analog(0x4A35, NumberType.SINT_16, 0.2384185791015625, 0));
	}

	/**
	 * Same fixed 6 as the third argument, so entries differ only in identifier, number type and
	 * scaling.
	 */
	private static AnalogValueSpec analog(int ext, NumberType type, double factor, double offset) {
		return new AnalogValueSpec(ext, type, 6, factor, offset);
	}

	private static final void addLiveDataCommand(MotorEcu.LiveDataRequest param, LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, spec));
	}

	/**
	 * Returning the static map makes lookups use this table, not the parent's.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}

	@Override
	public int getNoOfCylinders() {
		return 6;
	}
}

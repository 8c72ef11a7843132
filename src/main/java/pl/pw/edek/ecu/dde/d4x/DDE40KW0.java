/*
 * Describes a diesel engine ECU: which live values can be read, how the read request for each is
 * built, and which special jobs it lacks. A static table is filled once when the class loads. It
 * maps each live-data request to a command built from a fixed template and the value's address,
 * together with a spec holding its number type and scaling, and getEcuLiveDataCommands returns
 * that table. The particulate-filter jobs always fail and hasDpf reports false. The injector
 * adjustment process uses fixed start and end frames.
 */
package pl.pw.edek.ecu.dde.d4x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.Ds2KwpErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DDE40KW0 extends MotorEcuDiesel implements M57DieselEngine, ESeriesDDELiveDataBlockAdapter {
	/**
	 * Read request template whose placeholders format fills from a spec's address, so table
	 * entries differ only in those two fields.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
	/**
	 * Static, so this class and any subclass calling super.getEcuLiveDataCommands() share one
	 * table; D40TMCA and DDE41KR0 copy it before changing it. It and LIVE_READ_TMPL must stay
	 * declared above the static block, because static initializers run in source order and
	 * storeLiveDataCommand would otherwise meet null.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	static {
		// Each call builds the command from the spec's address and puts it under the request key,
		// so a later call with the same request replaces an earlier one.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.BatteryVoltage, AnalogValueSpec.analog(0x0F65, NumberType.UINT_16, 0.0236197458, 0));

		storeLiveDataCommand(MotorEcu.LiveDataRequest.Rpm, AnalogValueSpec.analog(0x0F10, NumberType.UINT_16, 1.0, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Mileage, AnalogValueSpec.analog(0x0FD0, NumberType.UINT_16, 10.0, 0));

		storeLiveDataCommand(MotorEcu.LiveDataRequest.CoolantTemperature, AnalogValueSpec.analog(0x0F00, NumberType.UINT_16, 0.1, -273.14));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirMassActual, AnalogValueSpec.analog(0x0F30, NumberType.UINT_16, 0.1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirMassExpected, AnalogValueSpec.analog(0x0F32, NumberType.UINT_16, 0.1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureActual, AnalogValueSpec.analog(0x0F40, NumberType.UINT_16, 1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureExpected, AnalogValueSpec.analog(0x0F42, NumberType.UINT_16, 1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureActual, AnalogValueSpec.analog(0x1F5D, NumberType.UINT_16, 10.235414, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureExpected, AnalogValueSpec.analog(0x1F5E, NumberType.UINT_16, 10.235414, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirTemperature, AnalogValueSpec.analog(0x0F01, NumberType.UINT_16, 0.1, -273.14));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirAmbientTemperature, AnalogValueSpec.analog(0xE4D0, NumberType.UINT_16, 0.1, -273.14));
		// Reads the same address as AirTemperature, so both requests return one value.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AirIntakeTemperature, AnalogValueSpec.analog(0x0F01, NumberType.UINT_16, 0.1, -273.14));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.VehicleSpeed, AnalogValueSpec.analog(0x0F08, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator, AnalogValueSpec.analog(0x0E81, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.EgrActuator, AnalogValueSpec.analog(0x0E80, NumberType.UINT_16, 0.01, 0));

		// The signed type here, for the start angle and for the cylinder adjustments, lets
		// negative readings through; the other entries are read as unsigned.
		storeLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantityMm3, AnalogValueSpec.analog(0x1F5C, NumberType.SINT_16, 0.01, 0));

		storeLiveDataCommand(MotorEcu.LiveDataRequest.AtmosphericPressure, AnalogValueSpec.analog(0x0F63, NumberType.UINT_16, 1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AccelerationPedalPos, AnalogValueSpec.analog(0x0F60, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.FuelPressureLowStage, AnalogValueSpec.analog(0x1F06, NumberType.UINT_16, 1, 0));

		storeLiveDataCommand(MotorEcu.LiveDataRequest.InjectionMainDuration, AnalogValueSpec.analog(0x1F5B, NumberType.UINT_16, 1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.InjectionPreDuration, AnalogValueSpec.analog(0x1F52, NumberType.UINT_16, 1, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.InjectionMainStartAngle, AnalogValueSpec.analog(0x1F5A, NumberType.SINT_16, 0.0234375, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.GlowPlugsActivationPct, AnalogValueSpec.analog(0x0E87, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.PreSupplyFuelPumpActivationPct, AnalogValueSpec.analog(0x0EA6, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureValveActivationPct, AnalogValueSpec.analog(0x0EA5, NumberType.UINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.FuelConsumptionUl, AnalogValueSpec.analog(0x2160, NumberType.UINT_16, 1, 0));

		storeLiveDataCommand(MotorEcu.LiveDataRequest.TorqueActual, AnalogValueSpec.analog(0x2211, NumberType.UINT_16, 2.0, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.TorqueInternalExpected, AnalogValueSpec.analog(0x2210, NumberType.UINT_16, 2.0, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.AccelerationPedalVoltage,
				AnalogValueSpec.analog(0x0F35, NumberType.UINT_16, 0.0048875855, 0));

		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1AdjMm3, AnalogValueSpec.analog(0x0F19, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2AdjMm3, AnalogValueSpec.analog(0x0F1A, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3AdjMm3, AnalogValueSpec.analog(0x0F1B, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4AdjMm3, AnalogValueSpec.analog(0x0F1C, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5AdjMm3, AnalogValueSpec.analog(0x0F1D, NumberType.SINT_16, 0.01, 0));
		storeLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6AdjMm3, AnalogValueSpec.analog(0x0F1E, NumberType.SINT_16, 0.01, 0));
	}

	public DDE40KW0(CarAdapter adapter) {
		// The superclass receives a Ds2KwpErrorMemoryHandler as the handler for this ECU's error
		// memory.
		super(adapter, new Ds2KwpErrorMemoryHandler());
	}

	/**
	 * Static because the static block calls it before any instance exists; it writes into the
	 * shared table.
	 */
	private static final void storeLiveDataCommand(MotorEcu.LiveDataRequest request, LiveDataSpecification spec) {
		CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(spec.getAddr()), spec));
	}

	/**
	 * Returns the live shared map, not a copy, so a caller that modifies it affects every
	 * instance.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * All three particulate-filter jobs throw EcuException instead of sending anything, which
	 * matches hasDpf returning false.
	 */
	@Override
	public JobResult dpfStatus() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}

	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}

	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}

	/**
	 * Fixed value of 10 for the live-data block size limit; it does not depend on the size of the
	 * table.
	 */
	@Override
	public int getLiveDataBlockSizeLimit() {
		return 10;
	}

	/**
	 * Raw frames for starting and ending the injector adjustment process, parsed from hex text on
	 * each call.
	 */
	@Override
	protected byte[] getInjAdjPrcStartCommand() {
		return HexString.toBytes("83 12 F1 31 40 00");
	}

	@Override
	protected byte[] getInjAdjPrcEndCommand() {
		return HexString.toBytes("83 12 F1 32 40 00");
	}

	@Override
	public boolean hasDpf() {
		return false;
	}
}

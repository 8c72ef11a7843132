/*
 * Describes a second engine control unit whose live-data requests are all built from one template.
 * Each parameter gets a spec holding an address and a raw type, and registerLiveData fills the
 * template from that spec to produce the request. The resulting static map is returned to the
 * MotorEcu superclass, and each instance also registers a battery-registration service function.
 * Unlike MEV9N46, the constructor passes an ESeriesErrorMemoryHandler to the superclass.
 */
package pl.pw.edek.ecu.dme.mev;

import static pl.pw.edek.StringConstants.*;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;
import static pl.pw.edek.interf.livedata.AnalogValueSpec.analog;
import static pl.pw.edek.interf.livedata.NumberType.*;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N20PetrolEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.ESeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;

public class MEVD174K extends MotorEcu
		implements N20PetrolEngine, ESeriesCbsHandler, ESeriesPmHandler, MSLiveDataBlockAdapter {
	/**
	 * Protected so subclasses can build further requests in the same format; registerLiveData
	 * fills the {B0}, {A1} and {A0} placeholders for each parameter.
	 */
	protected final static CommandTemplate LD_REQ_TMPL =
			new CommandTemplate("88 12 F1 2C F0 02 01 {B0} {A1} {A0} 01");
	
	private final static Map<EcuDataParameter, LiveDataCommand> CD_CMDS =
			new HashMap<EcuDataParameter, LiveDataCommand>();
	
	/**
	 * Builds the request from the spec itself by passing its address and its raw type's byte count
	 * to the template. One spec argument therefore fixes both what is requested and how the reply
	 * is decoded. Both static fields above must already be initialized when this runs.
	 */
	private static final void registerLiveData(
			LiveDataRequest dataType, LiveDataSpecification spec) {
		
		CD_CMDS.put(dataType, new LiveDataCommand(dataType,
				LD_REQ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
				spec));
	}
	
	
	
	public MEVD174K(CarAdapter adapter) {
		super(adapter, new ESeriesErrorMemoryHandler());
	}
	
	
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
	
	/**
	 * Sends the same battery-registration bytes as MEV9N46, built through the builder with a
	 * minimum response length of 4.
	 */
	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest.Builder(
			Ecu.JobRequestType.SF_BATTERY_REGISTRATION, HexString.toBytes("85 12 F1 31 30 00 10 00"))
		.minResponseLength(4)
		.build();
	{
		// This block sits after the field, so the request is already built when it is registered.
		registerServiceFunction(SF_BATTERY_REGISTRATION);
	}
	
	
	static {
		// Must follow the CD_CMDS and LD_REQ_TMPL declarations because static initializers run in
		// source order; otherwise registerLiveData would meet a null map or a null template.
		registerLiveData(BatteryVoltage, analog(0x5815, UINT_8, 0.094200000166893, 0.0));
		registerLiveData(GeneratorCurrent, analog(0x4604, SINT_16, 0.125, 0.0));
		registerLiveData(CoolantTemperature, analog(0x4300, UINT_8, 0.75, -48));
		registerLiveData(Rpm, analog(0x4807, UINT_16, 0.25, 0.0));
		
		registerLiveData(Mileage, analog(0x480A, UINT_32, 1.0, 0.0));
		
		registerLiveData(OilTemperature, analog(0x4402, UINT_16, 0.75, -48));
		registerLiveData(AirIntakeTemperature, analog(0x580F, UINT_8, 0.75, -48));
		registerLiveData(AirAmbientTemperature, analog(0x5817, UINT_8, 0.75, -48));
		registerLiveData(AirMassActual, analog(0x5818, UINT_8, 4.0, 0.0));
		registerLiveData(AirMassKgh, analog(0x5812, UINT_16, 0.1, 0.0));
		registerLiveData(ExhaustGasTempCat1, analog(0x5896, UINT_16, 0.0234375, -273.15));
		registerLiveData(VehicleSpeed, analog(0x5AB1, UINT_16, 0.0078125, 0.0));
		registerLiveData(Lambda1, analog(0x5889, UINT_16, 0.000244140625, 0.0));
		// Operating mode is decoded through a choice formatter that maps raw codes 0, 1, 2, 3 and
		// 8 to named keys instead of a number. Codes 4 to 7 have no entry.
		registerLiveData(OperatingMode, new AnalogValueSpec(0x58E4, UINT_8, 5, 1.0, 0.0,
				new ChoiceDataFormatter.Builder()
					.add(0, OPERATING_MODE_NONE.key())
					.add(1, OPERATING_MODE_STRATIFIED.key())
					.add(2, OPERATING_MODE_HOMOGENEOUS.key())
					.add(3, OPERATING_MODE_HOMOGENEOUS_STRATIFIED.key())
					.add(8, OPERATING_MODE_EMERGENCY.key())
					.build()));
		
		registerLiveData(BoostPressureActual, analog(0x4205, UINT_16, 0.078125, 0.0));
		registerLiveData(BoostPressureExpected, analog(0x5AB0, UINT_16, 0.0390625, 0.0));
		registerLiveData(TurbochargerActuator, analog(0x4AAB, UINT_16, 0.00152588, 0.0));
		registerLiveData(AccelerationPedalPos, analog(0x480B, UINT_16, 0.0015259, 0.0));
		registerLiveData(FuelLevel, analog(0x583B, UINT_8, 1.0, 0.0));
		registerLiveData(OilPressureActual, analog(0x5A25, SINT_16, 1.0, 1000.0));
		registerLiveData(OilPressureExpected, analog(0x5A23, UINT_16, 10.0, 0.0));
		registerLiveData(AtmosphericPressure, analog(0x4201, UINT_16, 0.0390625, 0.0));
		registerLiveData(FuelPressureLowStage, analog(0x5A2E, UINT_16, 1.0, 0.0));
		registerLiveData(RailPressureActual, analog(0x58EF, UINT_16, 0.005, 0.0));
		registerLiveData(RailPressureExpected, analog(0x5837, UINT_16, 0.005, 0.0));
		registerLiveData(TorqueActual, analog(0x58D0, UINT_8, 0.390625, 0.0));
		
		registerLiveData(OperatingHoursCounter, analog(0x5AB4, UINT_32, 2.777777777777778e-05, 0.0));
		
		registerLiveData(ThrottleBodyPosition, analog(0x4600, SINT_16, 0.024414, 0.0));
		registerLiveData(ThrottleBodyPositionExpected, analog(0x4601, UINT_16, 0.001526, 0.0));
		registerLiveData(OilLevel, analog(0x4409, UINT_8, 0.29296875, 0.0));
		registerLiveData(OilLevelShortTerm, analog(0x440F, UINT_8, 0.29296875, 0.0));
		registerLiveData(OilLevelLongTerm, analog(0x5865, UINT_8, 0.29296875, 0.0));
		
		registerLiveData(IntakeAbsolutePressure, analog(0x580B, UINT_16, 0.0390625, 0.0));
		
		registerLiveData(WaterPumpRotationSpeed, analog(0x58EA, UINT_8, 1.0, 0.0));
		registerLiveData(ElectricFanPwm, analog(0x587F, UINT_8, 0.390625, 0.0));
		registerLiveData(ThermostatPwm, analog(0x5A74, SINT_16, 0.1, 0.0));
		
		registerLiveData(IgnitionAngleCyl1, analog(0x580E, SINT_8, 0.75, 0.0));
		
		registerLiveData(TransmissionActualGear, analog(0x5881, UINT_8, 1.0, 0.0));
		registerLiveData(TransmissionOilTemp, analog(0x4650, UINT_8, 0.75, -48));
		
		registerLiveData(FuelQuantityControlValve, analog(0x5AC5, UINT_16, 0.00152587890625, 0.0));
		
		registerLiveData(InjectionQuantityCyl1, analog(0x4522,
				UINT_16, 0.021194782108068466, 0.0));
		registerLiveData(InjectionQuantityCyl2, analog(0x4523,
				UINT_16, 0.021194782108068466, 0.0));
		registerLiveData(InjectionQuantityCyl3, analog(0x4524,
				UINT_16, 0.021194782108068466, 0.0));
		registerLiveData(InjectionQuantityCyl4, analog(0x4525,
				UINT_16, 0.021194782108068466, 0.0));
		
		// These four share the factor 0.000030517578125, which is exactly 2^-15, so a raw 32768
		// times this factor gives exactly 1.0.
		registerLiveData(LambdaAdaptionMultiplicationBank1,
				analog(0x5A85, UINT_16, 0.000030517578125, 0.0));
		registerLiveData(CorrectionInjectionTimeBank1,
				analog(0x5A81, UINT_16, 0.000030517578125, 0.0));
		registerLiveData(MixtureMultiplicativeAdaptionBank1,
				analog(0x5A9D, UINT_16, 0.000030517578125, 0.0));
		registerLiveData(LambdaIntegrator1, analog(0x5806, UINT_16, 0.000030517578125, 0.0));
		
		// Read as signed 16-bit raw values, so these adjustments can come out negative; each one
		// is fetched from its own address.
		registerLiveData(Cylinder1Adj, analog(0x5A30, SINT_16, 0.007105452, 0.0));
		registerLiveData(Cylinder2Adj, analog(0x5A35, SINT_16, 0.007105452, 0.0));
		registerLiveData(Cylinder3Adj, analog(0x5A34, SINT_16, 0.007105452, 0.0));
		registerLiveData(Cylinder4Adj, analog(0x5A32, SINT_16, 0.007105452, 0.0));
	}
}

/*
 * Defines the MS_S65 engine ECU. A static table maps each live-data parameter to a request built
 * from one address-based template, and the constructor registers a fixed battery-registration
 * service function. ld formats LD_REQ_TMPL with the spec's address and the byte width of its raw
 * number type, so each parameter becomes its own request. The same static map is returned to the
 * MotorEcu base and is inherited by MSS60, MS_S65_2 and MS_S65_3.
 */
package pl.pw.edek.ecu.dme.ms;

import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;
import static pl.pw.edek.interf.livedata.NumberType.*;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.S85PetrolEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MS_S65 extends MotorEcu implements S85PetrolEngine, ESeriesCbsHandler, ESeriesPmHandler, MSLiveDataBlockAdapter {
	/**
	 * Its placeholders are filled by format from the address and the raw type's byte count that ld
	 * passes in.
	 */
	private  static final CommandTemplate LD_REQ_TMPL = new CommandTemplate( "88 12 F1 2C F0 02 01 {B0} {A1} {A0} 01" );
	private  static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate( "85 12 F1 31 30 {B2} {B1} {B0}" );
	
	public MS_S65( CarAdapter carAdapter ) {
		super( carAdapter );
		// The field is final, so it must be assigned here before it is passed to
		// registerServiceFunction. The request bytes are fixed and take no parameters.
		this.SF_BATTERY_REGISTRATION = new JobRequest( Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, new byte[][] {
			HexString.toBytes( "85 12 F1 31 30 00 10 00" ) } );
		registerServiceFunction( this.SF_BATTERY_REGISTRATION );
	}
	final JobRequest SF_BATTERY_REGISTRATION;

	/**
	 * As in the S54 class, this map must be declared before the static block so that ld finds it
	 * initialized.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	
	private static final void ld( LiveDataRequest dataArg, LiveDataSpecification spec ) {
		// format receives two values, the spec's address and getNoOfBytes of its raw number type.
		// put keeps one command per parameter.
		CD_CMDS.put( dataArg, new LiveDataCommand( dataArg, LD_REQ_TMPL.format( spec.getAddr(), spec.getRawDataType().getNoOfBytes() ),
			spec ) );
	}

	private static AnalogValueSpec analog(int addr, NumberType dataType, double factor, double offset) {
		return new AnalogValueSpec( addr, dataType, factor, offset );
	}

	static {
		ld( BatteryVoltage, analog( 0x5803, SINT_16, 0.1, 0 ) );
		// Temperatures are SINT_16 with factor 0.1 and offset -273.2, and both values are handed
		// to AnalogValueSpec unchanged.
		ld( CoolantTemperature, analog( 0x5802, SINT_16, 0.1, -273.2 ) );
		ld( Rpm, analog( 0x5800, SINT_16, 1, 0 ) );
		ld( OilTemperature, analog( 0x581C, SINT_16, 0.1, -273.2 ) );
		ld( AirIntakeTemperature, analog( 0x5807, SINT_16, 0.1, -273.2 ) );
		ld( AirAmbientTemperature, analog( 0x581D, SINT_16, 0.1, -273.2 ) );
		ld( AirMassKgh, analog( 0x5C24, SINT_16, 0.1, 0 ) );
		ld( ExhaustGasTempAfterCat1, analog( 0x5820, SINT_16, 0.1, -273.2 ) );
		ld( ExhaustGasTempAfterCat2, analog( 0x5821, SINT_16, 0.1, -273.2 ) );
		// 1d / 16d is double division and gives 0.0625. Written as 1 / 16, it would be int
		// division and give 0.
		ld( VehicleSpeed, analog( 0x5819, SINT_16, 1d / 16d, 0 ) );
		ld( Lambda1, analog( 0x5827, UINT_16, 1d / 16384, 0 ) );
		ld( Lambda2, analog( 0x5828, UINT_16, 1d / 16384, 0 ) );
		// These two puts replace the 0x5827 and 0x5828 entries registered just above, because the
		// map holds one command per parameter.
		ld( Lambda1, analog( 0x5C40, UINT_16, 1d / 16384, 0 ) );
		ld( Lambda2, analog( 0x5C41, UINT_16, 1d / 16384, 0 ) );

		ld( AccelerationPedalPos, analog( 0x5FC1, SINT_16, 0.1, 0 ) );
		ld( AtmosphericPressure, analog( 0x5825, SINT_16, 1d / 16d, 0 ) );
		ld( RailPressureActual, analog( 0x5809, SINT_16, 0.001, 0 ) );
		ld( RailPressureExpected, analog( 0x5C0A, SINT_16, 0.001, 0 ) );
		ld( TorqueActual, analog( 0x5817, SINT_16, 0.1, 0 ) );
		ld( TorqueExpected, analog( 0x5F55, SINT_16, 0.1, 0 ) );
		// 100d / 3276800 equals 1/32768, about 3.0518e-05.
		ld( LambdaIntegrator1, analog( 0x5C34, UINT_16, 100d / 3276800, 0 ) );
		ld( LambdaIntegrator2, analog( 0x5C35, UINT_16, 100d / 3276800, 0 ) );
		ld( LambdaAdaptionOffsetBank1, analog( 0x5C38, SINT_16, 1 / 64d, 0 ) );
		ld( LambdaAdaptionOffsetBank2, analog( 0x5C39, SINT_16, 1 / 64d, 0 ) );
		ld( LambdaAdaptionMultiplicationBank1, analog( 0x5C36, SINT_16, 100d / 3276800, 0 ) );
		ld( LambdaAdaptionMultiplicationBank2, analog( 0x5C37, SINT_16, 100d / 3276800, 0 ) );
		// 1 / 6d is about 0.1667. The d on the divisor alone is enough to make the division
		// floating point.
		ld( OperatingHoursCounter, analog( 0x5C4C, UINT_16, 1 / 6d, 0 ) );
		ld( ThrottleBodyPosition, analog( 0x5840, SINT_16, 0.1, 0 ) );
		ld( ThrottleBodyPositionExpected, analog( 0x5813, SINT_16, 0.1, 0 ) );
		// Injector adjustments for ten cylinders use consecutive addresses 0x5FC7 to 0x5FD0 and
		// the factor 1000d / 65536, which is 0.0152587890625.
		ld( Cylinder1Adj, analog( 0x5FC7, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder2Adj, analog( 0x5FC8, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder3Adj, analog( 0x5FC9, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder4Adj, analog( 0x5FCA, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder5Adj, analog( 0x5FCB, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder6Adj, analog( 0x5FCC, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder7Adj, analog( 0x5FCD, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder8Adj, analog( 0x5FCE, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder9Adj, analog( 0x5FCF, SINT_16, 1000d / 65536, 0 ) );
		ld( Cylinder10Adj, analog( 0x5FD0, SINT_16, 1000d / 65536, 0 ) );
	}
	
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {		
		// Returns the shared static map, so every subclass uses this same table.
		return CD_CMDS;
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

/*
 * Maps the live-data parameters of this S54 engine ECU to request commands and decoding specs for
 * the MotorEcu base class. A static initializer fills one shared map through ld. Each parameter
 * gets one of a few fixed request templates plus an address, number type, factor and offset.
 * getEcuLiveDataCommands hands that map to the base. The constructor installs a
 * Ds2ErrorMemoryHandler for fault memory. The overrides report no DPF or NOx, give a fixed
 * adaptation-read template and send parallel injector-adjustment reads down the serial path.
 */
package pl.pw.edek.ecu.dme.ms;

import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.S54PetrolEngine;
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

public class MSS54DS0 extends MotorEcu implements S54PetrolEngine {
	
	/**
	 * These request templates are shared by many parameters, and parameters on the same template
	 * differ only in the address and decoding carried by their spec.
	 */
	private static final CommandTemplate REQ_12050B03 = new CommandTemplate("12 05 0B 03") ;
    private static final CommandTemplate REQ_12050B13 = new CommandTemplate("12 05 0B 13") ;
    private static final CommandTemplate REQ_12050B02 = new CommandTemplate("12 05 0B 02") ;
    private static final CommandTemplate REQ_12050B06 = new CommandTemplate("12 05 0B 06") ;
    private static final CommandTemplate INJ_REQ = new CommandTemplate("12 05 0B 15");
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate( "00" );
	
	public MSS54DS0( CarAdapter carAdapter ) {
        super( carAdapter, new Ds2ErrorMemoryHandler( 10 ) );
    }

    /**
     * The map must be declared before the static block, because static initializers run in text
     * order and ld would otherwise write to a null map and throw NullPointerException. It is
     * static, so every instance shares it.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
    
	
    /**
     * Builds the command bytes by formatting the template with the spec's address and stores the
     * command under the parameter. HashMap.put replaces any earlier entry for the same key, so the
     * last registration of a parameter is the one kept.
     */
    private static final void ld( LiveDataRequest dataArg, CommandTemplate template, LiveDataSpecification spec ) {
        CD_CMDS.put( dataArg, new LiveDataCommand( dataArg, template.format( spec.getAddr() ), spec ) );
    }
    /**
     * Passes a leading 0 to the five-argument AnalogValueSpec constructor. From LambdaVoltage1
     * onward the entries call the four-argument constructor directly instead of this helper.
     */
    private static LiveDataSpecification analog(NumberType dataType, int addr, double factor, double offset) {
        return new AnalogValueSpec( 0, dataType, addr, factor, offset );
    }
    static {
        // Rpm and AirMassKgh both use REQ_12050B03 but read UINT_16 values at addresses 3 and 7,
        // with factors 1.0 and 0.25. The temperature entries below read UINT_8 values with offset
        // -48.0.
        ld( Rpm, REQ_12050B03, analog(NumberType.UINT_16, 3, 1.0d, 0.0d) );
        ld( VehicleSpeed, REQ_12050B13, analog(NumberType.UINT_16, 3, 1.0d, 0.0d) );
        ld( AirMassKgh, REQ_12050B03, analog(NumberType.UINT_16, 7, 0.25, 0) );
        ld( AirIntakeTemperature, REQ_12050B03, analog(NumberType.UINT_8, 11, 1.0, -48.0d) );
        ld( CoolantTemperature, REQ_12050B03, analog(NumberType.UINT_8, 14, 1.0, -48.0d) );
        ld( OilTemperature, REQ_12050B03, analog(NumberType.UINT_8, 15, 1.0, -48.0d) );
        ld( BatteryVoltage, REQ_12050B03, analog(NumberType.UINT_8, 43, 0.10156, 0) );
        ld( AtmosphericPressure, REQ_12050B03, analog(NumberType.UINT_8, 22, 3.0d, 500.0d) );
        ld( AccelerationPedalPos, REQ_12050B03, analog(NumberType.SINT_16, 26, 0.1, 0) );
        // egt
        ld( ExhaustGasTempCat1, REQ_12050B03, analog(NumberType.UINT_8, 17, 1.0, 0) );
        
                            ld( InjectionQuantityMs, REQ_12050B13, analog(NumberType.UINT_16, 9, 0.001, 0.0d) );
                            ld( IgnitionAngleCyl1, REQ_12050B13, analog(NumberType.SINT_16, 25, 0.1, 0.0d) );
                            ld( AirAmbientTemperature, REQ_12050B03, analog(NumberType.UINT_8, 18, 1.0, -48.0d ));
                            //lambda int addys
                            ld( LambdaIntegrator1, REQ_12050B13, analog(NumberType.UINT_16, 43, 3.0517e-05 , 0) );
                            ld( LambdaIntegrator2, REQ_12050B13, analog(NumberType.UINT_16, 45, 3.0517e-05 , 0) );
                            //lambda voltage addys
                            ld( LambdaVoltage1, REQ_12050B02, new AnalogValueSpec( NumberType.UINT_16, 49, 2*2.176d/4000, 0)  );
                            ld( LambdaVoltage2, REQ_12050B02, new AnalogValueSpec( NumberType.UINT_16, 51, 2*2.176d/4000, 0)  );
                            ld( LambdaVoltageAfterCat1, REQ_12050B02, new AnalogValueSpec( NumberType.UINT_16, 53, 2*2.176d/4000, 0)  );
                            ld( LambdaVoltageAfterCat2, REQ_12050B02, new AnalogValueSpec( NumberType.UINT_16, 55, 2*2.176d/4000, 0)  );
                            // additive addys
                            ld( MixtureAdditiveAdaptionMsBank1, REQ_12050B06, new AnalogValueSpec( NumberType.SINT_16, 11, 0.002, 0)  );
                            ld( MixtureAdditiveAdaptionMsBank2, REQ_12050B06, new AnalogValueSpec( NumberType.SINT_16, 13, 0.002, 0)  );
                            // mult addys
                            ld( MixtureMultiplicativeAdaptionBank1, REQ_12050B06, new AnalogValueSpec( NumberType.UINT_16, 7, 3.0517e-05, 0)  );
                            ld( MixtureMultiplicativeAdaptionBank2, REQ_12050B06, new AnalogValueSpec( NumberType.UINT_16, 9, 3.0517e-05, 0)  );
                            // throttle blade angle
                            ld( ThrottleBodyPosition, REQ_12050B03, analog(NumberType.SINT_16, 30, 0.1, 0) );
                            // expected throttle blade angle 
                            ld( ThrottleBodyPositionExpected, REQ_12050B03, analog( NumberType.SINT_16, 34, 0.1, 0 ) );
                            // INJ Q ADJ ADDYS
                            ld( Cylinder1Adj, INJ_REQ, new AnalogValueSpec( NumberType.UINT_16, 33, 0.0015259254737998596, 0.0 ) );
                            ld( Cylinder2Adj, INJ_REQ, new AnalogValueSpec( NumberType.UINT_16, 35, 0.0015259254737998596, 0.0 ) );
                            ld( Cylinder3Adj, INJ_REQ, new AnalogValueSpec( NumberType.UINT_16, 37, 0.0015259254737998596, 0.0 ) );
                            ld( Cylinder4Adj, INJ_REQ, new AnalogValueSpec( NumberType.UINT_16, 39, 0.0015259254737998596, 0.0 ) );
                            ld( Cylinder5Adj, INJ_REQ, new AnalogValueSpec( NumberType.UINT_16, 41, 0.0015259254737998596, 0.0 ) );
                            ld( Cylinder6Adj, INJ_REQ, new AnalogValueSpec( NumberType.UINT_16, 43, 0.0015259254737998596, 0.0 ) );   
}
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the static map itself, so the base class sees every entry registered in the
        // static block.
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
    
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }
    @Override
    protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> params) throws IOException, EcuException {
        // This ECU has no parallel path of its own: the parameter list goes to the serial variant,
        // and its result or any IOException or EcuException comes back unchanged.
        return injectorsAdjustmentsInSeries(params);
    }
	
}

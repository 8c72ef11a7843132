/*
 * Extends D72N47A0 with N57 specifics: an injector-coding service function linked to six
 * per-cylinder adaptation requests, and six per-cylinder adjustment live values. The live-data map
 * is static and belongs to the class. Each constructor call seeds it from the parent's commands
 * and then adds the six entries. getEcuLiveDataCommands returns this map instead of the parent's.
 * Fault codes are looked up under the class's simple name.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D72N47A0_N57 extends D72N47A0 implements N57DieselEngine {

	private static final Map<EcuDataParameter,LiveDataCommand> liveDataCommands = new HashMap<>();
	
	/**
	 * The job is built from IMA_PROG_TMPL with address 0. IMA1 to IMA6 are attached as related
	 * requests so all six cylinder values belong to it. A minimum response length of 4 is
	 * declared.
	 */
	final JobRequest SF_IMA_CODES = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_IMA_CODING, IMA_PROG_TMPL, 0)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IMA1)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IMA2)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IMA3)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IMA4)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IMA5)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IMA6)
			.minResponseLength(4)
			.build();
	
	public D72N47A0_N57(CarAdapter adapter) {
		super(adapter);
		registerServiceFunction(SF_IMA_CODES);
		// The parent's commands go in first, so the puts below add to them or replace entries with
		// the same key. Because the map is static, each new instance repeats this and writes the
		// same values again.
		liveDataCommands.putAll(super.getEcuLiveDataCommands());
		
		// Cylinder*AdjAmtMgStk in mg/stk
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(21872, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(21873, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(21874, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(21875, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(21876, NumberType.UINT_16, 0.003052, -100.0));
		registerLiveData(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(21877, NumberType.UINT_16, 0.003052, -100.0));
		
	}

	// live data is read via block, so no single read command is needed
	private static final void registerLiveData(MotorEcu.LiveDataRequest r, LiveDataSpecification spec) {
		// put replaces any entry already held for the same request.
		liveDataCommands.put(r, new LiveDataCommand(r, new byte[0], spec));
	}
	
	/**
	 * The third AnalogValueSpec argument is fixed at 6, so callers supply only the address, type,
	 * coefficient and bias.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double coef, double bias) {
		return new AnalogValueSpec(addr, type, 6, coef, bias);
	}
	
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return liveDataCommands;
	}
	
	@Override
	protected String getFaultCodesFileName() {
		// getClass gives the runtime class, so this resolves to "D72N47A0_N57" here and to a
		// subclass's own name if the class is extended.
		return this.getClass().getSimpleName();
	}

}

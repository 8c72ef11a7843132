/*
 * Defines a motor unit whose live readings live in a static table that is filled once at class
 * initialization and shared by all instances. Each entry uses a read request formatted from the
 * spec's address, and its spec carries a number type, a position counted from LD_OFFSET, a factor
 * and a constant. The constructor only passes the adapter and an error-memory handler to MotorEcu.
 * MS411DS1 inherits all of it unchanged.
 */
package pl.pw.edek.ecu.dme.ms;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M52PetrolEngine;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MS410DS0 extends MotorEcu implements M52PetrolEngine {

	private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("12 05 0B 03");
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	private static int LD_OFFSET = 3;

	static {
		// Positions resolve to 3 for Rpm and 5 for speed, 9 and 10 for the two temperatures, and
		// 11 for ignition angle. The signed injection value sits at 12, and the two lambda
		// integrators at 20 and 22.
		registerLiveData(LiveDataRequest.Rpm, analog(NumberType.UINT_16, LD_OFFSET, 1.0, 0));
		registerLiveData(LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, LD_OFFSET + 2, 1.0, 0));
		registerLiveData(LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, LD_OFFSET + 6, -0.458, 103.4));
		registerLiveData(LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, LD_OFFSET + 7, -0.45, 108));
		registerLiveData(LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, LD_OFFSET + 8, 0.3729, -23.6));
		registerLiveData(LiveDataRequest.InjectionQuantityMs, analog(NumberType.SINT_16, LD_OFFSET + 9, 0.00534, 0));
		registerLiveData(LiveDataRequest.LambdaIntegrator1, analog(NumberType.UINT_8, LD_OFFSET + 17, 1, -128));
		registerLiveData(LiveDataRequest.LambdaIntegrator2, analog(NumberType.UINT_8, LD_OFFSET + 19, 1, -128));
	}

	public MS410DS0(CarAdapter adapter) {
		super(adapter, new Ds2ErrorMemoryHandler(10));
	}

	private static final void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
		CD_CMDS.put(request,
				new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
	}

	private static LiveDataSpecification analog(NumberType type, int offset, double factor, double constant) {
		return new AnalogValueSpec(0, type, offset, factor, constant);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	/**
	 * Fixed at false for this unit, with no dependence on the adapter or any read data.
	 */
	@Override
	public boolean hasDpf() {
		return false;
	}

	@Override
	public boolean hasNox() {
		return false;
	}
}

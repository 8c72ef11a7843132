/*
 * Describes a motor unit whose live readings come from a static table that is filled once at class
 * initialization and shared by all instances. Each entry pairs a request, formatted from the
 * spec's address, with a spec giving the number type, position in the response, factor and
 * constant. getEcuLiveDataCommands returns that table. The constructor only passes the adapter and
 * an error-memory handler to MotorEcu.
 */
package pl.pw.edek.ecu.dme.ms;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M43PetrolEngine;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class BMS46DS1 extends MotorEcu implements M43PetrolEngine {

	private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("12 05 0B 03");
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	/**
	 * This is the base position added to every offset below. For example, VehicleSpeed reads at 3
	 * + 8 = 11 and LambdaVoltageAfterCat1 at 3 + 68 = 71.
	 */
	private static int LD_OFFSET = 3;

	public BMS46DS1(CarAdapter adapter) {
		super(adapter, new Ds2ErrorMemoryHandler(20));

	}

	static {
		// Static initializers run in source order, so this block relies on the template, map and
		// offset fields above already being set.
		registerLiveData(LiveDataRequest.Rpm, analog(NumberType.UINT_16, LD_OFFSET, 0.15625, 0));
		registerLiveData(LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, LD_OFFSET + 8, 1, 0));
		registerLiveData(LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_16, LD_OFFSET + 4, 0.00293, -48));
		registerLiveData(LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_16, LD_OFFSET + 2, 0.00293, -48));
		registerLiveData(LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, LD_OFFSET + 7, 0.0948, 0));
		registerLiveData(LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, LD_OFFSET + 13, 0.75, -22.5));
		registerLiveData(LiveDataRequest.InjectionQuantityMs, analog(NumberType.UINT_16, LD_OFFSET + 16, 0.004, 0));
		registerLiveData(LiveDataRequest.AirMassKgh, analog(NumberType.UINT_16, LD_OFFSET + 18, 0.2, 0));
		registerLiveData(LiveDataRequest.LambdaVoltage1, analog(NumberType.UINT_16, LD_OFFSET + 35, 0.00001910, 0));
		registerLiveData(LiveDataRequest.LambdaVoltageAfterCat1, analog(NumberType.UINT_16, LD_OFFSET + 68, 0.00007637, 0));
	}

	private static final void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
		CD_CMDS.put(request,
				new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
	}

	/**
	 * Every spec built here passes 0 as the first constructor argument, so the entries differ only
	 * by type, offset, factor and constant.
	 */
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

	@Override
	public boolean hasDpf() {
		return false;
	}

	@Override
	public boolean hasNox() {
		return false;
	}

}

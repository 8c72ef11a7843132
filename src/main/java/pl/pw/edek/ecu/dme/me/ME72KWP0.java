/*
 * Builds, once per class load, a map from each supported live-data parameter to the request and
 * decoding spec used to read it from this engine control unit. The static block feeds each entry
 * through ld, which pairs a request template with a spec, and analog, which turns the 1-based
 * offsets in the table into the 0-based index the spec stores. Three read requests cover all
 * entries, and several values are cut from the same response. Every instance, subclasses included,
 * gets that one shared map.
 */
package pl.pw.edek.ecu.dme.me;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M62PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.em.ME72ErrorMemoryHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class ME72KWP0 extends MotorEcu implements M62PetrolEngine {

	private static final CommandTemplate LD_TMPL_00 = new CommandTemplate("83 12 F1 22 40 00");
	private static final CommandTemplate LD_TMPL_03 = new CommandTemplate("83 12 F1 22 40 03");
	private static final CommandTemplate LD_TMPL_04 = new CommandTemplate("83 12 F1 22 40 04");

	/**
	 * Lambda voltages and all eight per-cylinder adjustments are read from the response to this
	 * one request.
	 */
	private static final CommandTemplate INJ_REQ = LD_TMPL_03;

	/**
	 * Declared before the static block, so the map exists when the block fills it, because static
	 * initializers run in source order.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	public ME72KWP0(CarAdapter adapter) {
		super(adapter, new ME72ErrorMemoryHandler());
	}

	/**
	 * Puts the command built from the template filled with the spec's address; a repeated
	 * parameter replaces the earlier entry.
	 */
	private static final void ld(LiveDataRequest p, CommandTemplate tmpl, LiveDataSpecification s) {
		LD_CMDS.put(p, new LiveDataCommand(p, tmpl.format(s.getAddr()), s));
	}

	// offsets below are 1-based
	private static AnalogValueSpec analog(NumberType type, int ofst, double fct, double b) {
		// Every spec built here uses group 0. Example: Rpm is listed at 14, so its UINT_16 is read
		// from index 13.
		return new AnalogValueSpec(0, type, ofst - 1, fct, b);
	}

	static {
		ld(LiveDataRequest.BatteryVoltage, LD_TMPL_00, analog(NumberType.UINT_8, 29, 0.095, 0.0));
		ld(LiveDataRequest.Rpm, LD_TMPL_00, analog(NumberType.UINT_16, 14, 0.25, 0.0));
		ld(LiveDataRequest.CoolantTemperature, LD_TMPL_00, analog(NumberType.UINT_8, 22, 0.75, -48.0));
		ld(LiveDataRequest.VehicleSpeed, LD_TMPL_00, analog(NumberType.UINT_8, 13, 1.25, 0.0));
		ld(LiveDataRequest.AirIntakeTemperature, LD_TMPL_00, analog(NumberType.UINT_8, 21, 0.75, -48.0));
		ld(LiveDataRequest.IgnitionAngleCyl1, LD_TMPL_00, analog(NumberType.SINT_8, 23, 0.75, 0.0));
		ld(LiveDataRequest.AirMassKgh, LD_TMPL_00, analog(NumberType.UINT_16, 25, 0.1, 0.0));
		ld(LiveDataRequest.AccelerationPedalVoltage, LD_TMPL_00, analog(NumberType.UINT_16, 30, 0.0048828, 0.0));
		ld(LiveDataRequest.InjectionQuantityMs, LD_TMPL_00, analog(NumberType.UINT_16, 7, 0.016, 0.0));
		ld(LiveDataRequest.LambdaIntegrator1, LD_TMPL_00, analog(NumberType.UINT_16, 9, 30.5 / 1e6, 0.0));
		ld(LiveDataRequest.LambdaIntegrator2, LD_TMPL_00, analog(NumberType.UINT_16, 11, 30.5 / 1e6, 0.0));
		ld(LiveDataRequest.LambdaVoltage1, INJ_REQ, analog(NumberType.UINT_16, 24, 0.0048818, -1.0));
		ld(LiveDataRequest.LambdaVoltage2, INJ_REQ, analog(NumberType.UINT_16, 26, 0.0048818, -1.0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionBank1, LD_TMPL_04, analog(NumberType.SINT_16, 7, 0.046875, 0.0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionBank2, LD_TMPL_04, analog(NumberType.SINT_16, 9, 0.046875, 0.0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, LD_TMPL_04, analog(NumberType.SINT_16, 11, 30.5 / 1e6, 0.0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, LD_TMPL_04, analog(NumberType.SINT_16, 13, 30.5 / 1e6, 0.0));
		ld(LiveDataRequest.ThrottleBodyPosition, LD_TMPL_00, analog(NumberType.UINT_8, 24, 0.39216, 0.0));
		// Cylinder slots are not in cylinder order: in rising offset order 7, 9, ... 21 the
		// two-byte slots hold cylinders 1, 5, 8, 4, 6, 3, 7, 2.
		ld(LiveDataRequest.Cylinder1Adj, INJ_REQ, analog(NumberType.SINT_16, 7, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder2Adj, INJ_REQ, analog(NumberType.SINT_16, 21, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder3Adj, INJ_REQ, analog(NumberType.SINT_16, 17, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder4Adj, INJ_REQ, analog(NumberType.SINT_16, 13, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder5Adj, INJ_REQ, analog(NumberType.SINT_16, 9, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder6Adj, INJ_REQ, analog(NumberType.SINT_16, 15, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder7Adj, INJ_REQ, analog(NumberType.SINT_16, 19, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder8Adj, INJ_REQ, analog(NumberType.SINT_16, 11, 0.0027756, 0.0));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the shared static map itself, so a change made through it is seen by every
		// instance.
		return LD_CMDS;
	}

	@Override
	public boolean hasDpf() {
		return false;
	}

}

/*
 * Mirrors VGSG70 on the D_VGSG83 base. Two single-command service functions, calibration and
 * adaptation reset, are registered in the constructor, and live data comes from a static map
 * returned by getEcuLiveDataCommands. Its templates and commands carry 34 as the second byte where
 * VGSG70's carry 19.
 */
package pl.pw.edek.ecu.lmv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_VGSG83;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class VGSG83 extends D_VGSG83 {
	
	private static final int DATA_OFFSET = 6;
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 34 F1 22 {A1} {A0}");
	private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("84 34 F1 31 01 {A1} {A0}");

	/**
	 * One command ending in 31; the calibration command ends in 32 instead.
	 */
	final JobRequest SF_VTG_ADAPTATIONS_RESET = new JobRequest.Builder(
			Ecu.JobRequestType.SF_LMV_ADAPTATIONS_RESET)
			.addCmd(HexString.toBytes("82 34 F1 31 31"))
			.build();
	
	/**
	 * The 500 ms delay is the only setting beyond the single command.
	 */
	final JobRequest SF_VTG_CALIBRATION = new JobRequest.Builder(
			Ecu.JobRequestType.SF_LMV_CALIBRATION)
			.addCmd(HexString.toBytes("82 34 F1 31 32"))			
			.delayMs(500)
			.build();
	
	public VGSG83(CarAdapter myCarAdapter) {
		super(myCarAdapter);
		registerServiceFunction(SF_VTG_CALIBRATION);
		registerServiceFunction(SF_VTG_ADAPTATIONS_RESET);
	}
	
	/**
	 * Formats a read from the spec's address and raw byte count; a repeated parameter overwrites
	 * its entry.
	 */
	private final static void ld(EcuDataParameter param, LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, 
				LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
				spec)
				);			
	}
	
	/**
	 * Applies the fixed DATA_OFFSET to every spec it builds.
	 */
	private static AnalogValueSpec analog(int addr,
			NumberType raw, double a, double b) {
		return new AnalogValueSpec(addr, raw, DATA_OFFSET, a, b);
	}

	/**
	 * Returns the class-wide static map, shared by all instances.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}
}

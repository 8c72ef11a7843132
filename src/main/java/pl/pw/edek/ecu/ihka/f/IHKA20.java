/*
 * Maps three climate readings to live-data read commands and registers a service function
 * requesting them. A static block fills one map that every instance shares, and
 * getEcuLiveDataCommands returns that map to G_KLIMA.
 */
package pl.pw.edek.ecu.ihka.f;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_KLIMA;
import pl.pw.edek.ecu.ihka.IhkaLiveDataParam;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class IHKA20 extends G_KLIMA {
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 78 F1 22 {A1} {A0}");
	/**
	 * Filled once when the class loads, with one command per parameter; a repeated parameter
	 * replaces its earlier entry.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	/**
	 * Covers only the three parameters that have entries in LD_CMDS.
	 */
	private final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
			.addRelatedDataRequests(IhkaLiveDataParam.EvaporatorTemperature)
			.addRelatedDataRequests(IhkaLiveDataParam.RefrigerantPressure)
			.addRelatedDataRequests(IhkaLiveDataParam.RefrigerantCompressorPwm)
			.build();

	public IHKA20(CarAdapter carAdapter) {
		super(carAdapter);
		// SF_LIVE_DATA is built by the field initializers, which run once super(carAdapter) has
		// returned.
		registerServiceFunction(SF_LIVE_DATA);
	}

	static {
		// These specs use 8-bit raw types, signed here and unsigned below, with multiplier 1.0 and
		// offset 0.0.
		addLiveDataCommand(IhkaLiveDataParam.EvaporatorTemperature, analog(0xd95c, 6, NumberType.SINT_8, 1.0, 0.0));
		addLiveDataCommand(IhkaLiveDataParam.RefrigerantPressure, analog(0xd968, 6, NumberType.UINT_8, 1.0, 0.0));
		addLiveDataCommand(IhkaLiveDataParam.RefrigerantCompressorPwm, analog(0xd91d, 6, NumberType.UINT_8, 1.0, 0.0));
	}

	private static void addLiveDataCommand(EcuDataParameter parameter, LiveDataSpecification locationInRawData) {
		// The byte count written into the command is taken from the raw type, not from the
		// noOfBytes argument.
		LD_CMDS.put(parameter, new LiveDataCommand(parameter,
				LD_READ_TMPL.format(locationInRawData.getAddr(), locationInRawData.getRawDataType().getNoOfBytes()),
				locationInRawData));
	}

	private static AnalogValueSpec analog(int addr, int noOfBytes, NumberType rawDataType, double calcMultiplier,
			double calcOffset) {
		return new AnalogValueSpec(addr, rawDataType, noOfBytes, calcMultiplier, calcOffset);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the shared map itself rather than a copy.
		return LD_CMDS;
	}
}

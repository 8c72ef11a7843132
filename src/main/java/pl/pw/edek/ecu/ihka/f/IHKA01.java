/*
 * Maps five climate readings to live-data read commands and registers one live-data service
 * function that asks for all five. A static block fills a map with one command per parameter.
 * Every instance shares that map, and getEcuLiveDataCommands hands it to G_KLIMA.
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

public class IHKA01 extends G_KLIMA {
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 78 F1 22 {A1} {A0}");
	/**
	 * Keyed by parameter, so adding a parameter a second time replaces its earlier command.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	/**
	 * Each parameter listed here has a matching entry in LD_CMDS, built in the static block below.
	 */
	private final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
			.addRelatedDataRequests(IhkaLiveDataParam.EvaporatorTemperature)
			.addRelatedDataRequests(IhkaLiveDataParam.HeatExchangerTemperatureRight)
			.addRelatedDataRequests(IhkaLiveDataParam.HeatExchangerTemperatureLeft)
			.addRelatedDataRequests(IhkaLiveDataParam.RefrigerantPressure)
			.addRelatedDataRequests(IhkaLiveDataParam.RefrigerantCompressorPwm)
			.build();

	public IHKA01(CarAdapter carAdapter) {
		super(carAdapter);
		// Field initializers run after super(carAdapter) returns, so SF_LIVE_DATA is already built
		// here.
		registerServiceFunction(SF_LIVE_DATA);
	}

	static {
		// LD_READ_TMPL and LD_CMDS are declared above this block, so both are set before it runs.
		addLiveDataCommand(IhkaLiveDataParam.HeatExchangerTemperatureRight, analog(0xd85e, 6, NumberType.UINT_16, 1.0, 0.0));
		addLiveDataCommand(IhkaLiveDataParam.HeatExchangerTemperatureLeft, analog(0xd95d, 6, NumberType.UINT_16, 1.0, 0.0));
		addLiveDataCommand(IhkaLiveDataParam.EvaporatorTemperature, analog(0xd95c, 6, NumberType.UINT_16, 0.2, -10.0));
		addLiveDataCommand(IhkaLiveDataParam.RefrigerantPressure, analog(0xd968, 6, NumberType.UINT_16, 1.0, 0.0));
		addLiveDataCommand(IhkaLiveDataParam.RefrigerantCompressorPwm, analog(0xd91d, 6, NumberType.UINT_16, 1.0, 0.0));
	}

	private static void addLiveDataCommand(EcuDataParameter parameter, LiveDataSpecification locationInRawData) {
		// The command's byte count comes from the raw type, not from the noOfBytes given to
		// analog.
		LD_CMDS.put(parameter, new LiveDataCommand(parameter,
				LD_READ_TMPL.format(locationInRawData.getAddr(), locationInRawData.getRawDataType().getNoOfBytes()),
				locationInRawData));
	}

	private static AnalogValueSpec analog(int addr, int noOfBytes, NumberType rawDataType, double calcMultiplier,
			double calcOffset) {
		// The argument order differs from analog's: the raw type comes before the byte count.
		return new AnalogValueSpec(addr, rawDataType, noOfBytes, calcMultiplier, calcOffset);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the shared static map itself, so any change to it reaches every instance.
		return LD_CMDS;
	}
}

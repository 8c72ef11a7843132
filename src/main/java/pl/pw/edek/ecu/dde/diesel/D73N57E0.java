/*
 * Extends D73N57A0 with an oil pressure live value, two MAF adaptation readouts and a MAF
 * adaptation reset service function. Its per-instance live-data map is seeded from
 * D73N57A0.CD_CMDS and returned by getEcuLiveDataCommands in place of the parent's. execute
 * intercepts only the reset type and hands every other type to the parent. The reset first reads
 * the adaptation record, then patches one byte of its fixed command from that reply before sending
 * it.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D73N57E0 extends D73N57A0 {

	/**
	 * This is a fixed 13-byte command. The reset copies it before patching, so it keeps its bytes
	 * across calls. It is linked to the idle and load adaptations registered in the constructor.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 
			6, 
			HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00"))
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
			.build();
	private final Map<EcuDataParameter, LiveDataCommand> liveDataCommands = new HashMap<>();
	
	public D73N57E0(CarAdapter adapter) {
		super(adapter);
		liveDataCommands.putAll(D73N57A0.CD_CMDS);
		registerLiveData(MotorEcu.LiveDataRequest.OilPressureActual, analog(19294, NumberType.UINT_16, 1, 0.0));
		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		// Both adaptations use the same read command and differ only in the spec's second
		// argument, 8 versus 10. Their coefficient 0.0001220703125 equals 1/8192.
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, "83 12 F1 22 5F C5", 
				new AnalogValueSpec(NumberType.SINT_16, 8, 0.0001220703125, 0.0));
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, "83 12 F1 22 5F C5",
				new AnalogValueSpec(NumberType.SINT_16, 10, 0.0001220703125, 0.0));
	}
	
	@Override
	protected String getFaultCodesFileName() {
		// Reuses the parent ECU's fault-code file name.
		return "D73N57A0";
	}

	@Override
	public JobResult execute(Ecu.JobRequestType type, double... params) throws IOException, EcuException {
		// Only the reset type is handled here, and params is ignored for it. Every other type goes
		// to super.execute.
		if (Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET == type) {
			return sfMafAdjustmentsReset(getServiceFunction(type));
		}
		
		return super.execute(type, params);
	}
	
	private JobResult sfMafAdjustmentsReset(JobRequest jr) throws IOException, EcuException {
		
		// read current adaptation values, then copy one byte of the response into the reset command
		byte[] bResp = adapter.sendReceive(HexString.toBytes("83 12 F1 22 5F C5"), 12);		
		// Works on a copy, so writing index 8 leaves the array returned by getCmd unchanged.
		byte[] request = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
		// For example, if the reply's byte 7 is 0x03, the request's ninth byte becomes 0x03 and
		// the other twelve stay as in the template.
		request[8] = bResp[7];
		
		byte[] b = adapter.sendReceive(request, 6);
		
		// The result carries both the patched request that was sent and the raw reply b.
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", request, b);
	}

	private static AnalogValueSpec analog(int addr, NumberType type, double factor, double bias) {
		return new AnalogValueSpec(addr, type, 6, factor, bias);
	}

	private void registerLiveData(MotorEcu.LiveDataRequest request, LiveDataSpecification spec) {
		// The read command is formatted from LIVE_READ_TMPL using the spec's address and the byte
		// width of its raw type.
		liveDataCommands.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
	}	

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return liveDataCommands;
	}
}

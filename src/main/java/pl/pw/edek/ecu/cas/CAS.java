/*
 * Extends D_CAS with handling for several car-access identifiers and three service functions. The
 * constructor registers the read-VIN, DME sync and reset requests. execute sends read-VIN and
 * reset to their own methods and passes every other request type, sync included, to the parent.
 * Reading the VIN turns the raw reply into text. Reset first reads a two-byte coding change index,
 * checks it, writes it back, and only then sends the reset request.
 */
package pl.pw.edek.ecu.cas;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_CAS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class CAS extends D_CAS {

	/**
	 * The RR1 entry points to CAS_RR rather than to this class.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
		EcuId.of("----", "0310", CAS.class, "E65 Car Access System"),
			EcuId.of("----", "0690", CAS.class, "E60 Car Access System"),
			EcuId.of("----", "06A0", CAS.class, "E87 Car Access System"),
			EcuId.of("----", "09C0", CAS.class, "E65 Car Access System"),
			EcuId.of("----", "0BE0", CAS_RR.class, "RR1 Car Access System"),
			};

	private byte[] C_AEI_LESEN = HexString.toBytes("83 40 F1 22 3F FF");
	private CommandTemplate C_AEI_SCHREIBEN = new CommandTemplate("85 40 F1 2E 3F FF {A0} {B0}");

	/**
	 * Registered in the constructor; execute fetches them back by request type through
	 * getServiceFunction.
	 */
	private final JobRequest SF_READ_VIN = new JobRequest(Ecu.JobRequestType.SF_READ_VIN, 12, HexString.toBytes("82 40 F1 1A 90"));
	private final JobRequest SF_CAS_DME_SYNC = new JobRequest.Builder(Ecu.JobRequestType.SF_DME_CAS_SYNC, HexString.toBytes("82 40 F1 31 20")).build();

	private final JobRequest SF_CONTROL_UNIT_RESET = new JobRequest(Ecu.JobRequestType.SF_CONTROL_UNIT_RESET, 4, HexString.toBytes("82 40 F1 11 01"));

	public CAS(final CarAdapter adapter) {
		super(adapter);
		registerServiceFunction(SF_READ_VIN);
		registerServiceFunction(SF_CAS_DME_SYNC);
		registerServiceFunction(SF_CONTROL_UNIT_RESET);
	}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

	@Override
	public JobResult execute(final Ecu.JobRequestType jobRequestType, final double... parameters) throws IOException, EcuException {
		switch (jobRequestType) {
			case SF_READ_VIN:
				return sfReadVin(getServiceFunction(jobRequestType));
			case SF_CONTROL_UNIT_RESET:
				return sfControlUnitReset(getServiceFunction(jobRequestType));
			default:
				return super.execute(jobRequestType, parameters);
		}
	}

	/**
	 * Runs the raw request through the parent, then turns reply bytes 5 through 11, seven in all,
	 * into characters. It returns them as the result text and keeps the original status, request
	 * and response.
	 */
	protected JobResult sfReadVin(final JobRequest request) throws IOException, EcuException {
		JobResult rs = super.execute(request);
		byte[] result = rs.getResponse();

		StringBuilder bf = new StringBuilder("");
		
		// A reply shorter than 12 bytes makes result[11] throw ArrayIndexOutOfBoundsException.
		for (int i = 5 ; i < 12 ; i++)
		{
			bf.append(HexString.toAsci(result[i]));		
		}
		return new JobResult(rs.getJobStatus(), rs.getResponseStatus(), bf.toString(), rs.getRequest(), rs.getResponse());
	}
	protected JobResult sfControlUnitReset(final JobRequest request) throws IOException, EcuException {

		// Reads the current coding change index; bytes 6 and 7 of the reply hold its two
		// characters.
		byte[] response = adapter.sendReceive(C_AEI_LESEN, 8);
		
		byte a0 = response[6];
		byte b0 = response[7];
		char a1 = HexString.toAsci(a0);
		char b1 = HexString.toAsci(b0);

		// coding change index must be one or two lowercase letters (first may be a space)
		if (!(((a1 >= 'a') && (a1 <= 'z') || a0 == 0x20)  && (b1 >= 'a') && (b1 <= 'z'))) {
			// For example, bytes 'A' and 'b' fail the check and give the message Unknown coding
			// change index: 'Ab', and neither the write nor the reset is sent.
			String cIndex = "" + a1 + "" + b1;
			String errorMessage = "Unknown coding change index: '" + cIndex + "'";
			return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, errorMessage, new byte[] {}, new byte[] {});
		} else {
		

		// Writes the same two bytes back into the template's {A0} and {B0} slots; the reply is not
		// checked before the reset goes out.
		byte[] commandBytes = C_AEI_SCHREIBEN.format(a0,b0);
		adapter.sendReceive(commandBytes, 4);

		// Sends the reset from the field, not from the request argument.
		return super.execute(SF_CONTROL_UNIT_RESET);
	}
	}

}

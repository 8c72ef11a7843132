/*
 * Describes the central gateway unit, which adds a VIN-reading service function. The constructor
 * registers the fixed VIN request. execute sends SF_READ_VIN to sfReadVin and passes every other
 * job type to BasicEcu. sfReadVin runs the request, takes the VIN bytes out of the raw response
 * and returns a result with the VIN as ASCII text.
 */
package pl.pw.edek.ecu.fseries;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.zgw.f.ZGW_01;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_ZGW extends BasicEcu {

    private static final EcuId[] IDENTIFIERS_UDS = new EcuId[]{
        EcuId.of("0F1310", ZGW_01.class, "F01 Zentrales Gateway"),
        EcuId.of("0F1318", ZGW_01.class, "RR1 Zentrales Gateway RR Serie II")};
    private final JobRequest SF_READ_VIN = new JobRequest(Ecu.JobRequestType.SF_READ_VIN, 12,
        new byte[][]{HexString.toBytes("83 10 F1 22 F1 90")});

    public G_ZGW(CarAdapter com) {
        super(com, EcuType.G_ZGW, new FSeriesErrorMemoryHandler());
        registerServiceFunction(SF_READ_VIN);
    }

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }

    @Override
    public JobResult execute(Ecu.JobRequestType jobRequestType, double... params) throws IOException, EcuException {
        // SF_READ_VIN uses the request from getServiceFunction, which the constructor registered,
        // and ignores params.
        switch (jobRequestType) {
            case SF_READ_VIN:
                return sfReadVin(getServiceFunction(jobRequestType));
            default:
                return super.execute(jobRequestType, params);
        }
    }

    protected JobResult sfReadVin(JobRequest readVinReq) throws IOException, EcuException {
        JobResult origin = super.execute(readVinReq);
        byte[] data = origin.getResponse();
        // Stays empty when the response is shorter than 23 bytes, for example a 10-byte reply, and
        // the result still carries origin's status.
        String vin = "";
        // the 17-byte VIN follows a 6-byte header
        if (data.length >= 6 + 17) {
            byte[] vinBytes = new byte[17];
            System.arraycopy(data, 6, vinBytes, 0, vinBytes.length);
            vin = HexString.toAscii(vinBytes);
        }
        // Keeps origin's job status, response status, request and raw response; only the VIN
        // string is new.
        return new JobResult(
            origin.getJobStatus(),
            origin.getResponseStatus(),
            vin,
            origin.getRequest(),
            origin.getResponse());
    }
}

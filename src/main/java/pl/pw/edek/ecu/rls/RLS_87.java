/*
 * Drives an RLS unit whose initialization takes two requests. execute runs each job through
 * D_RLS_LIN, unwraps the reply with MSG_CONVERTER and checks its first byte. For SF_RLS_INIT, a
 * hardware byte in the first reply picks one of two init commands. That command is sent as a
 * second job, and its result is the one returned.
 */
package pl.pw.edek.ecu.rls;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_RLS_LIN;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.TelegramBuilder;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.ecu.TelegramFormatterLin;
import pl.pw.edek.interf.ecu.TelegramWrapperLin;

public class RLS_87 extends D_RLS_LIN {
    private static final TelegramBuilder MSG_CONVERTER = new TelegramBuilder(
            new TelegramFormatterCan(0x56, 0xF1),
            new TelegramWrapperLin(0x56, 0xF1),
            new TelegramFormatterLin(0x80, 0xF1));

    final byte[] INIT_HW_30_50 = HexString.toBytes("3D 00 00 21 00 01 FF");
    final byte[] INIT_HW_20_40 = HexString.toBytes("3D 00 08 20 00 01 FF");
    final JobRequest SF_RLS_INIT = new JobRequest.Builder(Ecu.JobRequestType.SF_RLS_INIT, MSG_CONVERTER.format(HexString.toBytes("1A 80")))
            .minResponseLength(15).build();

    public RLS_87(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_RLS_INIT);
    }

    @Override
    public JobResult execute(final Ecu.JobRequestType jobRequestType, double... requestParams) throws IOException, EcuException {
        JobResult result = super.execute(jobRequestType, requestParams);
        byte[] response = MSG_CONVERTER.parse(result.getResponse());
        if (jobRequestType == Ecu.JobRequestType.SF_RLS_INIT) {
            // An empty reply, or a first byte other than 0x5A, ends the job with EcuException
            // before the second request is sent.
            if (response.length < 1 || response[0] != (byte) 0x5A) {
                throw new EcuException("Incorrect LIN response");
            }
            byte hwVersion = response[8];

            byte[] initCommand;
            // Only 0x20 and 0x40 select INIT_HW_20_40; any other byte, such as 0x30 or 0x50, falls
            // to INIT_HW_30_50.
            if (hwVersion == (byte) 0x20 || hwVersion == (byte) 0x40) {
                initCommand = INIT_HW_20_40;
            } else {
                initCommand = INIT_HW_30_50;
            }
            JobRequest jobRequest = new JobRequest.Builder(Ecu.JobRequestType.SF_RLS_INIT, MSG_CONVERTER.format(initCommand)).build();

            // This second reply is returned without the 0x5A or 0x7D check.
            return super.execute(jobRequest, requestParams);
        } else {
            if (response.length < 1 || response[0] != (byte) 0x7D) {
                throw new EcuException("Incorrect LIN response");
            }
            return result;
        }
    }
}

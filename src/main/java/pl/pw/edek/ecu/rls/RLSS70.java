/*
 * D_RLS variant that adds one init service function, which sends a single fixed request framed for
 * CAN through MSG_CONVERTER.
 */
package pl.pw.edek.ecu.rls;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_RLS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.TelegramBuilder;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;

public class RLSS70 extends D_RLS {
    private static final TelegramBuilder MSG_CONVERTER = new TelegramBuilder(new TelegramFormatterCan(0x45, 0xF1));

    /**
     * The request is framed once, when the instance is built, and the job has minResponseLength
     * set to 4.
     */
    final JobRequest SF_RLS_INIT = new JobRequest.Builder(Ecu.JobRequestType.SF_RLS_INIT, MSG_CONVERTER.format(HexString.toBytes("3D 00 80 00 00 01 FF")))
            .minResponseLength(4).build();

    public RLSS70(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_RLS_INIT);
    }
}

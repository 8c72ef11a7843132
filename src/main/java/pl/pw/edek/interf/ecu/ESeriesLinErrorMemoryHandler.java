/*
 * Reads and clears the fault memory of an ECU reached over LIN. Requests go through a
 * TelegramBuilder that chains CAN formatting at the LIN address with LIN wrapping and LIN
 * formatting at the ECU address. Each operation formats a fixed command and exchanges it through
 * the adapter. EcuException subtypes are turned into result objects rather than thrown. Read
 * replies are unpacked into FaultCode entries, with descriptions looked up per egs.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

public class ESeriesLinErrorMemoryHandler extends ErrorMemoryHandler {

    @Override
    public FaultMemory readErrorMemory(CarAdapter adapter, byte ecuAddr, byte linAddr, byte nid, String egs) throws IOException {
        TelegramBuilder telegramBuilder = new TelegramBuilder(
                new TelegramFormatterCan(linAddr, nid),
                new TelegramWrapperLin(linAddr, nid),
                new TelegramFormatterLin(ecuAddr, nid));

        byte[] result = null;
        byte[] request = telegramBuilder.format(readEmCmd());

        // The subclass catches must come before the EcuException catch. An incorrect response
        // keeps its status and raw bytes, no response gives NO_RESPONSE, and any other
        // EcuException gives ERROR with no status.
        try {
            result = adapter.sendReceive(request, 5);
        } catch (EcuIncorrectResponseException ex) {
            return new FaultMemory(JobStatus.ERROR, ex.getResponseStatus(), ex.getLocalizedMessage(), request, ex.getResponse());
        } catch (EcuNoResponseException ex) {
            return new FaultMemory(JobStatus.NO_RESPONSE, null, ex.getLocalizedMessage(), request, null);
        } catch (EcuException ex) {
            return new FaultMemory(JobStatus.ERROR, null, ex.getLocalizedMessage(), request, null);
        }

        FaultMemory res = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, result);
        byte[] parsed = telegramBuilder.parse(result);

        // second byte holds the number of 3-byte fault entries that follow
        int count = HexString.uint(parsed[1]);
        // Entry i occupies parsed bytes 2+3i to 4+3i, so with a count of 2 the entries are bytes
        // 2-4 and 5-7. A payload shorter than that makes arraycopy throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < count; i++) {
            byte[] faultCode = new byte[3];
            System.arraycopy(parsed, 2 + i * 3, faultCode, 0, 3);

            String code = formatFaultCode(faultCode);
            formatFaultHexCode(faultCode);
            FaultCodeDescription description = getFaultCodeDescription(egs, code);
            FaultCode fc = new FaultCode(code, description.getDescription(), description.isCodeDescriptionAvailable());
            res.add(fc);
        }
        return res;
    }

    @Override
    public JobResult clearErrorMemory(CarAdapter adapter, byte ecuAddr, byte linAddr, byte nid) throws IOException {
        byte[] response = null;

        TelegramBuilder telegramBuilder = new TelegramBuilder(
                new TelegramFormatterCan(linAddr, nid),
                new TelegramWrapperLin(linAddr, nid),
                new TelegramFormatterLin(ecuAddr, nid));

        byte[] request = telegramBuilder.format(clearEmCmd());

        try {
            response = adapter.sendReceive(request, 4);
        } catch (EcuIncorrectResponseException ex) {
            return new FaultMemory(JobStatus.ERROR, ex.getResponseStatus(), ex.getLocalizedMessage(), request, ex.getResponse());
        } catch (EcuNoResponseException ex) {
            return new FaultMemory(JobStatus.NO_RESPONSE, null, ex.getLocalizedMessage(), request, null);
        } catch (EcuException ex) {
            return new FaultMemory(JobStatus.ERROR, null, ex.getLocalizedMessage(), request, null);
        }
        // Success keeps the raw response. The error paths above return FaultMemory, which is a
        // JobResult, with no fault entries.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
    }

    @Override
    protected byte[] readEmCmd() {
        return HexString.toBytes("18 02 FF FF");
    }

    @Override
    protected byte[] clearEmCmd() {
        return HexString.toBytes("14 FF FF");
    }

    @Override
    protected String formatFaultCode(byte[] faultCode) {
        // The code is the hex text of entry bytes 0 and 1 joined together; byte 2 is not part of
        // it.
        return String.format("%s%s", HexString.asString(faultCode[0]), HexString.asString(faultCode[1]));
    }
}

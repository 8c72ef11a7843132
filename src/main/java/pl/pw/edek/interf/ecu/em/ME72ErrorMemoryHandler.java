/*
 * Reads the ME72 fault memory one entry at a time. A first request with index 0 yields the fault
 * count, then each index from 1 to that count is requested separately. The first data byte of each
 * reply becomes a fault code, formatted in decimal and hex and given a description looked up by
 * ECU name. Exceptions from the adapter become FaultMemory results with an error status instead of
 * being thrown.
 */
package pl.pw.edek.interf.ecu.em;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.ESeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;
import pl.pw.edek.interf.ecu.EcuNoResponseException;
import pl.pw.edek.interf.ecu.ErrorMemoryHandler;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class ME72ErrorMemoryHandler extends ESeriesErrorMemoryHandler {

    final int fcDataLen = 41;

    private CommandTemplate emDetailsTmpl = new CommandTemplate("82 12 F1 A0 {A0}");


    @Override
    protected byte[] readEmCmd() {
        return emDetailsTmpl.format(0);
    }

    @Override
    protected byte[] clearEmCmd() {
        return HexString.toBytes("83 12 F1 14 00 00");
    }


    @Override
    public FaultMemory readErrorMemory(CarAdapter adapter, byte ecuAddr, byte flags, byte testerAddr, String ecuName) throws IOException {
        byte[] request =  readEmCmd();
        // Rewrites the header with the real addresses; the length byte is the request length minus
        // three with the top bit set, so a five-byte request gets 0x82.
        request[0] = (byte) (request.length - 3 | 0x80);
        request[1] = ecuAddr;
        request[2] = testerAddr;
        byte[] response = null;
        try {
            response = adapter.sendReceive(request, 5);

            byte headerLen = response[0];
            // Replies starting with 0x80 or 0xB8 carry one extra header byte, so the data starts
            // at 7 instead of 6.
            int ofs = (headerLen == (byte)0x80 || headerLen == (byte) 0xB8) ? 7 : 6;
            // fault count sits two bytes before the data offset
            final int faultCount = HexString.uint(response[ofs - 2]);

            FaultMemory m = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);

            // loop over fault codes
            for (int i = 1; i <= faultCount; i++) {
                // Detail requests get their addresses rewritten but keep the template's own first
                // byte.
                request =  emDetailsTmpl.format(i);
                request[1] = ecuAddr;
                request[2] = testerAddr;
                response = adapter.sendReceive(request, 5);

                headerLen = response[0];
                ofs = (headerLen == (byte)0x80 || headerLen == (byte) 0xB8) ? 7 : 6;

                byte[] code = new byte[1];
                System.arraycopy(response, ofs, code, 0, 1);

                String decCode = formatFaultCode(code);
                String hexCode = formatFaultHexCode(code);

                ErrorMemoryHandler.FaultCodeDescription fcd = getFaultCodeDescription(ecuName, hexCode);

                // The decimal form is prefixed in parentheses, e.g. "(200) " before the looked-up
                // text.
                String description = "(" + decCode + ") " + fcd.getDescription();

                m.add(new FaultCode(hexCode, description, fcd.isCodeDescriptionAvailable()));
            }

            return m;
        } catch (EcuIncorrectResponseException e) {
            // request holds whichever request failed last, so the error result carries the failing
            // request.
            return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), request, e.getResponse());
        } catch (EcuNoResponseException e) {
            // response is null here if the first exchange failed.
            return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), request, response);
        } catch (EcuException e) {
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), request, response);
        }
    }

    @Override
    protected String formatFaultCode(byte[] data) {
        // Uses only the first byte, read as unsigned: 0xC8 gives "200".
        return String.format("%d", HexString.uint(data[0]));
    }

    @Override
    protected String formatFaultHexCode(byte[] data) {
        return String.format("%s", HexString.asString(data[0]));
    }
}

/*
 * Reads and clears ECU fault memory by sending fixed request telegrams through a CarAdapter and
 * turning the replies, or the adapter's exceptions, into JobResult or FaultMemory objects. The
 * read and clear paths copy a template from readEmCmd or clearEmCmd and patch its three header
 * bytes before sending. The read reply is cut into 4-byte records, each formatted, filtered
 * against the whitelist and given a description for the ECU name. The functional clear sends one
 * fixed telegram and then keeps reading replies until they stop.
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

public class FSeriesErrorMemoryHandler extends ErrorMemoryHandler
{

    @Override
    public FaultMemory readErrorMemory(CarAdapter adapter, byte ecuAddr, byte LEN, byte TESTER_ADDR,
            String ecuName) throws IOException
    {
        byte[] command = readEmCmd();
        // The length byte is the body length (total length minus the three header bytes) with 0x80
        // set, so the six-byte read template keeps 0x83; the target and tester addresses then
        // overwrite the template's own bytes.
        command[0] = (byte) ((command.length - 3) | 0x80);
        command[1] = ecuAddr;
        command[2] = TESTER_ADDR;

        byte[] response;
        try
        {
            response = adapter.sendReceive(command, 0x05);

        } catch (EcuIncorrectResponseException e)
        {
            // Adapter exceptions become a FaultMemory with a status instead of propagating; only
            // the incorrect-response case carries a response status and the raw reply, while
            // IOException still escapes.
            return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), command,
                    e.getResponse());
        } catch (EcuNoResponseException e)
        {
            return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), command, null);
        } catch (EcuException e)
        {
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), command, null);
        }

        FaultMemory fm = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, response);

        if (response[0] == (byte) 0x80 || response[0] == (byte) 0xb8)
        {
            // with these first bytes the fault code records start one byte later
            for (int i = 7; i <= response.length - 4; i += 4)
            {
                byte[] currFaultCode = new byte[4];
                System.arraycopy(response, i, currFaultCode, 0, 4);
                // Only the first three bytes of each record form the code string.
                String faultCode = formatFaultCode(currFaultCode);
                // Whitelisted codes are left out of the result; every other code gets a
                // description looked up by ECU name, plus a flag saying whether one was found.
                if (!isOnWhitelist(faultCode))
                {
                    FaultCodeDescription description = getFaultCodeDescription(ecuName, faultCode);
                    fm.add(new FaultCode(faultCode, description.getDescription(), description
                            .isCodeDescriptionAvailable()));
                }
            }

        } else
        {
            // Records are four bytes, and the bound i <= length - 4 skips a partial trailing
            // record; a 14-byte reply yields records at 6 and 10, a 13-byte reply only the one at
            // 6.
            for (int i = 6; i <= response.length - 4; i += 4)
            {
                byte[] currFaultCode = new byte[4];
                System.arraycopy(response, i, currFaultCode, 0, 4);
                String faultCode = formatFaultCode(currFaultCode);
                if (!isOnWhitelist(faultCode))
                {
                    FaultCodeDescription description = getFaultCodeDescription(ecuName, faultCode);
                    fm.add(new FaultCode(faultCode, description.getDescription(), description
                            .isCodeDescriptionAvailable()));
                }
            }
        }
        return fm;
    }

    @Override
    public JobResult clearErrorMemory(CarAdapter adapter, byte ecuAddr, byte LEN, byte TESTER_ADDR)
            throws IOException
    {
        byte[] command = clearEmCmd();
        // The clear template has seven bytes, so its length byte becomes 0x84.
        command[0] = (byte) ((command.length - 3) | 0x80);
        command[1] = ecuAddr;
        command[2] = TESTER_ADDR;

        byte[] response;
        try
        {
            response = adapter.sendReceive(command, 0x04);
        } catch (EcuIncorrectResponseException e)
        {
            // Errors are reported as a FaultMemory, which this method returns in place of a plain
            // JobResult.
            return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), command,
                    e.getResponse());
        } catch (EcuNoResponseException e)
        {
            return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), command, null);
        } catch (EcuException e)
        {
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), command, null);
        }
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, response);
    }

    @Override
    public JobResult clearErrorMemoryFunctional(CarAdapter adapter, byte TESTER_ADDR) throws IOException
    {
        // functional clear request; further responses are read until none arrive, at most 30 times
        byte[] request = HexString.toBytes("C4 DF F1 14 FF FF FF");

        // response starts as null, so an error thrown by the first send reports no reply bytes.
        byte[] response = null;
        try
        {
            response = adapter.sendReceive(request, 4);
            System.out.println("Response clearErrorMemoryFunctional[0]" + HexString.asString(response));
            int limit = 0;

            // limit is raised before the test, so the body runs for limit 1 to 29 at most; a null
            // or empty reply ends the loop early.
            while (response != null && response.length > 0 && ++limit < 30)
            {
                response = adapter.receiveAndProcessResponse(request);
                System.out.println("Response clearErrorMemoryFunctional[" + limit + "]" + HexString.asString(response));
            }
        } catch (EcuIncorrectResponseException e)
        {
            return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), request,
                    e.getResponse());
        } catch (EcuNoResponseException e)
        {
            // The reply passed here is the last one read successfully, or null if the first send
            // failed.
            return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), request, response);
        } catch (EcuException e)
        {
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), request, response);
        }
        // Success reports only the final reply, which is the null or empty one that ended the loop
        // unless the limit was reached.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
    }

    @Override
    protected byte[] readEmCmd()
    {
        return HexString.toBytes("83 12 F1 19 02 0C");
    }

    @Override
    protected byte[] clearEmCmd()
    {
        return HexString.toBytes("84 12 F1 14 FF FF FF");
    }

    @Override
    protected String formatFaultCode(byte[] result)
    {
        // Joins the HexString text of bytes 0 to 2; the fourth record byte is not part of the
        // code.
        return String.format("%s%s%s", HexString.asString(result[0]), HexString.asString(result[1]),
                HexString.asString(result[2]));
    }

    @Override
    public boolean isFunctionalJobSupported()
    {
        return true;
    }

}

/*
 * Base for diesel engine ECUs that adds starting and stopping injector adjustment test mode. Each
 * job takes a command from a subclass, fills in its header, sends it through the adapter and maps
 * an incorrect response to an ERROR JobResult; other EcuException and IOException propagate.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

public abstract class MotorEcuDiesel extends MotorEcu
{

    public MotorEcuDiesel(CarAdapter adapter)
    {
        super(adapter);
    }

    /**
     * Lets a subclass supply its own ErrorMemoryHandler; the public constructor passes only the
     * adapter.
     */
    protected MotorEcuDiesel(CarAdapter a, ErrorMemoryHandler emh)
    {
        super(a, emh);
    }

    @Override
    public JobResult startInjectorsAdjustmentsTestMode() throws IOException, EcuException
    {
        byte[] command = getInjAdjPrcStartCommand();

        // The length byte is the total length minus three header bytes with 0x80 set; a five-byte
        // command gets 0x82.
        command[0] = (byte) ((command.length - 3) | 0x80);
        command[1] = getEcuAddr();
        // The tester address is fixed at 0xF1 here rather than taken from a parameter.
        command[2] = (byte) 0xF1;

        byte[] response;
        try
        {
            response = this.adapter.sendReceive(command, 0x04);
        } catch (EcuIncorrectResponseException e)
        {
            return new JobResult(JobStatus.ERROR, e.getResponseStatus(), command, e.getResponse());
        }

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, response);
    }

    @Override
    public JobResult stopInjectorsAdjustmentsTestMode() throws IOException, EcuException
    {
        byte[] command = getInjAdjPrcEndCommand();

        command[0] = (byte) ((command.length - 3) | 0x80);
        command[1] = getEcuAddr();
        command[2] = (byte) 0xF1;

        byte[] response;
        try
        {
            response = this.adapter.sendReceive(command, 0x04);
        } catch (EcuIncorrectResponseException e)
        {
            return new JobResult(JobStatus.ERROR, e.getResponseStatus(), command, e.getResponse());
        }

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, response);
    }

}

/*
 * Builds a block-definition telegram. The payload is a fixed command prefix followed by one
 * parameter entry per LiveDataSpecification, and TelegramFormatterCan.format then wraps it with
 * the address and block id. The constructor takes ready bytes, while of() parses both parts from
 * hex strings.
 */
package pl.pw.edek.interf.livedata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;

public class LiveDataBlockCommandTemplate {

    private byte[] command;
    private CommandTemplate paramTemplate;

    public LiveDataBlockCommandTemplate(byte[] command, CommandTemplate paramTemplate) {
        this.command = command;
        this.paramTemplate = paramTemplate;
    }

    public static LiveDataBlockCommandTemplate of(String command, String paramTemplate) {
        return new LiveDataBlockCommandTemplate(HexString.toBytes(command), new CommandTemplate(paramTemplate));
    }

    public byte[] format(int addr, int blkId, List<LiveDataSpecification> params) {
        return TelegramFormatterCan.format(addr, blkId, formatTelegram(params));
    }

    protected byte[] formatCommand() {
        return command;
    }

    /**
     * An empty parameter list is rejected with IllegalArgumentException before anything is
     * written.
     */
    protected byte[] formatTelegram(List<LiveDataSpecification> params) {
        if (params.isEmpty()) {
            throw new IllegalArgumentException("Specify at least one parameter");
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        write(stream, formatCommand());

        // The offset starts at 1 and advances by each parameter's byte width. For example, a
        // UINT_16 entry followed by a UINT_8 entry receives offsets 1 and 3.
        int offset = 1;
        for (int i = 0; i < params.size(); i++) {
            LiveDataSpecification param = params.get(i);

            int noOfRequestedbytes = param.getRawDataType().getNoOfBytes();

            byte[] paramBytes = paramTemplate.format(param.getAddr(), noOfRequestedbytes, offset);
            offset += noOfRequestedbytes;
            write(stream, paramBytes);
        }

        return stream.toByteArray();
    }

    /**
     * Wraps IOException in RuntimeException so that formatTelegram needs no throws clause.
     */
    private void write(ByteArrayOutputStream stream, byte[] value) {
        try {
            stream.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

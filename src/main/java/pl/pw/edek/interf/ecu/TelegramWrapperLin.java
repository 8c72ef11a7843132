/*
 * Adds the fixed leading byte 0xA6 on format and drops the first byte on parse.
 */
package pl.pw.edek.interf.ecu;

/**
 * Wraps a LIN telegram by prefixing it with one extra byte
 */
public class TelegramWrapperLin extends TelegramFormatter
{
    public TelegramWrapperLin(int receiver, int sender)
    {
        super(receiver, sender);
    }

    @Override
    public byte[] format(byte[] body)
    {
        byte[] wrapped = new byte[body.length + 1];
        wrapped[0] = (byte) 0xA6;
        System.arraycopy(body, 0, wrapped, 1, body.length);
        return wrapped;
    }

    @Override
    public byte[] parse(byte[] telegram)
    {
        // A wrapped LIN telegram with an empty body is three bytes (prefix, address, length), so a
        // telegram that short yields an empty result.
        if (telegram.length <= 3)
            return new byte[0];
        byte[] unwrapped = new byte[telegram.length - 1];
        System.arraycopy(telegram, 1, unwrapped, 0, unwrapped.length);
        return unwrapped;
    }
}

/*
 * Frames a body as the receiver address, one length byte and the body, and parse reverses this.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.HexString;

public class TelegramFormatterLin extends TelegramFormatter
{

    public TelegramFormatterLin(int receiver, int sender)
    {
        super(receiver, sender);
    }

    @Override
    public byte[] format(byte[] body)
    {
        byte[] message = new byte[2 + body.length];
        message[0] = (byte) receiver;
        // The length is stored through a byte cast, and parse reads it back with HexString.uint.
        message[1] = (byte) body.length;
        System.arraycopy(body, 0, message, 2, body.length);
        return message;
    }

    @Override
    public byte[] parse(byte[] telegram)
    {
        // A telegram made of only the address and length bytes yields an empty body.
        if (telegram.length <= 2) // ADDR + LEN
            return new byte[0];
        int bodyLength = HexString.uint(telegram[1]);
        byte[] body = new byte[bodyLength];
        System.arraycopy(telegram, 2, body, 0, bodyLength);
        return body;
    }
}

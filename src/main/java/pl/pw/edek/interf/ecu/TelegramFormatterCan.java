/*
 * Frames a body with a format byte, target and sender, and parse strips that header again.
 */
package pl.pw.edek.interf.ecu;

public class TelegramFormatterCan extends TelegramFormatter
{

    public TelegramFormatterCan(int receiver, int sender)
    {
        super(receiver, sender);
    }

    @Override
    public byte[] format(byte[] body)
    {
        return format(receiver, sender, body);
    }

    @Override
    public byte[] parse(byte[] telegram)
    {
        if (telegram == null || telegram.length == 0)
            return telegram;

        // A telegram too short for its header yields an empty body.
        if (telegram.length < 4)
            return new byte[0];

        int dest = telegram[1];
        int src = telegram[2];
        int headerLength = 3;
        // The low six bits of the first byte give the body length; zero means the length is in
        // byte 3 and the header is four bytes long.
        int bodyLength = telegram[0] & 0x3f;
        if (bodyLength == 0)
        {
            bodyLength = telegram[3] & 0xff;
            headerLength = 4;
        }

        // A telegram shorter than its header plus the declared length yields an empty body.
        if (telegram.length < headerLength + bodyLength)
            return new byte[0];

        byte[] body = new byte[bodyLength];
        System.arraycopy(telegram, headerLength, body, 0, bodyLength);
        return body;
    }

    public static byte[] format(int target, int sender, byte[] body)
    {
        byte[] message;
        // Lengths above 63 do not fit in six bits, so a 100-byte body is sent as 80, target,
        // sender, 0x64 and then the body, 104 bytes in total.
        if (body.length > 63)
        {
            message = new byte[body.length + 4];
            message[0] = (byte) 0x80;
            message[1] = (byte) target;
            message[2] = (byte) sender;
            message[3] = (byte) body.length;
            System.arraycopy(body, 0, message, 4, body.length);
            return message;
        }

        message = new byte[body.length + 3];
        // A 3-byte body gets the first byte 0x83.
        message[0] = (byte) (0x80 | body.length);
        message[1] = (byte) target;
        message[2] = (byte) sender;
        System.arraycopy(body, 0, message, 3, body.length);
        return message;
    }
}

package pl.pw.edek.interf.ecu;

/**
 * This class makes it possible to construct telegram which is valid for given ECU
 */
public abstract class TelegramFormatter
{
    /**
     * Both stay 0 when the no-argument constructor is used.
     */
    protected int receiver;
    protected int sender;

    /**
     * Arguments come receiver first, then sender.
     */
    public TelegramFormatter(int receiver, int sender)
    {
        this.sender = sender;
        this.receiver = receiver;
    }

    protected TelegramFormatter()
    {
    }

    public abstract byte[] format(byte[] body);

    public abstract byte[] parse(byte[] telegram);
}

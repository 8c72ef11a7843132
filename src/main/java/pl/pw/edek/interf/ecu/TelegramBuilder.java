package pl.pw.edek.interf.ecu;

/**
 * Builds telegrams by combining several telegram formatters. Formatting applies them
 * from last to first, parsing from first to last.
 */
public class TelegramBuilder extends TelegramFormatter
{
    /**
     * Order matters: format runs from last to first, so the first formatter builds the outermost
     * layer and parse strips it first. With an empty array, data passes through unchanged.
     */
    TelegramFormatter[] formatters;

    public TelegramBuilder(TelegramFormatter... formatters)
    {
        this.formatters = formatters;
    }

    @Override
    public byte[] format(byte[] data)
    {
        for (int i = formatters.length - 1; i >= 0; i--)
        {
            data = formatters[i].format(data);
        }
        return data;
    }

    @Override
    public byte[] parse(byte[] data)
    {
        for (int i = 0; i < formatters.length; i++)
        {
            data = formatters[i].parse(data);
        }
        return data;
    }
}

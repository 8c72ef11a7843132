/*
 * Describes a number read from live-data bytes and scaled linearly as value = raw × multiplier +
 * offset. parse reads the raw integer with the inherited getRawValue, at the given or the
 * configured data offset, and returns the raw value, the scaled value and the formatted text.
 * format turns a value back into raw bytes by the inverse scale. Constructors differ only in
 * address (0 if omitted), data offset and formatter, which defaults to AnalogDataFormatter.
 */
package pl.pw.edek.interf.livedata;

public class AnalogValueSpec extends LiveDataSpecification {

    protected final double multiplier;
    protected final double offset;

    /**
     * Not final, so the constructors that take a formatter can replace the default after
     * construction.
     */
    protected LiveDataFormatter formatter;

    /**
     * Here value is the multiplier.
     */
    public static AnalogValueSpec analog(int address, NumberType type, double value, double offset) {
        return new AnalogValueSpec(address, type, DATA_OFFSET_DEFAULT, value, offset);
    }

    public static AnalogValueSpec analog(int address, NumberType type, int dataOffset, double value, double offset) {
        return new AnalogValueSpec(address, type, dataOffset, value, offset);
    }

    public AnalogValueSpec(int address, NumberType type, double multiplier, double offset) {
        super(address, type, DATA_OFFSET_DEFAULT);
        this.multiplier = multiplier;
        this.offset = offset;
        formatter = new AnalogDataFormatter();
    }

    public AnalogValueSpec(int address, NumberType type, int dataOffset, double multiplier, double offset) {
        super(address, type, dataOffset);
        this.multiplier = multiplier;
        this.offset = offset;
        formatter = new AnalogDataFormatter();
    }

    public AnalogValueSpec(NumberType type, double multiplier, double offset) {
        this(0, type, multiplier, offset);
    }

    public AnalogValueSpec(NumberType type, int dataOffset, double multiplier, double offset) {
        this(0, type, dataOffset, multiplier, offset);
    }

    public AnalogValueSpec(NumberType type, int dataOffset, double multiplier, double offset, LiveDataFormatter formatter) {
        this(0, type, dataOffset, multiplier, offset, formatter);
    }

    public AnalogValueSpec(int address, NumberType type, int dataOffset, double multiplier, double offset, LiveDataFormatter formatter) {
        this(address, type, dataOffset, multiplier, offset);
        this.formatter = formatter;
    }

    @Override
    public LiveDataValueExtractor.LiveDataValue parse(byte[] data, int offset) {
        final int raw = getRawValue(data, offset);
        // this.offset is needed because the parameter named offset shadows the field; raw 200 with
        // multiplier 0.5 and offset -40 gives 60.0.
        double v = raw * multiplier + this.offset;
        return new LiveDataValueExtractor.LiveDataValue(raw, v, this.formatter.format(raw, v));
    }

    @Override
    public LiveDataValueExtractor.LiveDataValue parse(byte[] data) {
        return parse(data, this.getDataOffset());
    }

    @Override
    public byte[] format(double value) {
        // The int cast truncates toward zero: 60.3 with the scale above gives 200.6 and so raw
        // 200; a zero multiplier divides by zero.
        return toRawValue((int) ((value - this.offset) / this.multiplier));
    }
}

/*
 * Turns a raw integer reading into an on/off value. A HighValueMatcher decides whether the raw
 * number counts as high, and parse returns 1 or 0 with the active or inactive string key as its
 * text. Static factories build the matchers: an exact value, one byte of the value, any of several
 * values, an inclusive range, or any bit of several masks. Writing values back is not supported.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.StringConstants;

public class BooleanValueSpec extends LiveDataSpecification{

    public interface HighValueMatcher {
        boolean isHigh(int value);
    }

    static class ExactMatcher implements HighValueMatcher {
        private int highValue;

        ExactMatcher(int highValue) {
            this.highValue = highValue;
        }

        @Override
        public boolean isHigh(int value) {
            return value == highValue;
        }
    }

    /**
     * highValue is compared with the masked byte still in its position, so it must be shifted too:
     * with byteNo 1, raw 0x3412 masks to 0x3400 and matches 0x3400, not 0x34.
     */
    static class ByteMatcher implements HighValueMatcher {
        private int highValue;
        private int byteNo;

        ByteMatcher(int highValue, int byteNo) {
            this.highValue = highValue;
            this.byteNo = byteNo;
        }

        @Override
        public boolean isHigh(int value) {
            return highValue == (value & (0xff << (byteNo * 8)));
        }
    }

    static class MultipleValueMatcher implements HighValueMatcher {
        private int[] highValues;

        /**
         * An empty list never matches.
         */
        MultipleValueMatcher(int... highValues) {
            this.highValues = highValues;
        }

        @Override
        public boolean isHigh(int value) {
            for (int highValue : highValues) {
                if (highValue == value) return true;
            }
            return false;
        }
    }

    static class RangeMatcher implements HighValueMatcher {
        private int min;
        private int max;

        /**
         * Both ends are inclusive; when min is greater than max nothing matches.
         */
        RangeMatcher(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean isHigh(int value) {
            return value >= min && value <= max;
        }
    }

    static class MaskMatcher implements HighValueMatcher {
        private int[] masks;

        MaskMatcher(int... masks) {
            this.masks = masks;
        }

        @Override
        public boolean isHigh(int value) {
            for (int mask : masks) {
                // Any shared bit counts, so masks 0x01 and 0x04 with raw 0x06 are high through
                // 0x04. A hit only on the sign bit gives a negative result and does not count.
                if ((mask & value) > 0) return true;
            }
            return false;
        }
    }

    private HighValueMatcher matcher;

    public BooleanValueSpec(int address, NumberType type, int dataOffset, HighValueMatcher matcher) {
        super(address, type, dataOffset);
        this.matcher = matcher;
    }

    public BooleanValueSpec(NumberType type, int dataOffset, HighValueMatcher matcher) {
        this(0, type, dataOffset, matcher);
    }

    @Override
    public LiveDataValueExtractor.LiveDataValue parse(byte[] data) {
        return parse(data, this.getDataOffset());
    }

    @Override
    public LiveDataValueExtractor.LiveDataValue parse(byte[] data, int offset) {
        final int raw = getRawValue(data, offset);
        // The matcher is called without a null check, so it must be set at construction.
        boolean hi = matcher.isHigh(raw);
        return new LiveDataValueExtractor.LiveDataValue(raw, hi ? 1d : 0, hi ? StringConstants.FUNCTION_ACTIVE.key() : StringConstants.FUNCTION_INACTIVE.key());
    }

    @Override
    public byte[] format(double value) {
        // There is no inverse from an on/off value to raw bytes, so this always throws.
        throw new UnsupportedOperationException();
    }

    public static HighValueMatcher exactMatch(int value) {
        return new ExactMatcher(value);
    }

    public static HighValueMatcher byteMatch(int value, int byteNo) {
        return new ByteMatcher(value, byteNo);
    }

    public static HighValueMatcher multipleMatch(int... values) {
        return new MultipleValueMatcher(values);
    }

    public static HighValueMatcher rangeMatch(int min, int max) {
        return new RangeMatcher(min, max);
    }

    public static HighValueMatcher maskMatch(int... masks) {
        return new MaskMatcher(masks);
    }
}

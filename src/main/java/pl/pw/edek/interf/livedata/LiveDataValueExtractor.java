package pl.pw.edek.interf.livedata;

public interface LiveDataValueExtractor {
    /**
     * There are no setters, so the fields stay as constructed.
     */
    class LiveDataValue {
        /**
         * Shared placeholder with raw -1, value -1.0 and empty text.
         */
        public static LiveDataValue EMPTY = new LiveDataValue(-1, -1., "");
        private int raw;
        private double value;
        private String str;

        public LiveDataValue(int raw, double value, String str) {
            this.raw = raw;
            this.value = value;
            this.str = str;
        }

        public int getRaw() {
            return raw;
        }

        public double getValue() {
            return value;
        }

        public String getStr() {
            return str;
        }
    }

    /**
     * Przekazuje bajty jako odpowiedź i tu następuje ich parsowanie
     *
     * @param bytes bajty odpowiedzi
     * @return obiekt LiveDataValue
     */
    LiveDataValue parse(byte[] bytes);

    /**
     * Parsuje bajty odpowiedzi, zaczynając od podanej pozycji.
     */
    LiveDataValue parse(byte[] bytes, int offset);

    /**
     * Konwersja wartości na bajty.
     */
    byte[] format(double value);
}

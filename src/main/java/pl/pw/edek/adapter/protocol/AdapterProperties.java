/*
 * Immutable adapter settings built through the nested Builder. The Builder holds mutable fields
 * with defaults: wakeup off, adapter timeout from Const, receiver timeout 1500 and no DCAN mode.
 * build() copies them into the final fields. Lombok @Data adds getters, equals, hashCode and
 * toString, and the object is what DiagnosticProtocol.init receives.
 */
package pl.pw.edek.adapter.protocol;

import lombok.Data;
import pl.pw.edek.Const;

@Data
public class AdapterProperties {
    private final boolean kwpCustomWakeup;
    private final ElmDcanMode elmDcanMode;
    private final int adapterTimeout;
    private final int receiverTimeout;

    public enum ElmDcanMode {
        AUTODETECT,
        MODE1,
        MODE2,
        MODE3,
        MODE4;

        /**
         * Matches exact, case-sensitive constant names. Unlike valueOf it returns null instead of
         * throwing for unknown or null input, so "MODE2" gives MODE2 while "mode2" or null gives
         * null.
         */
        public static ElmDcanMode ofNullable(String name) {
            for(ElmDcanMode m: values()) {
                if(m.name().equals(name)) {
                    return m;
                }
            }
            return null;
        }
    }

    public static class Builder {
        private boolean kwpCustomWakeup;
        private int timeout = Const.ADAPTER_TIMEOUT_MEDIUM;
        private int receiverTimeout = 1500;
        /**
         * This field stays null unless set, so the built properties carry a null mode when the
         * caller never chose one.
         */
        private ElmDcanMode elmDcanMode;

        public AdapterProperties.Builder kwpCustomWakeup(boolean v) {
            this.kwpCustomWakeup = v;
            return this;
        }

        public AdapterProperties.Builder adapterTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public AdapterProperties.Builder receiverTimeout(int timeout) {
            this.receiverTimeout = timeout;
            return this;
        }

        public AdapterProperties.Builder elmDcanMode(ElmDcanMode elmDcanMode) {
            this.elmDcanMode = elmDcanMode;
            return this;
        }

        public AdapterProperties build() {
            return new AdapterProperties(this);
        }

    }

    /**
     * The fields are primitives and an enum reference, so changing the builder after build() does
     * not alter an already built instance.
     */
    public AdapterProperties(AdapterProperties.Builder builder) {
        this.kwpCustomWakeup = builder.kwpCustomWakeup;
        this.adapterTimeout = builder.timeout;
        this.receiverTimeout = builder.receiverTimeout;
        this.elmDcanMode = builder.elmDcanMode;
    }
}

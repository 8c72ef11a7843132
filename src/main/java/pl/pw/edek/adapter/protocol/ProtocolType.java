/*
 * Lists the selectable protocols, each with a display text and a model-year range from its first
 * to its last year.
 */
package pl.pw.edek.adapter.protocol;

public enum ProtocolType {

    AUTODETECT("auto-detect", 1990, 2999),
    DCAN("D-Can (2007+*)", 2003, 2999),
    KWP2000S("KWP-2000* (2000-2007*)", 1990, 2007),
    DS2_KWP("DS2* (e39/e46 M57 DDE4)", 1990, 2004),
    DS2("DS2 (e39/e46 M47 DDE3, M54 MS43)", 1990, 2006);

    private String description;
    private int fromModelYear;
    private int toModelYear;

    ProtocolType(String desc, int fromYear, int toYear) {
        this.description = desc;
        this.fromModelYear = fromYear;
        this.toModelYear = toYear;
    }

    public String getDescription() {
        return description;
    }

    public int getFromModelYear() {
        return fromModelYear;
    }

    public int getToModelYear() {
        return toModelYear;
    }

    /**
     * Matches the exact constant name and returns null for no match or null input, where valueOf
     * would throw instead.
     */
    public static ProtocolType ofNullable(String name) {
        for (ProtocolType p : values()) {
            if (p.name().equals(name)) {
                return p;
            }
        }
        return null;
    }
}

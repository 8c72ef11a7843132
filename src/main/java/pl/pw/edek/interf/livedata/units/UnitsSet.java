/*
 * Names the regional units sets. ofNullable matches an exact constant name and returns null for
 * anything else, including null.
 */
package pl.pw.edek.interf.livedata.units;

/**
 * Enum for supported units sets
 */
public enum UnitsSet {
    EUR, UK, US;

    public static UnitsSet ofNullable(String value) {
        for (UnitsSet unit : values()) {
            if (unit.name().equals(value))
                return unit;
        }
        return null;
    }
}

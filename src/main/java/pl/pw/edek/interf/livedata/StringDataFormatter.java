/*
 * Converts between raw reply bytes and their text form, in both directions.
 */
package pl.pw.edek.interf.livedata;

public interface StringDataFormatter {
    String format(byte[] bytes);

    byte[] parse(String str);
}

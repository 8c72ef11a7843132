/*
 * Turns a raw integer reading and its scaled value into display text.
 */
package pl.pw.edek.interf.livedata;

public interface LiveDataFormatter {
    String format(int raw, double value);
}

/*
 * Message-less AdapterException subtype, catchable directly or through its parent class.
 */
package pl.pw.edek.adapter.exceptoins;

public class NoDataException extends AdapterException {
}

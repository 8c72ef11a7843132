/*
 * AdapterException subtype without message or cause, catchable on its own.
 */
package pl.pw.edek.adapter.exceptoins;

public class BusInitException extends AdapterException {
}

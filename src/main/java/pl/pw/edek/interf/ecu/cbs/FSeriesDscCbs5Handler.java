/*
 * Inherits the two brake-reset constants and their list from ESeriesDscCbs4Handler unchanged.
 */
package pl.pw.edek.interf.ecu.cbs;

public interface FSeriesDscCbs5Handler extends ESeriesDscCbs4Handler {

}

/*
 * Reuses the ESeries oil-reset job unchanged, including the unit byte.
 */
package pl.pw.edek.interf.ecu.cbs;

public interface FSeriesCbsHandler extends ESeriesCbsHandler {

}

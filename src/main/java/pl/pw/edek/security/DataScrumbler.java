/*
 * Contract for turning text into a protected string, used before logging.
 */
package pl.pw.edek.security;

public interface DataScrumbler {
	
	String encrypt(String text);

}

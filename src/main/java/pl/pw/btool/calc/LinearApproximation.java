/*
 * Scales x0 by the ratio y1/y0: x0=2, y0=4, y1=6 gives 3.
 */
package pl.pw.btool.calc;

public class LinearApproximation {

	public static double clacX1(double x0, double y0, double y1) {
		if (y0 <= 0 || y1 <= 0 || x0 <= 0) {
			throw new IllegalArgumentException("Values must be positive");
		}
		return (x0 * y1) / y0;
	}
}

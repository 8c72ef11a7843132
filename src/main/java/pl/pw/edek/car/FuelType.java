/*
 * Fuel kinds; getDescription returns the constant name, such as Diesel.
 */
package pl.pw.edek.car;

public enum FuelType {
	
	Petrol,
	Diesel
	;
	
	public String getDescription() {
		return this.name();
	}
	
}

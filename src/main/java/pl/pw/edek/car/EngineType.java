/*
 * Engine catalogue: each constant holds a display text, usually the code plus displacement, and a
 * fuel kind, and getDescription joins the two for display.
 */
package pl.pw.edek.car;

public enum EngineType {
	
	W16("W16 1.6",FuelType.Diesel),
	W17("W17 1.4",FuelType.Diesel),
	M51("M51 2.5",FuelType.Diesel),
	M47("M47 2.0",FuelType.Diesel),
	M57("M57 3.0",FuelType.Diesel),
	/**
	 * Pairs such as M67_M and M67_S differ only in the Master or Slave word of their text.
	 */
	M67_M("M67 3.9/4.4 Master",FuelType.Diesel),
	M67_S("M67 3.9/4.4 Slave",FuelType.Diesel),
	N47("N47 2.0",FuelType.Diesel),
	N57("N57 3.0",FuelType.Diesel),

	M43("M43 1.9",FuelType.Petrol),
	M44("M44 1.9",FuelType.Petrol),
	M52("M52 3.0",FuelType.Petrol),
	M54("M54/56 3.0",FuelType.Petrol),
	S54("S54 3.2",FuelType.Petrol),
	M60("M60 3.0/4.0",FuelType.Petrol),
	M62("M62 3.4/4.4/4.6",FuelType.Petrol),
	S62("S62 4.9",FuelType.Petrol),
	M73("M73 5.4",FuelType.Petrol),

	N43("N43 2.0",FuelType.Petrol),
	N53("N53/54 3.0",FuelType.Petrol),
	N51("N51/52KP 3.0",FuelType.Petrol),
	N52("N52 3.0",FuelType.Petrol),

	N62("N62",FuelType.Petrol),
	N63("N63",FuelType.Petrol),
	N63_M("N63 Master",FuelType.Petrol),
	N63_S("N63 Slave",FuelType.Petrol),
	N73_M("N73 Master",FuelType.Petrol),
	N73_S("N73 Slave",FuelType.Petrol),
	S63_M("S63 Master",FuelType.Petrol),
	S63_S("S63 Slave",FuelType.Petrol),

	N46("N46 2.0",FuelType.Petrol),
	B47("B47 2.0",FuelType.Diesel),
	B57("B57 3.0",FuelType.Diesel),

	
	N12("N12",FuelType.Petrol),
	N14("N14",FuelType.Petrol),
	N16("N16",FuelType.Petrol),
	N18("N18",FuelType.Petrol),
	N20("N20 2.0",FuelType.Petrol),
	N42("N42 2.0",FuelType.Petrol),
	N45("N45 2.0",FuelType.Petrol),
	N55("N55 3.0",FuelType.Petrol), ;
	
	/**
	 * Text as given, without the fuel; entries such as N62 carry no displacement.
	 */
	private String description;	
	private FuelType fuel;
	
	EngineType(String description, FuelType fuel ) {
		this.description = description;
		this.fuel = fuel;
	}

	public String getDescription() {
		// Appends the fuel after a space, using the fuel constant's name through string
		// concatenation; N47, for example, gives "N47 2.0 Diesel".
		return description + " " + fuel;
	}

}

package pl.pw.edek.car;

/**
 * Car series with a display text, in the order they are offered for selection.
 */
public enum CarSeries {
	
	SERIES1("Series 1"),
	SERIES2("Series 2"),
	SERIES3("Series 3"),
	SERIES4("Series 4"),
	SERIES5("Series 5"),
	SERIES6("Series 6"),
	SERIES7("Series 7"),
	SERIES8("Series 8"),
	X1("X1"),
	X2("X2"),
	X3("X3"),
	X4("X4"),
	X5("X5"),
	X6("X6"),
	X7("X7"),
	Z4("Z4"),
	MINI("MINI")
	;
	
	private String description;
	
	CarSeries(String description) {
		this.description = description;
	}
	
	/**
	 * This matches the constant name exactly, e.g. "SERIES3", not the description. A null or
	 * unknown name returns null instead of throwing.
	 */
	public static CarSeries ofNullable(String name) {
		for (CarSeries carSeries : values()) {
			if (carSeries.name().equals(name)) return carSeries;
		}
		return null;
	}
	
	public String getDescription() {
		return description;
	}
	
}

package pl.pw.edek.resources;

import java.util.Locale;
import java.util.ResourceBundle;

import pl.pw.edek.config.EdekConfig;

/**
 * Dostępne zasoby do lokalizowanych tekstów.
 * 
 *
 */
public enum ResourceBundles {
	
	COMMON("localization.common"),
	JOBS("localization.jobs"),
	EXCEPTIONS("localization.exceptions"),
	STATUSES("localization.statuses"),
	LIVE_DATA("localization.livedata"),
	MODULES("localization.modules"),
	OBD_STATUSES("localization.obd-statuses")
	;
	
	/** Fallback control bez możliwości wybierania locale innego, niż bieżące. */
	private static NoFallbackControl NO_FALLBACK_CONTROLL = new NoFallbackControl();
	
	/** Ścieżka do pliku zasobów. */
	private String path;
	
	private ResourceBundles(String path) {
		this.path = path;
	}
	
	/**
	 * Zwraca ścieżkę do zasobów.
	 * @return ścieżka do zasobów
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Zwraca zasoby dla bieżącego locale.
	 * @return zasoby dla bieżącego locale
	 */
	public ResourceBundle getBundle() {
		return ResourceBundle.getBundle(getPath(), EdekConfig.getInstance().getLocale(), NO_FALLBACK_CONTROLL);
	}
	
	public String getString(String key) {
		try {
			key = getBundle().getString(key);
		} catch (Exception e) {
			//nevermind
		}
		return key;
	}
	
	/**
	 * Klasa odpowiada za sterowanie zachowaniem zasobów w sytuacjach, gdy nie ma zasobów dla określonego
	 * locale. Domyślnie Java zwraca zawsze zasoby dla locale domyślnego systemu (tj. angielskie). W tej implementacji
	 * wyłącza się takie zachowanie i dbamy aby loacle =  locale z konfiguracji.
	 * 
	 *
	 */
	public static class NoFallbackControl extends ResourceBundle.Control {
		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			if (baseName == null || locale == null) {
				throw new NullPointerException();
			}
			return null;
	    }
	}
}

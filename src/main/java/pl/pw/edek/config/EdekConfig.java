/*
 * Holds shared settings, the locale and the units set, in one lazily created instance; setLocale
 * also replaces the JVM-wide default locale.
 */
package pl.pw.edek.config;

import java.util.Locale;

import pl.pw.edek.interf.livedata.units.UnitsSet;

public class EdekConfig {

  /**
   * Volatile so that the double-checked creation in getInstance publishes a fully built object to
   * other threads.
   */
  private static volatile EdekConfig instance;
  private Locale locale = Locale.getDefault();
  private UnitsSet units = UnitsSet.EUR;

  public static EdekConfig getInstance() {
    if (instance == null) {
      synchronized (EdekConfig.class) {
        if (instance == null) {
          instance = new EdekConfig();
        }
      }
    }
    return instance;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(final Locale locale) {
    this.locale = locale;
    Locale.setDefault(locale);
  }

  public UnitsSet getUnits() {
    return units;
  }

  public void setUnits(final UnitsSet units) {
    this.units = units;
  }
}

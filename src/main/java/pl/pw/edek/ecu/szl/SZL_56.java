/*
 * Thin D_SZL subclass that registers no jobs or live-data commands.
 */
package pl.pw.edek.ecu.szl;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_SZL;

public class SZL_56 extends D_SZL {

  public SZL_56(final CarAdapter adapter) {
    super(adapter);
  }
}

/*
 * Adds nothing to G_EHC; only passes the adapter through.
 */
package pl.pw.edek.ecu.ehc.variant;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_EHC;

public class CHC_01 extends G_EHC
{
    public CHC_01(CarAdapter adapter)
    {
        super(adapter);
    }
}

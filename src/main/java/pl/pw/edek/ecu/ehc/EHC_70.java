package pl.pw.edek.ecu.ehc;

import pl.pw.edek.adapter.CarAdapter;

/**
 * Same as EHC_E65 (so just created empty class to extend
 * it).
 */
public class EHC_70 extends EHC_E65
{

    /**
     * Adds nothing to EHC_E65; the command table and the live data job are inherited.
     */
    public EHC_70(CarAdapter adapter)
    {
        super(adapter);
    }

}

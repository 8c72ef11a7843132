/*
 * Converts a value from its unit into the matching unit of a requested units set. A static map,
 * filled once from every UnitsConversionFormula at class load, is keyed by source unit and then by
 * the target unit's set. convert looks up that pair and returns the value and unit unchanged when
 * no formula exists.
 */
package pl.pw.edek.interf.livedata.units;

import java.util.HashMap;
import java.util.Map;

public class UnitsConverter {

    private static Map<MeasurementUnit, Map<UnitsSet, UnitsConversionFormula>> conversionMap =
            new HashMap<>();

    static {
        for (UnitsConversionFormula conversionFormula : UnitsConversionFormula.values()) {
            putConversion(conversionFormula);
        }
    }

    public static ConversionResult convert(MeasurementUnit from, double val, UnitsSet unitsSet) {
        ConversionResult result = new ConversionResult(val, from);

        // A null set, or a unit already in the requested set (such as KM with EUR), is returned as
        // is.
        if (unitsSet == null || from.getUnitsSet() == unitsSet)
            return result;
        else {
            // For example, KMH with UK finds KMH_TO_MPH and turns 100 into 62.1371 mph. DEG_C with
            // UK has no entry, so the value stays in °C.
            UnitsConversionFormula conversionFormula = findConversionFormula(from, unitsSet);
            if (conversionFormula == null) {
                return result;
            }

            result = new ConversionResult(conversionFormula.convert(val),
                    conversionFormula.getTrgUnit());
        }

        return result;
    }

    private static void putConversion(UnitsConversionFormula convFormula) {
        if (!conversionMap.containsKey(convFormula.getSrcUnit())) {
            conversionMap.put(convFormula.getSrcUnit(), new HashMap<>());
        }
        // A second formula with the same source unit and target set would replace the first one
        // here.
        conversionMap.get(convFormula.getSrcUnit())
                .put(convFormula.getTrgUnit().getUnitsSet(), convFormula);
    }

    private static UnitsConversionFormula findConversionFormula(MeasurementUnit outSrcUnit,
                                                                UnitsSet outUnitsSet) {
        Map<UnitsSet, UnitsConversionFormula> setUnitConversionFormulaMap =
                conversionMap.get(outSrcUnit);
        if (setUnitConversionFormulaMap == null) {
            return null;
        }

        return setUnitConversionFormulaMap.get(outUnitsSet);
    }
}

/*
 * Describes the selective catalytic reduction unit to BasicEcu. It passes the car adapter,
 * EcuType.G_SCR and an F-series error-memory handler to the base constructor. It hands the base
 * class a fixed table of UDS identifiers, each tied to the SCR01 or SCR03 class. It also defines
 * the AdBlue live-data parameters, each with a resource key, a measurement unit and a value type.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.scr.fseries.SCR01;
import pl.pw.edek.ecu.scr.fseries.SCR03;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

public class G_SCR extends BasicEcu {

    /**
     * Two identifier entries: each pairs an identifier string with the class to use for it and a
     * readable description, and getEcuIdsUds returns this same static array.
     */
    private static final EcuId[] IDENTIFIERS_UDS = {
        EcuId.of("0F1D50", SCR01.class, "F30 Selective Catalytic Reduction BMW EK-532 Lindner"),
        EcuId.of("0F22B0", SCR03.class, "G30 Selective Catalytic Reduction BMW EK-532 Brandt")};

    public G_SCR(CarAdapter com) {
        super(com, EcuType.G_SCR, new FSeriesErrorMemoryHandler());
    }

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }

    /**
     * Parameters for AdBlue mass, level and added quantity in the active and passive tanks, plus
     * dosing-valve control. Masses are in KG, levels and valve control in PCT, and every entry is
     * NUMBER.
     */
    public static enum ScrLiveDataParam implements EcuDataParameter {

        AdBlueMassActiveTank("adblue.mass.active.tank", MeasurementUnit.KG, LiveDataType.NUMBER),
        AdBlueMassPassiveTank("adblue.mass.passive.tank", MeasurementUnit.KG, LiveDataType.NUMBER),
        AdBlueLevelActiveTank("adblue.level.active.tank", MeasurementUnit.PCT, LiveDataType.NUMBER),
        AdBlueLevelPassiveTank("adblue.level.passive.tank", MeasurementUnit.PCT, LiveDataType.NUMBER),
        AdBlueAddedQuantityActiveTank("adblue.added.quantity.active.tank", MeasurementUnit.KG, LiveDataType.NUMBER),
        AdBlueAddedQuantityPassiveTank("adblue.added.quantity.passive.tank", MeasurementUnit.KG, LiveDataType.NUMBER),
        AdBlueDosingValveControl("adblue.dosing.valve.control", MeasurementUnit.PCT, LiveDataType.NUMBER);
        private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;
        private String key;
        private MeasurementUnit unit;
        private LiveDataType type;

        private ScrLiveDataParam(String key, MeasurementUnit unit, LiveDataType type) {
            this.key = key;
            this.unit = unit;
            this.type = type;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            // Resolves the display name from the LIVE_DATA bundle on each call, so each key must
            // exist in that bundle.
            return BUNDLE.getString(key);
        }

        @Override
        public MeasurementUnit getUnit() {
            return unit;
        }

        @Override
        public LiveDataType getType() {
            return type;
        }
    }
}

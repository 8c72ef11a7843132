/*
 * Represents the G_LMV unit. It exposes an empty non-UDS id table and a UDS table that maps three
 * hex ids to LMV_01, LMV_G11 and LMV_F45. It also defines live data parameters, each carrying a
 * resource key, a measurement unit and a value type.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.lmv.variants.LMV_01;
import pl.pw.edek.ecu.lmv.variants.LMV_F45;
import pl.pw.edek.ecu.lmv.variants.LMV_G11;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

public class G_LMV extends BasicEcu {

    public G_LMV(CarAdapter adapter) {
        super(adapter, EcuType.G_LMV, new FSeriesErrorMemoryHandler());
    }

    @Override
    protected EcuId[] getEcuIds() {
        return IDENTIFIERS;
    }

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }

    /**
     * Empty, so the non-UDS lookup has nothing to match.
     */
    public static final EcuId[] IDENTIFIERS = {};

    private static final EcuId[] IDENTIFIERS_UDS = {
            EcuId.of("0F1480", LMV_01.class, "F01 Längsmomentverteilung BMW EA-514 Roe"),
            EcuId.of("0F2180", LMV_G11.class, "G11 Längsmomentverteilung BMW EA-515 Fiktiv"),
            EcuId.of("0F2190", LMV_F45.class, "F45 Längsmomentverteilung BMW EA-523 Anonym"),
    };

    /**
     * Each constant pairs a resource key with a unit and a value type. The numeric values use DEG
     * or KM, while the two status entries are strings with MeasurementUnit.EMPTY.
     */
    public enum LmvLiveDataParam implements EcuDataParameter {

        CalibrationAngle("lmv.calibration.angle", MeasurementUnit.DEG, LiveDataType.NUMBER),
        OilMileage("lmv.oil.mileage", MeasurementUnit.KM, LiveDataType.NUMBER),
        WearCalibrationStatus("lmv.wear.calibration.status", MeasurementUnit.EMPTY, LiveDataType.STRING),
        InitialCalibrationStatus("lmv.initial.calibration.status", MeasurementUnit.EMPTY, LiveDataType.STRING),

        /**
         * The lone semicolon closes the constant list, so new constants can be added above it,
         * each ending in a comma.
         */
        ;

        /**
         * Every display name comes from the LIVE_DATA bundle, looked up by the constant's key.
         */
        private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

        private String key;
        private MeasurementUnit unit;
        private LiveDataType type;

        LmvLiveDataParam(String key, MeasurementUnit unit, LiveDataType type) {
            this.key = key;
            this.unit = unit;
            this.type = type;
        }

        @Override
        public String getKey() {
            return key;
        }

        /**
         * Looks the name up on every call rather than caching it; for example, OilMileage resolves
         * lmv.oil.mileage in the LIVE_DATA bundle.
         */
        @Override
        public String getName() {
            return BUNDLE.getString(key);
        }

        @Override
        public MeasurementUnit getUnit() {
            return unit;
        }

        @Override
        public LiveDataType getType() {
            return this.type;
        }

    }
}

/*
 * Maps four diagnostic identifiers of the D_SZL ECU type to the classes that handle them, and
 * defines a steering-angle live-data parameter. The base class reads the table through the
 * getEcuIds override. The nested enum gives each parameter its key, unit and value type, and looks
 * up its display name in the live-data resource bundle.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.szl.SZL;
import pl.pw.edek.ecu.szl.SZL_56;
import pl.pw.edek.ecu.szl.SZL_60;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

public class D_SZL extends BasicEcu {

	/**
	 * Two entries share the SZL handler; the other two map to SZL_60 and SZL_56.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "0120", SZL.class, "E65 Satellit Lenksäule"), 
			EcuId.of("----", "01C0", SZL.class, "E60 Satellit Lenksäule"),
			EcuId.of("----", "01C8", SZL_60.class, "Schaltzentrum Lenksäule"),
			EcuId.of("----", "0EF0", SZL_56.class, "Schaltzentrum Lenksäule")
			};

	public D_SZL(final CarAdapter carAdapter) {
		super(carAdapter, EcuType.D_SZL);
	}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

	public static enum SzlLiveDataParam implements EcuDataParameter {
		SzlSteeringAngle("steering.angle", MeasurementUnit.DEG, LiveDataType.NUMBER),
		;

		private String key;

		private MeasurementUnit unit;

		private LiveDataType type;

		private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

		private SzlLiveDataParam(final String key, final MeasurementUnit unit, final LiveDataType type) {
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
			// The name is looked up on every call, so the text always comes from the bundle entry
			// for the key, for example steering.angle.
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

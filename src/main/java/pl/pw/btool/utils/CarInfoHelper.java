/*
 * Builds a CarInfo from the saved car configuration plus the ECU currently connected, and formats
 * it as a short label. getCarInfo returns null when no engine is configured, so any result it
 * gives satisfies formatCarInfo's need for a non-null engine.
 */
package pl.pw.btool.utils;

import android.content.Context;

import pl.pw.btool.AppContext;
import pl.pw.btool.config.AppConfig;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.ecu.MotorEcu;

public class CarInfoHelper {

    public static CarInfo getCarInfo(Context context) {
        final AppConfig config = AppConfig.getInstance(context);
        CarEngine engine = CarEngine.ofNullable(config.getString(AppConfig.ConfigKey.CAR_ENGINE));
        // The engine is the only required setting; a missing model is allowed and stays null.
        if (engine == null) {
            return null;
        }

        CarInfo carInfo = new CarInfo();
        carInfo.setModel(CarModel.ofNullable(config.getString(AppConfig.ConfigKey.CAR_MODEL)))
                .setEngine(CarEngine.ofNullable(config.getString(AppConfig.ConfigKey.CAR_ENGINE)))
                .setYear(config.getInt(AppConfig.ConfigKey.CAR_YEAR));

        MotorEcu ecu = AppContext.getInstance().getMotor();
        // Only the simple class name is kept; it is null when no motor ECU is held by the app
        // context.
        carInfo.setEngineEcu(ecu != null ? ecu.getClass().getSimpleName() : null);
        return carInfo;
    }

    /**
     * Requires a non-null engine; a null model is shown as "null". AUTODETECT leaves the engine
     * type out, for example "<model> / 2010".
     */
    public static String formatCarInfo(CarInfo carInfo) {
        String model = carInfo.getModel() != null ? carInfo.getModel().name() : null;
        if (carInfo.getEngine() == CarEngine.AUTODETECT) {
            return String.format("%s / %s", model, carInfo.getYear());
        } else {
            // The third part is the engine type's description, for example "<model> / 2010 /
            // <description>".
            return String.format("%s / %s / %s", model, carInfo.getYear(), carInfo.getEngine().getEngineType().getDescription());
        }
    }
}

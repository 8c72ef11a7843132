/*
 * Instantiates, by reflection, the Ecu class chosen by EcuDetector, passing the adapter and
 * copying the identified id onto the new instance.
 */
package pl.pw.edek.interf.ecu;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.GenericEcuIdentJobResult;

public class EcuFactory {

    public Ecu createEcuInstance(EcuIdentJobResult res, CarAdapter adapter) throws NoSuchMethodException,
            InvocationTargetException, InstantiationException, IllegalAccessException {

        if (res instanceof GenericEcuIdentJobResult) {
            // The cast binds this call to the GenericEcuIdentJobResult overload, which needs a
            // public constructor taking the adapter, an EcuType and a name.
            return createEcuInstance((GenericEcuIdentJobResult) res, adapter);
        }

        // getConstructor finds public constructors only. A class without a public (CarAdapter)
        // constructor throws NoSuchMethodException.
        Constructor<? extends Ecu> constructor = res.getEcuClass().getConstructor(CarAdapter.class);
        Ecu ecu = constructor.newInstance(adapter);
        ecu.setEcuId(res.getEcuId());
        return ecu;
    }

    public Ecu createEcuInstance(GenericEcuIdentJobResult res, CarAdapter adapter) throws NoSuchMethodException,
            InvocationTargetException, InstantiationException, IllegalAccessException {

        Constructor<? extends Ecu> constructor = res.getEcuClass().getConstructor(
                CarAdapter.class, EcuType.class, String.class);

        Ecu ecu = constructor.newInstance(adapter, res.getEcuType(), res.getEcuName());
        ecu.setEcuId(res.getEcuId());
        return ecu;
    }

}

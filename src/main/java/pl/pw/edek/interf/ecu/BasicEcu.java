/*
 * A generic control unit whose type is held in a field and can be replaced later. It provides no
 * live data commands, so live data lookups through the base class find nothing for it.
 */
package pl.pw.edek.interf.ecu;

import java.util.Collections;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.livedata.LiveDataCommand;

public class BasicEcu extends Ecu {

    private EcuType ecuType;

    protected BasicEcu(CarAdapter adapter, EcuType ecuType) {
        super(adapter);
        this.ecuType = ecuType;
    }

    protected BasicEcu(CarAdapter adapter, EcuType ecuType, ErrorMemoryHandler emHandler) {
        super(adapter, emHandler);
        this.ecuType = ecuType;
    }

    @Override
    public EcuType getEcuType() {
        return ecuType;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Collections.emptyMap is immutable, so callers cannot add commands to this unit through
        // the returned map.
        return Collections.emptyMap();
    }

    public void setEcuType(EcuType ecuType) {
        this.ecuType = ecuType;
    }
}

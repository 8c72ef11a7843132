/*
 * Default methods that turn the stored user live-data JSON into per-request display names or into
 * LiveDataCommand objects. Implementing classes get both methods and share one serializer. Each
 * method catches any failure, prints it to stderr and returns what it built so far.
 */
package pl.pw.btool.config.livedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.btool.config.AppConfig;
import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;

public interface UserLiveDataSupport {

    /**
     * Passed unchanged as the third AnalogValueSpec argument for every user command.
     */
    public final static int DATA_OFFSET = -1;
    /**
     * Interface fields are implicitly public static final, so every implementer uses this one
     * instance.
     */
    UserLiveDataSerializer serializer = new UserLiveDataSerializer();

    default Map<EcuDataParameter, String> readUserLiveDataParamsNames(AppConfig config) {
        Map<EcuDataParameter, String> names = new HashMap<>(10);

        try {
            String json = config.getString(AppConfig.ConfigKey.USER_LIVE_DATA_JSON);

            for (UserLiveDataParam p : serializer.fromJson(json)) {
                // A later entry for the same request overwrites the earlier name.
                names.put(p.getRequest(), p.getName());
            }
        } catch (Exception e) {
            System.err.println("Cannot read user live data params" + e.getMessage());
        }

        return names;
    }

    default List<LiveDataCommand> readUserDefinedLiveDataParams(AppConfig config) {
        List<LiveDataCommand> ld = new ArrayList<>(10);
        try {
            String json = config.getString(AppConfig.ConfigKey.USER_LIVE_DATA_JSON);
            List<UserLiveDataParam> cfg = serializer.fromJson(json);

            for (UserLiveDataParam p : cfg) {
                // Parses the hex address text into bytes and hands bytes 0 to 2 to HexString.uint.
                // The default "00 00" gives address 0.
                int dataAddr = HexString.uint(HexString.toBytes(p.getAddress()), 0, 2);
                AnalogValueSpec ldSpec = new AnalogValueSpec(
                        dataAddr, p.getDataType(), DATA_OFFSET, p.getMultiplier(), p.getOffset());
                LiveDataCommand cmd = new LiveDataCommand(p.getRequest(), p.getName(), p.getUnit(), ldSpec);
                ld.add(cmd);
            }
        } catch (Exception e) {
            System.err.println("Cannot setup user live-data params " + e.getMessage());
        }

        return ld;
    }

}

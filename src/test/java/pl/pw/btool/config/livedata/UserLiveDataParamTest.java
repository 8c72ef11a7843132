/*
 * Stores one user-defined live-data parameter as JSON under the app config key and reads it back
 * in two ways. The serializer reads it field by field, and UserLiveDataSupport turns the stored
 * list into live-data commands and a name map keyed by request. Both readers take the text toJson
 * wrote, so they must agree on its format.
 */
package pl.pw.btool.config.livedata;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.AppConfig;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;

@RunWith(RobolectricTestRunner.class)
public class UserLiveDataParamTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedUserParamComesBackAsLiveDataCommand() {
        UserLiveDataParam param = new UserLiveDataParam();
        param.setRequest(MotorEcu.LiveDataRequest.UserDefined2);
        param.setName("Oil temp");
        param.setAddress("12 34");
        param.setMultiplier(0.5);
        param.setOffset(-40.0);
        param.setDataType(NumberType.UINT_8);
        param.setUnit(MeasurementUnit.NONE);
        UserLiveDataSerializer serializer = new UserLiveDataSerializer();
        AppConfig config = AppConfig.getInstance(context);
        // A one-element list is stored, so index 0 on reading and a command count of 1 both refer
        // to this parameter.
        config.setValue(AppConfig.ConfigKey.USER_LIVE_DATA_JSON, serializer.toJson(Collections.singletonList(param)));

        UserLiveDataParam back = serializer.fromJson(config.getString(AppConfig.ConfigKey.USER_LIVE_DATA_JSON)).get(0);
        assertEquals(MotorEcu.LiveDataRequest.UserDefined2, back.getRequest());
        assertEquals("12 34", back.getAddress());
        assertEquals(0.5, back.getMultiplier(), 0.0);
        assertEquals(-40.0, back.getOffset(), 0.0);
        assertEquals(NumberType.UINT_8, back.getDataType());
        assertEquals(MeasurementUnit.NONE, back.getUnit());

        // An empty anonymous body is enough, since the two read methods used here need no
        // overrides.
        UserLiveDataSupport support = new UserLiveDataSupport() { };
        // The support reads the config directly, so it finds the JSON set above without a save.
        List<LiveDataCommand> commands = support.readUserDefinedLiveDataParams(config);
        assertEquals(1, commands.size());
        assertEquals(MotorEcu.LiveDataRequest.UserDefined2, commands.get(0).getRequest());
        assertEquals("Oil temp", commands.get(0).getName());
        // The name is looked up by the request slot UserDefined2, the same key the parameter was
        // stored under.
        assertEquals("Oil temp", support.readUserLiveDataParamsNames(config).get(MotorEcu.LiveDataRequest.UserDefined2));
    }
}

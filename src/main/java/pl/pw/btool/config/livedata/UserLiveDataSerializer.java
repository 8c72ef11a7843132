/*
 * Converts lists of UserLiveDataParam to and from JSON with Gson, using a captured generic list
 * type so that elements come back typed rather than as maps.
 */
package pl.pw.btool.config.livedata;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserLiveDataSerializer {

    private static Type GSON_OBJ_TYPE = new TypeToken<List<UserLiveDataParam>>(){}.getType();
    private Gson gson = new Gson();

    public String toJson(Collection<UserLiveDataParam> params) {
        return gson.toJson(params);
    }

    /**
     * Always returns a new mutable list. A null or empty string, or JSON that Gson parses to null
     * (the literal "null"), gives an empty list, while malformed JSON makes Gson throw.
     */
    public List<UserLiveDataParam> fromJson(String json) {
        List<UserLiveDataParam> paramList = new ArrayList<>();

        if (json != null && !json.isEmpty()) {
            List<UserLiveDataParam> parsed = gson.fromJson(json, GSON_OBJ_TYPE);
            if (parsed != null) {
                paramList.addAll(parsed);
            }
        }

        return paramList;
    }

}

package pl.pw.btool.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a list of {@link CarConnectionProfile} objects.
 * Handles adding, removing, and serializing profiles to and from JSON.
 * Limits the number of stored profiles.
 */
public class CarConnectionProfileManager {

    /** The maximum number of connection profiles to store. */
    private static final int CAPACITY = 10;
    /**
     * The Gson type for deserializing the list of profiles.
     */
    private static Type GSON_OBJ_TYPE = new TypeToken<List<CarConnectionProfile>>() {
    }.getType();

    /** Gson instance for JSON serialization/deserialization. */
    private Gson gson;
    /** The list of stored car connection profiles. */
    private List<CarConnectionProfile> profiles;

    /**
     * Constructs a new CarConnectionProfileManager.
     * Initializes the Gson serializer and an empty list for profiles.
     */
    public CarConnectionProfileManager() {
        this.gson = new Gson();
        this.profiles = new ArrayList<>();
    }

    /**
     * Adds a profile to the top of the list.
     * If an equal profile already exists, it's moved to the top.
     * Ensures the list does not exceed the defined capacity.
     *
     * @param p The {@link CarConnectionProfile} to add.
     */
    public void addProfile(CarConnectionProfile p) {
        // Removal uses equals, so an equal profile already in the list is replaced by p at the
        // front. The list is ordered most recent first and holds no equal duplicates.
        profiles.remove(p);
        profiles.add(0, p);

        if (profiles.size() > CAPACITY) {
            // This keeps every element equal to one of the first CAPACITY entries. With no
            // duplicates, that drops exactly the oldest entry, leaving 10.
            profiles.retainAll(profiles.subList(0, CAPACITY));
        }
    }

    /**
     * Removes a profile from the list.
     *
     * @param p The {@link CarConnectionProfile} to remove.
     */
    public void removeProfile(CarConnectionProfile p) {
        // A profile that is not in the list leaves it unchanged. Otherwise the first equal entry
        // is removed.
        int idx = profiles.indexOf(p);
        if (idx < 0) {
            return;
        }
        profiles.remove(p);
    }

    /**
     * Serializes the list of current profiles to a JSON string.
     *
     * @return A JSON string representation of the profiles list.
     */
    public String toJson() {
        // Gson writes every non-transient field, including those that equals ignores.
        return gson.toJson(profiles);
    }

    /**
     * Deserializes a list of profiles from a JSON string.
     * If the JSON string is null or empty, the profiles list is set to empty.
     *
     * @param json The JSON string to deserialize.
     */
    public void fromJson(String json) {
        // The previous list is always replaced, so null or empty JSON leaves an empty list. Fields
        // missing from the JSON keep their Java defaults (null, 0 or false).
        this.profiles = new ArrayList<>();

        if (json != null && !json.isEmpty()) {
            List<CarConnectionProfile> parsed = gson.fromJson(json, GSON_OBJ_TYPE);
            if (parsed != null) {
                this.profiles.addAll(parsed);
            }
        }
    }

    /**
     * Gets the list of all stored connection profiles.
     *
     * @return The {@link List} of {@link CarConnectionProfile} objects.
     */
    public List<CarConnectionProfile> getProfiles() {
        // The live list is returned, so changes made by the caller change the manager's list.
        return profiles;
    }

    /**
     * Gets the first profile in the list.
     *
     * @return The first {@link CarConnectionProfile}, or null if the list is null or empty.
     */
    public CarConnectionProfile getFirst() {
        // profiles can be null only through setProfiles.
        if (profiles == null) {
            return null;
        }
        if (profiles.isEmpty()) {
            return null;
        }
        return profiles.get(0);
    }

    /**
     * Sets the entire list of profiles.
     *
     * @param profiles The {@link List} of {@link CarConnectionProfile} objects to set.
     */
    public void setProfiles(List<CarConnectionProfile> profiles) {
        // The list is stored as given, without enforcing CAPACITY or removing duplicates. The
        // limit applies again at the next addProfile.
        this.profiles = profiles;
    }
}

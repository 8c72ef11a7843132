/*
 * Picks the feature set for the build from a fixed map keyed by product id, falling back to
 * NoFeatures when the id has no entry.
 */
package pl.pw.btool.config.product;

import java.util.HashMap;
import java.util.Map;

public class Customizations {

    /**
     * Same text as MAIN_LITE_NOGP_PRODUCT_ID; String equality makes the lookup find
     * LiteNoGpProductFeatures.
     */
    private final static CharSequence PRODUCT_ID = "pl.pw.btool.lite.ngp";
    private final static CharSequence MAIN_FULL_PRODUCT_ID = "pl.pw.btool.expert";
    private final static CharSequence MAIN_LITE_PRODUCT_ID = "pl.pw.btool.lite";
    private final static CharSequence MAIN_LITE_NOGP_PRODUCT_ID = "pl.pw.btool.lite.ngp";
    private static Map<CharSequence, ProductFeatures> FEATURES = new HashMap<>();
    private static ProductFeatures NO_FEATURES = new NoFeatures();

    static {
        FEATURES.put(MAIN_FULL_PRODUCT_ID, new MainProductFeatures());
        FEATURES.put(MAIN_LITE_PRODUCT_ID, new LiteProductFeatures());
        FEATURES.put(MAIN_LITE_NOGP_PRODUCT_ID, new LiteNoGpProductFeatures());
    }

    /**
     * Lookup uses the key's equals and hashCode, and every key here is a String. NO_FEATURES is
     * returned only for an id missing from the map.
     */
    public static ProductFeatures getFeatures() {
        if (FEATURES.containsKey(PRODUCT_ID)) {
            return FEATURES.get(PRODUCT_ID);
        }

        return NO_FEATURES;
    }
}

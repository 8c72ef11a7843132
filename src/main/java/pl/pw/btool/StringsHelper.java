/*
 * Translates keys from StringConstants into localized texts from the app resources. The
 * constructor resolves every mapped resource once for the given context, so a change of locale
 * needs a new instance. get then returns the text for a known key and the key itself for anything
 * else.
 */
package pl.pw.btool;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.pw.edek.StringConstants;

public class StringsHelper {

    /**
     * Keyed by StringConstants.key(); a later put with the same key replaces the earlier text.
     */
    private Map<String, String> strings = new LinkedHashMap<>();

    /**
     * Four groups are registered: function state, operating mode, desulphurization status and
     * catalyst status. Each put reads its resource at once, so the context must reach the app
     * resources.
     */
    public StringsHelper(Context context) {
        put(context, StringConstants.FUNCTION_ACTIVE, R.string.lbl_param_val_active);
        put(context, StringConstants.FUNCTION_INACTIVE, R.string.lbl_param_val_inactive);

        put(context, StringConstants.OPERATING_MODE_NONE, R.string.nox_operating_mode_0_none);
        put(context, StringConstants.OPERATING_MODE_HOMOGENEOUS, R.string.nox_operating_mode_2_homogeneous);
        put(context, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED, R.string.nox_operating_mode_3_homogeneous_stratified);
        put(context, StringConstants.OPERATING_MODE_EMERGENCY, R.string.nox_operating_mode_8_emergency);

        put(context, StringConstants.DESULPH_STATUS_FUNCTION_NOT_STARTED, R.string.desulph_status_function_not_started);
        put(context, StringConstants.DESULPH_STATUS_START_CONDITIONS_NOT_MET, R.string.desulph_status_start_conditions_not_met);
        put(context, StringConstants.DESULPH_STATUS_GIVEN_PARAMETER_NOT_PLAUSIBLE, R.string.desulph_status_given_parameter_not_plausible);
        put(context, StringConstants.DESULPH_STATUS_FUNCTION_WAITING_FOR_PERMIT, R.string.desulph_status_function_waiting_for_permit);
        put(context, StringConstants.DESULPH_STATUS_UNDEFINED_STATE, R.string.desulph_status_undefined_state);
        put(context, StringConstants.DESULPH_STATUS_FUNCTIONAL_TEST_RUNNING, R.string.desulph_status_functional_test_running);
        put(context, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_RESULT, R.string.desulph_status_function_ended_without_result);
        put(context, StringConstants.DESULPH_STATUS_FUNCTION_ABORTED, R.string.desulph_status_function_aborted);
        put(context, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_ERRORS, R.string.desulph_status_function_ended_without_errors);
        put(context, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITH_ERRORS, R.string.desulph_status_function_ended_with_errors);

        put(context, StringConstants.CATALYST_STATUS_PASSIVE, R.string.catalyst_status_passive);
        put(context, StringConstants.CATALYST_STATUS_INCREASING_RPM, R.string.catalyst_status_increasing_rpm);
        put(context, StringConstants.CATALYST_STATUS_CATALYST_HEATING_PHASE, R.string.catalyst_status_catalyst_heating_phase);
        put(context, StringConstants.CATALYST_STATUS_DESULPHURIZATION, R.string.catalyst_status_desulphurization);

    }

    private void put(Context context, StringConstants constant, int resourceId) {
        // getText may return styled text; toString keeps only the characters.
        strings.put(constant.key(), context.getText(resourceId).toString());
    }

    public String get(String key) {
        // Unknown keys pass through unchanged, so a value without a translation still shows its
        // raw key: get of an unmapped "X" returns "X".
        return strings.containsKey(key)? strings.get(key) : key;
    }
}

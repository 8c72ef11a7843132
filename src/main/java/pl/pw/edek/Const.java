/*
 * Holds shared unit labels, response polling limits, adapter timeouts and retry counts.
 */
package pl.pw.edek;

public class Const {

	public static String DEG = "deg";
	public static final boolean KWP_ELM_CUSTOM_WAKEUP_FORCED = true;
	public static final int RESPONSE_POLLING_TIMEOUT_MAX = 2000;
    /**
     * Derived from the maximum, giving 1500.
     */
    public static final int RESPONSE_POLLING_TIMEOUT_STD = RESPONSE_POLLING_TIMEOUT_MAX - 500;

    /**
     * Computed once at class load from DEG, giving "degC"; later changes to DEG do not affect it.
     */
    public static final String DEG_C = DEG + "C";

    public static int ADAPTER_TIMEOUT_LOW = 64;
    public static int ADAPTER_TIMEOUT_MEDIUM = 140;
    public static int ADAPTER_TIMEOUT_INCREASED = 400;
    public static int ADAPTER_TIMEOUT_HIGH = 800;
    public static int ADAPTER_TIMEOUT_MAX = 1500;

    public static int ADAPTER_REPEAT_COUNT_STANDARD = 3;
    public static int ADAPTER_REPEAT_COUNT_SINGLE = 1;

}

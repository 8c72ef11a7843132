/*
 * Holds one fault code with its description and a flag telling whether that description is
 * available.
 */
package pl.pw.edek.interf;

public class FaultCode {
    private String code;
    private String description;
    private boolean descriptionAvailable;

    /**
     * Leaves descriptionAvailable at false; only the three-argument constructor sets it.
     */
    public FaultCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Chains to the two-argument constructor first, then stores the flag.
     */
    public FaultCode(String code, String description, boolean descriptionAvailable) {
        this(code, description);
        this.descriptionAvailable = descriptionAvailable;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDescriptionAvailable() {
        return descriptionAvailable;
    }

    @Override
    public String toString() {
        return "FaultCode{" + "code='" + code + '\'' + ", description='" + description + '\'' + ", descriptionAvailable="
                + descriptionAvailable + '}';
    }
}

/*
 * Maps activation states to the codes 0 and 1. Each description is looked up in the COMMON bundle
 * under the constant's name, so renaming a constant needs a matching resource key.
 */
package pl.pw.edek.ecu.common;

import pl.pw.edek.resources.ResourceBundles;

public enum ComponentActivationEnum {
    DEACTIVATION(0),
    ACTIVATION(1);

    private int val;

    ComponentActivationEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public String getDescription() {
        return ResourceBundles.COMMON.getString(name());
    }
}

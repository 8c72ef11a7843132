/*
 * Lite feature set that also reports no GP subscription.
 */
package pl.pw.btool.config.product;

public class LiteNoGpProductFeatures extends LiteProductFeatures {

    @Override
    public String getLicenceCheckUrl() {
        // Keeps the inherited URL unchanged.
        return super.getLicenceCheckUrl();
    }

    @Override
    public boolean hasGpSub() {
        return false;
    }
}

/*
 * Main feature set except that isAlreadyLicenced reports false.
 */
package pl.pw.btool.config.product;

public class LiteProductFeatures extends MainProductFeatures {

    @Override
    public boolean isAlreadyLicenced() {
        return false;
    }
}

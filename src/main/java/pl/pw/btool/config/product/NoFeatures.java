package pl.pw.btool.config.product;

/**
 * No features, nothing available. It's used as fallback in case no features defined
 * for given product id.
 */
class NoFeatures implements ProductFeatures {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package pl.pw.btool.config.product;

public class LiteNgpDummyClass {
}

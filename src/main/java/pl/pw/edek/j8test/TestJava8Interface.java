/*
 * Declares an abstract test1 and a default test2 that prints fixed text.
 */
package pl.pw.edek.j8test;

public interface TestJava8Interface {

    default void test2() {
        System.out.println("test2");
    }

    void test1();

}

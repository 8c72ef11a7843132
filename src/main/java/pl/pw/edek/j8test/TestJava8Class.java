/*
 * test1 prints fixed text, and test3 prints a one-element list through a lambda.
 */
package pl.pw.edek.j8test;

import java.util.Arrays;

public class TestJava8Class implements TestJava8Interface {

    @Override
    public void test1() {
        System.out.println("test1");
    }

    public void test3() {
        Arrays.asList(new Integer(1)).forEach(integer -> System.out.println(integer));
    }
}

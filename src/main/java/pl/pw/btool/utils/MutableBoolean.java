package pl.pw.btool.utils;

/**
 * A flag shared between threads: set on one, read on another.
 */
public class MutableBoolean {

    private volatile boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean istrue() {
        return value;
    }
}

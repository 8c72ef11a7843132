/*
 * Lists the selectable font sizes, each tied to a style resource, and looks one up by its saved
 * name.
 */
package pl.pw.btool.ui;

import pl.pw.btool.R;

public enum UiFontStyle {

    S(R.style.FontStyle_Small),
    M(R.style.FontStyle_Medium),
    L(R.style.FontStyle_Large)
    ;

    private int resId;

    UiFontStyle(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Matches the exact, case-sensitive constant name; null or an unknown name gives null.
     */
    public static UiFontStyle ofNullable(String name) {
        for (UiFontStyle s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return null;
    }
}

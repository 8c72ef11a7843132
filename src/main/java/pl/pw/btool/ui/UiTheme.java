/*
 * Lists the selectable UI themes, each with a style resource and a label string. A resource id of
 * -1 means no style is applied.
 */
package pl.pw.btool.ui;

import pl.pw.btool.R;

public enum UiTheme {

    Standard(-1, R.string.lbl_theme_standard),
    Dracula(R.style.Dracula, R.string.lbl_theme_dracula),
    Black(R.style.Black, R.string.lbl_theme_black),
    ;

    private final int resId;

    private final int stringId;

    UiTheme(int resId, int stringId) {
        this.resId = resId;
        this.stringId = stringId;
    }

    public int getResId() {
        return resId;
    }

    public int getStringId() {
        return stringId;
    }

    /**
     * Case-sensitive match on the constant name; null or unknown names return null, which leaves
     * the current theme in place.
     */
    public static UiTheme ofNullable(String name) {
        for (UiTheme t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }
}

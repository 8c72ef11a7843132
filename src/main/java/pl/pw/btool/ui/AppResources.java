/*
 * Utility lookups that read values from the current theme: a resolved colour attribute, and a font
 * size parsed from the string form of a styled attribute.
 */
package pl.pw.btool.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class AppResources {

    public static int getThemeColor(Context context, int idColor) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(idColor, typedValue, true);
        return typedValue.data;
    }

    public static float getFontSize(Context context, int idFontStyle) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{idFontStyle});
        String txtSize = a.getString(0);
        a.recycle();
        // Every character that is not a digit or a dot is stripped, so "14sp" becomes "14" and
        // returns 14.0; the unit is dropped.
        return Float.parseFloat(txtSize.replaceAll("[^\\d.]", ""));
    }
}

/*
 * Applies the user's saved look to an activity: the theme from config, then the font style
 * overlaid on it, then the system bar background on newer Android. setTheme only takes effect
 * before views are inflated, so applySelectedTheme belongs early in activity creation.
 */
package pl.pw.btool.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import pl.pw.btool.R;
import pl.pw.btool.config.AppConfig;

public class ThemeSwitch {

    public static void applySelectedTheme(Activity activity) {
        UiTheme uiTheme = UiTheme.ofNullable(AppConfig.getInstance(activity).getString(AppConfig.ConfigKey.UI_THEME));
        // Standard has resource id -1, so it keeps the theme already set for the activity.
        if (uiTheme != null && uiTheme.getResId() >= 0) {
            activity.setTheme(uiTheme.getResId());
        }
        // The font style is applied after setTheme so it overlays the chosen theme rather than
        // being replaced by it.
        applySelectedStyle(activity);
        applyStatusBarColour(activity);
    }

    private static void applySelectedStyle(Context context) {
        UiFontStyle style = UiFontStyle.ofNullable(AppConfig.getInstance(context).getString(AppConfig.ConfigKey.UI_FONT_STYLE));
        if (style != null && style.getResId() >= 0) {
            // Passing true lets the style's values override attributes the theme already defines.
            context.getTheme().applyStyle(style.getResId(), true);
        }
    }

    private static void applyStatusBarColour(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The colour is resolved once here; the listener reuses it each time insets are
            // dispatched.
            int color = AppResources.getThemeColor(activity, R.attr.colorSystemBackground);
            activity.getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                v.setBackgroundColor(color);
                return insets;
            });
        }
    }
}

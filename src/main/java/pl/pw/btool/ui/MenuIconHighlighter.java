/*
 * Tints the icons of menu items with the app's accent colour to mark them highlighted, and clears
 * the tint otherwise. A menu is attached with setMenu, then updateState is called per item. The
 * last state applied to each item id is remembered, so the icon is only changed when the state
 * flips.
 */
package pl.pw.btool.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import pl.pw.btool.R;

public class MenuIconHighlighter {

    private int menuAccentColor;

    private Menu menu;

    /**
     * Last highlight state applied per menu item id; an id with no entry is always updated on its
     * next call.
     */
    private Map<Integer, Boolean> previousState = new HashMap<>();

    public MenuIconHighlighter(Context context) {
        menuAccentColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        // A new menu brings fresh icons, so the remembered states no longer describe them and are
        // dropped.
        previousState.clear();
    }

    public void updateState(int menuItemId, boolean isHighlighted) {
        if (menu == null) {
            return;
        }

        Boolean previous = previousState.get(menuItemId);
        if (previous == null || isHighlighted != previous) {

            MenuItem item = menu.findItem(menuItemId);
            if (item != null) {
                if (item.getIcon() != null) {
                    Drawable d = item.getIcon();
                    // Icon drawables can share state with other users of the same resource; mutate
                    // keeps the colour filter on this icon only.
                    d.mutate();
                    if (isHighlighted) {
                        d.setColorFilter(new PorterDuffColorFilter(menuAccentColor, PorterDuff.Mode.SRC_ATOP));
                    } else {
                        d.clearColorFilter();
                    }
                }
            }
            // The state is recorded even when the item or its icon is absent, so repeated calls
            // with the same value do no further lookups.
            previousState.put(menuItemId, isHighlighted);
        }
    }
}

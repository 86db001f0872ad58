/*
 * Tints a menu item's icon with the app's action colour and sets the icon back on the item.
 */
package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;

import com.cydetia.sfc.R;

public class LBMenuItemUtils {

    public static void setMenuItemColor(Context context, MenuItem menuItem) {

        Drawable newIcon = menuItem.getIcon();
        // mutate gives this icon its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        if (newIcon!= null) {

            // Context.getColor exists from API 23; older releases use the Resources variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newIcon.mutate().setColorFilter(context.getColor(R.color.action), PorterDuff.Mode.SRC_IN);
            } else {
                newIcon.mutate().setColorFilter(context.getResources().getColor(R.color.action), PorterDuff.Mode.SRC_IN);
            }
            menuItem.setIcon(newIcon);
        }
    }

}

/*
 * Lets a view take a background tint as a color state list plus a blend mode, each with a matching
 * getter.
 */
package app.fennera.support;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface BackgroundTintable {
    void setSupportBackgroundTintList(ColorStateList tintList);

    ColorStateList getSupportBackgroundTintList();

    void setSupportBackgroundTintMode(PorterDuff.Mode tintMode);

    PorterDuff.Mode getSupportBackgroundTintMode();
}

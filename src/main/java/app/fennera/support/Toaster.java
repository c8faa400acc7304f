/*
 * Shows short or long toasts and the app information dialog, whose title and text come from string
 * resources and which is shown through the given fragment manager.
 */
package app.fennera.support;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import px.app.fennera.R;

/**
 * Toasts and the app information dialog. Call on the UI thread.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void showShort(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showInfo(Activity activity, FragmentManager fragmentManager) {
        // getText keeps any styling in the text resource, while the title comes from getString as
        // plain text.
        new TextDialogFragment(activity.getString(R.string.app_info_title), activity.getText(R.string.app_info_text)).show(fragmentManager);
    }
}

package app.fennera.support;

/**
 * Receives the button choice of a confirmation dialog; tag names the dialog.
 */
public interface ActivityCallback {
    void onPositiveButton(BaseDialogFragment dialog, String tag);

    void onNegativeButton(BaseDialogFragment dialog, String tag);
}

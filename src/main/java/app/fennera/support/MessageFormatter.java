package app.fennera.support;

/**
 * Listener of a SelectionDialogFragment: told which option was picked, or that the dialog was
 * cancelled, with the dialog's tag.
 */
public interface MessageFormatter
{
    /**
     * options uses the C-style array declaration, which is the same as CharSequence[] options.
     */
    public void onItemSelected(CharSequence options[], int index, String tag);
    public void onSelectionCancelled(String tag);
}

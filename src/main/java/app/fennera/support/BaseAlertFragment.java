package app.fennera.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * An alert: the title, if any, the message and one button that closes it.
 */
public abstract class BaseAlertFragment extends BaseDialogFragment
{
    protected CharSequence title = null;
    protected CharSequence message = null;

    /**
     * Shows the alert under no tag.
     */
    public void show(FragmentManager manager)
    {
        show(manager, null);
    }

    @Override
    protected Dialog onCreateDialog()
    {
        return newBuilder().setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * A builder holding the title and the message.
     */
    AlertDialog.Builder newBuilder()
    {
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putCharSequence("app.fennera.support.alert_title", title);
        outState.putCharSequence("app.fennera.support.alert_message", message);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        title = savedInstanceState.getCharSequence("app.fennera.support.alert_title");
        message = savedInstanceState.getCharSequence("app.fennera.support.alert_message");
    }
}

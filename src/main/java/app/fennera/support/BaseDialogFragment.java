package app.fennera.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * A fragment that shows the Dialog from onCreateDialog while it is added. Closing the Dialog
 * removes the fragment. When the activity is recreated, the fragment is made anew through its
 * public no-argument constructor and gets back its tag, its arguments and, through
 * onRestoreInstanceState, what onSaveInstanceState stored; listeners are bound again by tag.
 */
public abstract class BaseDialogFragment extends AppFragment
{
    private Dialog dialog = null;

    public BaseDialogFragment()
    {
        setArguments(new Bundle());
    }

    protected abstract Dialog onCreateDialog();

    /**
     * Called with the state saved by onSaveInstanceState, before onCreateDialog, when the fragment
     * was made anew for a recreated activity.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    public void show(FragmentManager manager, String tag)
    {
        manager.beginTransaction().add(this, tag).commit();
    }

    /**
     * Does nothing when no dialog has the tag.
     */
    public static void dismissByTag(FragmentManager manager, String tag)
    {
        BaseDialogFragment fragment = (BaseDialogFragment) manager.findFragmentByTag(tag);
        if (fragment != null)
            fragment.dismiss();
    }

    public void dismiss()
    {
        if (isAdded())
            getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Null until the fragment has reached its activity's onStart.
     */
    public Dialog getDialog()
    {
        return dialog;
    }

    /**
     * The tag the dialog was shown under.
     */
    public String getDialogTag()
    {
        return tag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            onRestoreInstanceState(savedInstanceState);
        dialog = onCreateDialog();
        if (this instanceof DialogInterface.OnCancelListener)
            dialog.setOnCancelListener((DialogInterface.OnCancelListener) this);
        dialog.setOnDismissListener(closed -> dismiss());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        dialog.show();
    }

    /**
     * The Dialog goes with the fragment's activity; a recreated fragment makes a new one.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        if (dialog != null)
        {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    public void setArgument(String key, Parcelable value)
    {
        getArguments().putParcelable(key, value);
    }

    public Parcelable getArgument(String key)
    {
        return getArguments().getParcelable(key);
    }

    public void putStringArgument(String key, String value)
    {
        getArguments().putString(key, value);
    }

    public String getStringArgument(String key)
    {
        return getArguments().getString(key);
    }

    public void putBooleanArgument(String key, boolean value)
    {
        getArguments().putBoolean(key, value);
    }

    public boolean getBooleanArgument(String key)
    {
        return getArguments().getBoolean(key);
    }
}

package app.fennera.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A question with a positive and a negative button, answered to its ActivityCallback with the
 * dialog's tag. The callback is not saved: after recreation its owner binds itself again through
 * attachListener.
 */
public final class CancelDialogFragment extends BaseAlertFragment implements DialogInterface.OnClickListener
{
    private ActivityCallback callback = null;
    private String positive = null;
    private String negative = null;

    public CancelDialogFragment()
    {
    }

    /**
     * message may be null.
     */
    public CancelDialogFragment(ActivityCallback callback, String title, String message, String positive,
        String negative)
    {
        this.callback = callback;
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
    }

    /**
     * Binds the activity to the dialog shown under the tag; does nothing when there is none.
     */
    public static <A extends HostActivity & ActivityCallback> void attachListener(A activity, String tag)
    {
        attachListener(activity.getSupportFragmentManager(), activity, tag);
    }

    /**
     * Binds the fragment to the dialog shown under the tag; does nothing when there is none.
     */
    public static <F extends AppFragment & ActivityCallback> void attachListener(F fragment, String tag)
    {
        attachListener(fragment.getFragmentManager(), fragment, tag);
    }

    private static void attachListener(FragmentManager manager, ActivityCallback callback, String tag)
    {
        CancelDialogFragment dialog = (CancelDialogFragment) manager.findFragmentByTag(tag);
        if (dialog != null)
            dialog.callback = callback;
    }

    @Override
    protected Dialog onCreateDialog()
    {
        return newBuilder().setPositiveButton(positive, this).setNegativeButton(negative, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
            callback.onPositiveButton(this, getDialogTag());
        else
            callback.onNegativeButton(this, getDialogTag());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("app.fennera.support.cancel_dialog_positive", positive);
        outState.putString("app.fennera.support.cancel_dialog_negative", negative);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        positive = savedInstanceState.getString("app.fennera.support.cancel_dialog_positive");
        negative = savedInstanceState.getString("app.fennera.support.cancel_dialog_negative");
    }
}

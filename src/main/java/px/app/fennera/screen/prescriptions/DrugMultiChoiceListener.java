/*
 * Drives the list's multi-select contextual mode for repeat prescriptions: it inflates the
 * contextual menu, forwards the repeat-request action to the owning PrescriptionsFragment, and
 * refuses to check rows that carry a reason they cannot be requested. For such a row it shows the
 * reason and unchecks it. It records whether the mode is active so the fragment can restart the
 * mode after its view is rebuilt in onStart.
 */
package px.app.fennera.screen.prescriptions;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import px.app.fennera.R;

import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public final class DrugMultiChoiceListener implements AbsListView.MultiChoiceModeListener
{
    private PrescriptionsFragment fragment = null;
    /**
     * Set true in onPrepareActionMode and false in onDestroyActionMode;
     * PrescriptionsFragment.onStart reads it to decide whether to restart the contextual mode.
     */
    private boolean actionModeActive = false;

    //---------------------------------------------------------------------------
    public DrugMultiChoiceListener(PrescriptionsFragment fragment)
    {
        this.fragment = fragment;
    }

    //---------------------------------------------------------------------------
    public boolean isActionModeActive()
    {
        return actionModeActive;
    }
    //---------------------------------------------------------------------------
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        int action = item.getItemId();
        switch (action)
        {
            // Other menu items do nothing, but true is still returned, so every click counts as
            // handled.
            case R.id.action_request_repeat: fragment.requestSelectedRepeats();
            default: break;
        }
        return true;
    }

    //---------------------------------------------------------------------------
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate( R.menu.prescriptions_contextual_menu, menu);
        return true;
    }

    //---------------------------------------------------------------------------
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        actionModeActive = false;
    }

    //---------------------------------------------------------------------------
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        // Only rows currently on screen have a child view, so a check on an off-screen position is
        // left as it is.
        View targetView = fragment.getChildViewAt(position);
        if (targetView == null) return;
        
	    String reason = fragment.getRepeatReason(position);
	    if (checked && !StringUtils.isNullOrEmpty(reason))
	    {
	    	// Unchecking through the list calls this method again with checked false, which skips
	    	// this branch, so the reason is shown once.
	    	Toaster.showShort(fragment.getActivity(), reason);
	    	fragment.uncheckItem(position);
	    }
    	
    }

    //---------------------------------------------------------------------------
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // The mode is handed to the fragment so it can finish it after an order confirmation;
        // returning false tells the framework the menu was not changed.
        fragment.setActionMode(mode);
        actionModeActive = true;
        return false;
    }

}

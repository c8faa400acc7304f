/*
 * Shows the user's repeat prescriptions in a list fetched from the server and lets them order
 * repeats. They can order several at once through a multi-select contextual mode, or one at a time
 * from the drug detail screen. The connection made in onStart sends requests and calls apply back:
 * a current-prescriptions reply fills the list, and an order confirmation is reported, closes the
 * contextual mode and triggers a refetch. Replies from the detail screen arrive through
 * onActivityResult and go through the same handleResponse path. Checked positions are saved in
 * onStop and reapplied in onStart when the contextual mode was active.
 */
package px.app.fennera.screen.prescriptions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.drawer.DrawerFragment;

import app.fennera.support.TppLog;
import app.fennera.support.ErrorDialog;
import app.fennera.support.FragmentManager;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public final class PrescriptionsFragment extends DrawerFragment
												implements RequestHandler
{
    /**
     * Null until the first current-prescriptions reply; onStart uses null to choose between
     * fetching and rebinding.
     */
    private ItemList<ResponseData> prescriptions = null;
    /**
     * May stay null when the reply has no such child; the detail screen then gets no pharmacy
     * extra.
     */
    private ResponseData nominatedPharmacy = null;
    private ServerConnectionManager serviceRequest = null;
    private ListView listView = null;
    private PrescriptionListAdapter adapter = null;
    private DrugMultiChoiceListener multiChoiceListener = new DrugMultiChoiceListener(this);

    /**
     * Snapshot of list check states, written in onStop and getCheckedPrescriptions and read back
     * in onStart.
     */
    private SparseBooleanArray checkedPositions = null;
    /**
     * Set through setActionMode by the listener, and finished and cleared after an order
     * confirmation.
     */
    private ActionMode actionMode = null;



    //---------------------------------------------------------------------------
    private void handleResponseIntent(Intent responseIntent)
    {

        // Only an intent carrying the action that PxDrugDetailsActivity.apply sets is handled; a
        // missing or different action is ignored.
        String responseAction = responseIntent.getAction();
        if (!StringUtils.isNullOrEmpty(responseAction))
        {
            if (responseAction.equals("px.app.fennera.action.handle_drug_response"))
            {
                ResponseData responseData = responseIntent.getParcelableExtra("px.app.fennera.drug_response");
                handleResponse(responseData);
            }
        }
    }

    //---------------------------------------------------------------------------
    private void handleRepeatOrderConfirmation(ResponseData confirmation)
    {
        // The reply is reported first, then the contextual mode is closed, then the list is
        // refetched so it shows updated states.
        handleResponse(confirmation);
        if (actionMode != null) { actionMode.finish(); actionMode = null; }
        refresh();
    }


    //---------------------------------------------------------------------------
    private void showPrescriptions(ResponseData node)
    {
        // Replaces the whole list and builds a new adapter instead of updating the old one in
        // place.
        prescriptions = node.getChildrenByTag("RepeatDrug");
        nominatedPharmacy = node.getChildByTag("NominatedPharmacy");
        bindAdapter();
    }

    //---------------------------------------------------------------------------
    private static boolean collectRepeatError(ResponseData responseData, ItemList<String> repeatErrors)
    {
    	// Returns true when the repeat node has no Error value; otherwise it adds the tokenised
    	// drug name to repeatErrors and returns false, so the caller counts successes and gathers
    	// failed names in one pass.
    	boolean succeeded = false;

    	String error = responseData.getString("Error");
    	if (StringUtils.isNullOrEmpty(error))
    	{
    		succeeded = true;
    	}
    	else
    	{
    		String drugName =  responseData.getString("DrugName");
    		String tokenised = StringUtils.tokenise(drugName, null);
    		repeatErrors.add(tokenised);
    	}
    	return succeeded;    	
    }

    //---------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_prescriptions,
                                    container,
                                    false);
    }

    //---------------------------------------------------------------------------
    @Override
    public int getMenuResId() {
        return R.menu.prescriptions;
    }

    //---------------------------------------------------------------------------
    private void bindAdapter()
    {
        // No adapter is built while the fragment isn't attached to a BaseActivity, and the list
        // then keeps its previous adapter.
        BaseActivity activity = getBaseActivity();
        if (activity != null)
        {
            adapter = new PrescriptionListAdapter(activity, R.layout.prescriptions_list_layout, prescriptions);
            listView.setAdapter(adapter);
        }
    }

    //---------------------------------------------------------------------------
    private void setupListeners()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                 // The position indexes prescriptions directly because the adapter wraps that same
                 // list.
                 ResponseData drug = prescriptions.get(position);
                 Intent intent = new Intent(getActivity(), PxDrugDetailsActivity.class);
                 intent.putExtra("px.app.fennera.prescriptions_drug_tag", drug);

                 if(nominatedPharmacy != null){
                     intent.putExtra("px.app.fennera.prescriptions_pharmacy_tag", nominatedPharmacy);
                 }
                 // Request code 0 is the one onActivityResult checks, so the detail screen's reply
                 // comes back there.
                 startActivityForResult(intent, 0);
            }
        });

        listView.setLongClickable(true);
        // In modal multiple choice a long press starts the contextual mode through
        // multiChoiceListener, and while that mode is active taps toggle checks instead of opening
        // details.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created on each start; refresh does nothing while this is null, so it has to come before
        // the refresh below.
        serviceRequest = ServerConnectionManager.forFragment(11, this);

        listView = findFragmentView(R.id.prescriptions_list);

        View emptyView = findFragmentView(R.id.prescriptions_empty_view);
        listView.setEmptyView(emptyView);

        // A list kept from an earlier start is rebound instead of being fetched again.
        if (prescriptions == null)
        {
            refresh();
        }
        else
        {
            bindAdapter();
        }

        setupListeners();

        // Restarts the contextual mode after the view is rebuilt, using the positions saved in onStop.
        // checkedPositions must have been saved there first.
        if (multiChoiceListener.isActionModeActive())
        {
            // startActionMode leads to onPrepareActionMode, which also stores the mode through
            // setActionMode.
            actionMode = listView.startActionMode(multiChoiceListener);

            int count = listView.getCount();
            for (int i = 0; i < count; ++i)
            {
                // Positions absent from the saved array read as false, so they are unchecked.
                boolean checked = checkedPositions.get(i);
        		listView.setItemChecked(i, checked);
            }
        }
    }

    //---------------------------------------------------------------------------
    @Override
    public boolean onMenuItemSelected(int itemId)
    {
        // Opens the pharmacy change screen without waiting for a result; false is returned whether
        // or not the item matched.
        if (itemId == R.id.action_change_pharmacy)
        {
            Intent intent = new Intent(getActivity(), PxPharmacyChangeActivity.class);
            startActivity(intent);
        }

        return false;
    }


    //---------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();
        // Saved because the list's check state is lost when the view is rebuilt; onStart reapplies
        // it.
        checkedPositions = listView.getCheckedItemPositions();
	}

    //---------------------------------------------------------------------------
    @Override
    public void refresh()
    {
        // Does nothing before onStart has created the connection.
        if (serviceRequest != null) serviceRequest.request(R.string.url_current_prescriptions);
    }

    //---------------------------------------------------------------------------
    public String getRepeatReason(int position)
    {
        ResponseData data = prescriptions.get(position);
        return data.getString("CannotRequestReason");
    }

    //---------------------------------------------------------------------------
    public View getChildViewAt(int position)
    {
        // The ListView holds views only for visible rows, so the adapter position is shifted by
        // the first visible one; an off-screen position gives null.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    //---------------------------------------------------------------------------
    public ItemList<ResponseData> getCheckedPrescriptions()
    {
    	int count = listView.getCount();
    	ItemList<ResponseData> checkedRepeats = new ItemList<ResponseData>();
    	
    	// This also replaces the saved checkedPositions with the current states.
    	checkedPositions = listView.getCheckedItemPositions();
    	
		// Walks every list position rather than the sparse array's keys, so the result keeps list
		// order; for example, checks made at 3 and then 1 give items 1 and 3.
		for (int i = 0; i < count; ++i)
		{
			if (checkedPositions.get(i))
			{
				ResponseData repeat = prescriptions.get(i);
				checkedRepeats.add(repeat);
			}
		}

		return checkedRepeats; 
    }

    //---------------------------------------------------------------------------
    public void handleResponse(ResponseData data)
    {
	        // Scans the reply's children once. Message keeps the last success text, each Repeat
	        // counts as a success or adds a failed drug name, Error keeps the last error text, and
	        // any other tag is only logged.
	        ItemList<String> repeatErrors = new ItemList<String>();

	        int successful = 0;
	        String errorIndicator = null;
	        String successMessage = null;
	        
	    	for(ResponseData response : data.getChildren())
	    	{
		        if(response.hasTagName("Message"))
		        {
	                    successMessage = response.getText();
		        }
		        else if(response.hasTagName("Repeat"))
		        {
	                    if (collectRepeatError(response, repeatErrors))
	                    {
	                        ++successful;
	                    }
		        }
		        else if(response.hasTagName("Error"))
		        {
	                    errorIndicator = response.getText();
		        }
		        else
		        {
	                    TppLog.logDebug("Drug", "Unexpected tag name : " + response.getTagName());
		        }
	        }

            FragmentManager manager = getFragmentManager();
            
            // A top-level Error wins: only its dialog appears, and success and per-drug failure
            // reports are skipped.
            if(!StringUtils.isNullOrEmpty(errorIndicator))
            {
                ErrorDialog errorDialog = new ErrorDialog(getString(R.string.prescriptions_fragment_error), errorIndicator);
                errorDialog.show(manager, null);
            }
            else
            {
	            // When at least one repeat succeeded, a server message is shown in a dialog;
	            // without one, a short toast shows the request-sent title.
	            if(successful > 0)
	            {
		                if(!StringUtils.isNullOrEmpty(successMessage))
		                {
                            //Alert within dialog
                                String title = getString(R.string.prescriptions_fragment_request_sent);
                                ErrorDialog errDialog = new ErrorDialog(title, successMessage);
                                errDialog.show(manager);
		                }
		                else
		                {
                            //Toast
                                String message = getString(R.string.prescriptions_fragment_request_sent);
                                Toaster.showShort(getActivity(), message);
		                }
	            }
	
	            // Failures are reported even when some repeats succeeded; for example, two
	            // repeats, one with an Error and one without, give successful 1, a success notice
	            // and this dialog listing one name.
	            if (!repeatErrors.isEmpty())
	            {
	            	StringBuilder msg = new StringBuilder();
	        		String title =  getString(R.string.prescriptions_fragment_repeats_not_requested);
	
	        		msg.append(title);
	        		msg.append("\n");
	
	        		// The message is the heading line followed by one line per failed drug name,
	        		// each ending in a newline.
	        		int errorCount = repeatErrors.size();
	            	for (int i = 0; i < errorCount; ++i)
	            	{
	            		String error = repeatErrors.get(i);
	            		msg.append(error);
	            		msg.append("\n");
	            	}
	        		String errorMsg = msg.toString();
	
	                title = getString(R.string.prescriptions_fragment_error);
	                ErrorDialog errDialog = new ErrorDialog(title, errorMsg);
	                errDialog.show(manager);
	            }
            }
    }

    //---------------------------------------------------------------------------
    public void requestSelectedRepeats()
    {
    	ItemList<ResponseData> checked = getCheckedPrescriptions();

    	// With nothing checked, the user gets a prompt toast and no request is sent.
    	if (ItemList.isNullOrEmpty(checked))
    	{
    		String msg = getString(R.string.prescriptions_fragment_select_repeat);
            Toaster.showShort(getActivity(), msg);
    	}
    	else
    	{
	    	int count = checked.size();

            // One extra slot holds the trailing Notes pair; for example, three checked drugs give
            // the names Drug, Drug, Drug, Notes.
            String[] tagNames = new String[count + 1];
            String[] tagValues = new String[count + 1];
	
	    	for (int i = 0; i < count; ++i)
	    	{
	    		ResponseData repeat = checked.get(i);
	    		
	    		String id = repeat.getString("ID");

                tagNames[i] = "Drug";
                tagValues[i] = id;
	    	}

            // Notes is always sent, with an empty value.
            tagNames[count] = "Notes";
            tagValues[count] = "";

            // The server's reply comes back through apply.
            serviceRequest.execute(R.string.url_request_drug, tagNames, tagValues);
    	}
    }

    //---------------------------------------------------------------------------
    public void setActionMode(ActionMode mode)
    {
    	actionMode = mode;
    }

    //---------------------------------------------------------------------------
    public void uncheckItem(int position)
    {
    		listView.setItemChecked(position, false);
    }

    //---------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
	
	    // Only request code 0 with RESULT_OK is handled, and the list is refetched even when no
	    // intent came back.
	    if (requestCode == 0 && resultCode == Activity.RESULT_OK)
	    {
	        if (intent != null)
	        {
	            handleResponseIntent(intent);
	        }
	
	        refresh();
	    }
	}
	//---------------------------------------------------------------------------
	@Override
	public void apply(ServerConnectionManager conn, ResponseData data) {
		// Dispatches on the reply's root tag; a reply with neither expected tag is only logged.
		if (data.hasTagName("CurrentPrescriptions")) 
		{
	        showPrescriptions(data);
		}
		else if (data.hasTagName("RepeatItemOrderConfirmation"))
		{
			handleRepeatOrderConfirmation(data);
		}
		else
		{
	        TppLog.logDebug("Drug", "Unexpected response tagName = " + data.getTagName());
		}
	}

    @Override
    public void showContent(ServerConnectionManager manager) {
        // The progress dialog is found by the same tag showIndicator uses, so this dismisses the
        // one it opened.
        ProgressDialogFragment.dismissByTag(getFragmentManager(), "px.app.fennera.prescriptions_progress_dialog");
    }

    @Override
    public void showIndicator(ServerConnectionManager manager) {
        // showOrUpdate reuses a dialog already shown under this tag instead of stacking another.
        ProgressDialogFragment.showOrUpdate(getFragmentManager(),
                "px.app.fennera.prescriptions_progress_dialog",
                getString(R.string.prescriptions_fragment_progress));
    }
}

/*
 * Lists pharmacies fetched from the server, marks the current one, and opens a details screen for
 * a tapped pharmacy. onStart creates the server connection, sets the progress text, and fetches
 * the list unless one is already held. apply either builds the adapter from the reply or shows an
 * error dialog. When the details screen returns result code 101, the held list is dropped and
 * fetched again under a refreshing message.
 */
package px.app.fennera.screen.prescriptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import px.app.fennera.PxPharmacyDetailsActivity;
import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.ErrorDialog;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;

public class PxPharmacyChangeActivity  extends BaseActivity implements RequestHandler
{
    private ServerConnectionManager serviceRequest = null;
    
    /**
     * Null until the first list reply, and reset to null before a refetch.
     */
    private ItemList<ResponseData> pharmacies = null;
    private ResponseData currentPharmacy = null;

    private ListView listView = null;
    private PharmacyListAdapter adapter = null;
    /**
     * Progress text read by showIndicator; it is set before each request so the dialog says which
     * fetch is running.
     */
    private String message = null;
    
    //---------------------------------------------------------------------------
    private void showError(ResponseData node)
    {
        // Nothing is shown when the reply carries no description.
        String errorDescription = node.getString("erD");
        if (!StringUtils.isNullOrEmpty(errorDescription))
        {
            String title = getString(R.string.pharmacy_change_activity_request_failed);
            ErrorDialog errDialog = new ErrorDialog(title, errorDescription);
            errDialog.show(getSupportFragmentManager());
        }
    }

    //---------------------------------------------------------------------------
    private void loadPharmacies(ResponseData node)
    {
        // This node's text is the code PharmacyListAdapter compares each row against.
        currentPharmacy =  node.getChildByTag("cuCo");
        pharmacies = node.getChildrenByTag("ph");

        showPharmacyList();
    }

    //---------------------------------------------------------------------------
    private void requestPharmacyList()
    {
        // Does nothing until onStart has created the connection.
        if (serviceRequest != null) serviceRequest.request(R.string.url_change_pharmacy);
    }

    //---------------------------------------------------------------------------
    private void showPharmacyList()
    {
        // A new adapter is built for each reply instead of updating the old one in place.
        adapter = new PharmacyListAdapter(this, R.layout.pharmacy_list_layout, pharmacies, currentPharmacy);
        listView.setAdapter(adapter);
    }

    //---------------------------------------------------------------------------
    private void setupActionBar()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //---------------------------------------------------------------------------
    private void setupListListeners()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ResponseData pharmacy = pharmacies.get(position);
                Intent intent = new Intent(PxPharmacyChangeActivity.this, PxPharmacyDetailsActivity.class);
                intent.putExtra("px.app.fennera.pharmacies_pharmacy_tag", pharmacy );
                // The whole current pharmacy node is sent under this extra, not a separate code
                // string.
                intent.putExtra("px.app.fennera.pharmacies_current_pharmacy_code", currentPharmacy );
                startActivityForResult(intent, 0);
            }
        });

        listView.setLongClickable(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
    }

    //----------------------------------------------------------------------------
    public String getMessage()
    {
        return message;
    }

    //----------------------------------------------------------------------------
    public void setMessage(String newMessage)
    {
        this.message = newMessage;
    }

    //----------------------------------------------------------------------------
    @Override
    public void apply(ServerConnectionManager service, ResponseData data) 
    {
        // Replies with any other root tag are ignored without logging.
        if (data.hasTagName("avCoPh"))
        {
            loadPharmacies(data);
        }
        else if (data.hasTagName("erPhRq"))
        {
            showError(data);
        }
    }

    @Override
    public void showContent(ServerConnectionManager manager) {
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.pharmacies_progress_dialog");
    }

    @Override
    public void showIndicator(ServerConnectionManager manager) {
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(), "px.app.fennera.pharmacies_progress_dialog", getMessage());
    }


    //---------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode , int responseCode , Intent intent)
    {
        super.onActivityResult(requestCode, responseCode, intent);

        // Only result code 101 for request 0 triggers a refetch; any other result leaves the list
        // as it is.
        if (requestCode == 0 && responseCode == 101)
        {
            pharmacies = null;
            currentPharmacy = null;
            // Set before the request so the progress dialog shows the refreshing text instead of
            // the initial one.
            setMessage(getString(R.string.pharmacy_change_activity_refreshing_list));
            requestPharmacyList();
        }
    }

    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy_change);
        setupActionBar();

        listView = findView(R.id.pharmacy_list_view);

        View emptyView = findView(R.id.pharmacy_empty_view);
        listView.setEmptyView(emptyView);
    }

    //----------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.pharmacy_change, menu);
        return true;
    }

    //----------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home: finish(); return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------
    @Override
    protected void onStart() 
    {
        super.onStart();
        serviceRequest = ServerConnectionManager.forActivity(14, this);

        // Reset on each start, replacing any refreshing message left from an earlier refetch.
        setMessage(getString(R.string.pharmacy_change_activity_finding_pharmacies));
        
        // A list held from an earlier start is shown again without a new request.
        if (pharmacies == null)
        {
            requestPharmacyList();
        }
        else
        {
            showPharmacyList();
        }

        // The click listener is attached again on each start, after the adapter has been chosen.
        setupListListeners();
    }
}

/*
 * Displays one repeat drug passed in by PrescriptionsFragment and lets the user order it. onCreate
 * reads the drug and an optional nominated pharmacy from the intent and fills the fixed fields. It
 * then appends rows to a table: the cannot-request reason, one link per drug name part, and the
 * pharmacy. Ordering goes through a confirmation dialog, whose positive button sends the request
 * and shows progress. The server's reply is then returned to the caller as the activity result and
 * the activity closes.
 */
package px.app.fennera.screen.prescriptions;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.ActivityCallback;
import app.fennera.support.TppLog;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public final class PxDrugDetailsActivity extends BaseActivity implements RequestHandler, ActivityCallback {

    /**
     * Taken from the launching intent in onCreate; the populate and request steps all read from
     * it.
     */
    private ResponseData drugNode = null;
    /**
     * Stays null without a pharmacy extra, and then no pharmacy row is added.
     */
    private String      pharmacyName = null;

    private TextView quantityView = null;
    private TextView doseView = null;
    private TextView lastIssuedView = null;
    private TextView issuesLeftView = null;

    private ServerConnectionManager serviceRequest = null;

    //---------------------------------------------------------------------------
    private void showNominatedPharmacy()
    {
        // Adds to the same table as the reason and link rows, so rows appear in the order
        // populateDetails adds them.
        TableLayout slotsTable = findView(R.id.table_slots);
        TextView pharmacyText = new TextView(this);

        pharmacyText.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
        pharmacyText.setText(getString(R.string.nominated_pharmacy_details) + " " + pharmacyName);
        slotsTable.addView(pharmacyText);
    }

    //---------------------------------------------------------------------------
    private void bindViews()
	{
        quantityView = findView(R.id.drug_details_text_quantity);
        doseView = findView(R.id.drug_details_text_dose);
        lastIssuedView = findView(R.id.drug_details_text_last_issued);
        issuesLeftView = findView(R.id.drug_details_issues_left);
	}

    //---------------------------------------------------------------------------
    private String getCannotRequestReason()
    {
        return drugNode.getString("CannotRequestReason");
    }

    //---------------------------------------------------------------------------
    private String getDrugName()
    {
        return drugNode.getString("DrugName");
    }

    //---------------------------------------------------------------------------
    private CharSequence formatDate(String dateString) {
        // Reads the first eight characters as four year digits, two month digits and two day
        // digits, so month digits 03 become Calendar month 2. Empty or null input gives empty
        // text, and a shorter string is logged and also gives empty text.
        if (StringUtils.isNullOrEmpty(dateString)) return "";

        try {
            String year = dateString.substring(0,4);
            String month = dateString.substring(4,6);
            String day = dateString.substring(6,8);
            int y = Integer.parseInt(year);
            int m = Integer.parseInt(month)-1;
            int d = Integer.parseInt(day);

            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance keeps the current time of day, but only the date part is
            // formatted.
            cal.set(y, m, d);
            
            // Formats as a two-digit day, an abbreviated month name and a four-digit year.
            return DateFormat.format("dd MMM yyyy", cal.getTime());
    	} catch (IndexOutOfBoundsException ex) 
    	{
    	    TppLog.logException(ex);
    	    return "";
    	}
    	
    }


    //---------------------------------------------------------------------------
    private void sendRepeatRequest()
    {
        String drugID = drugNode.getString("ID");
        // Sends one Drug id with an empty Notes, the same pair shape PrescriptionsFragment uses
        // for several drugs.
        serviceRequest.request(R.string.url_request_drug, "Drug", drugID, "Notes", "");
    }

    //---------------------------------------------------------------------------
    private void setupActionBar()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //---------------------------------------------------------------------------
    private void requestRepeatConfirm()
    {
        // Checked before the dialog, so a drug with a reason only shows a toast and never reaches
        // the confirmation.
        if (validateRequestable())
        {
            String drugName = getDrugName();
            // This tag must match the one passed to CancelDialogFragment.attachListener in onCreate.
            // Otherwise a dialog restored after recreation no longer reports back to this
            // activity.
            new CancelDialogFragment(this,
                                     getString(R.string.drug_details_activity_confirm_prescription), //Title
                                     getString(R.string.action_request_repeat) + " " + drugName + "?", //Message
                                     getString(R.string.action_request_repeat), //Positive
                                     getString(R.string.drug_details_activity_cancel)) // Negative
                        .show(getSupportFragmentManager(), "px.app.fennera.drug_detail_request_confirm");
        }
    }

    //---------------------------------------------------------------------------
    private boolean validateRequestable()
    {
        // A non-empty reason both blocks the request and is shown to the user.
        String reason = getCannotRequestReason();
        if (!StringUtils.isNullOrEmpty(reason))
        {
            Toaster.showShort(this, reason);
            return false;
        }
        return true;
    }

    //----------------------------------------------------------------------------
    public void addNhsLinks(String joinedNames)
    {
        // Splits the joined names and adds one centred, clickable row per part, linking to the
        // medicine base URL followed by that part decoded and then URL-encoded; the visible link
        // text is the part unchanged.
        TableLayout slotsTable = findView(R.id.table_slots);
        String baseurl =  getString(R.string.nhs_medicine_url);

        String[] parts = StringUtils.split(joinedNames);
        for (String part : parts)
        {
            String escapedName = null;
            try 
            {
                String decoded = StringUtils.decode(part);
                // The part is decoded to plain text first and then encoded for the URL, where
                // URLEncoder turns spaces into plus signs.
                escapedName = URLEncoder.encode(decoded, "UTF-8");
    		} catch (UnsupportedEncodingException ex) 
    		{
    		    TppLog.logException(ex);
    		}
    
            String url = baseurl + escapedName;
    
            // The markup is parsed by Html.fromHtml, and the LinkMovementMethod set below makes
            // the anchor open on tap.
            String link = "<large><a href='" + url + "'>" + part + "</a></large>";
            Spanned linkText = Html.fromHtml(link);
    
            TextView linkView = new TextView(this);

            linkView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
            linkView.setClickable(true);
            linkView.setText(linkText);
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
            linkView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            linkView.setPadding(0,20,0,20);
    
            slotsTable.addView(linkView);
        }
    }

    //----------------------------------------------------------------------------
    public void populateDetails()
    {
        String drugName = getDrugName();
        String tokenised = StringUtils.tokenise(drugName, null);

        setTitle(tokenised);

    	String quantity = drugNode.getString("Quantity");
        String dose = drugNode.getString("Dose");
        String issues = drugNode.getString("IssuesRemaining");

        // A missing value is shown as the literal text None.
        if (StringUtils.isNullOrEmpty(issues)) issues = "None";
        
        Spanned issuesFormatted = Html.fromHtml(issues);
        
        String lastIssuedString = drugNode.getString("DateLastIssued");
        CharSequence lastIssued = formatDate(lastIssuedString);

    	quantityView.setText(quantity);
    	doseView.setText(dose);
    	issuesLeftView.setText(issuesFormatted);
    	lastIssuedView.setText(lastIssued);
         
    	String reason = getCannotRequestReason();
    	// The reason row is added before the links and the pharmacy row, which fixes their order
    	// in the table.
    	if (!StringUtils.isNullOrEmpty(reason))
    	{
                TableLayout slotsTable = findView(R.id.table_slots);
                TextView reasonText = new TextView(this);

                reasonText.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                reasonText.setText(reason);
                slotsTable.addView(reasonText);    	    
    	}

    	// The untokenised name goes to the links, which split it into parts themselves.
    	addNhsLinks(drugName);

        if (!StringUtils.isNullOrEmpty(pharmacyName)){
            showNominatedPharmacy();
        }

    }

    //----------------------------------------------------------------------------
    @Override
    public void onPositiveButton(BaseDialogFragment dialog, String tag) 
    {
    	
        // The tag is not checked: the confirmation dialog is the only dialog this activity
        // creates.
        sendRepeatRequest();

        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(),
                "px.app.fennera.drug_details_progress_dialog",
                getString(R.string.drug_details_activity_requesting));
    }

    //---------------------------------------------------------------------------
    @Override
    public void onNegativeButton(BaseDialogFragment dialog, String tag) 
    {
        //Do nothing
    }

    //---------------------------------------------------------------------------
    @Override
    public void apply(ServerConnectionManager service, ResponseData data) {
        // Every reply, whatever its tag, is passed back under the action
        // PrescriptionsFragment.handleResponseIntent checks, and the activity finishes; reporting
        // the outcome is left to that fragment.
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.drug_details_progress_dialog");

        Intent responseIntent = new Intent("px.app.fennera.action.handle_drug_response");
        responseIntent.putExtra("px.app.fennera.drug_response", data);

        setResult(RESULT_OK, responseIntent);
        finish();

    }

    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_details);
        setupActionBar();

        CancelDialogFragment.attachListener(this, "px.app.fennera.drug_detail_request_confirm");

        bindViews();

        Intent intent = getIntent();	
        // Must be read before populateDetails, which reads drugNode throughout.
        drugNode = intent.getParcelableExtra("px.app.fennera.prescriptions_drug_tag");

        ResponseData pharmacy = intent.getParcelableExtra("px.app.fennera.prescriptions_pharmacy_tag");
        // Only the pharmacy node's text is kept, for display.
        if(pharmacy != null){
            pharmacyName = pharmacy.getText();
        }

        populateDetails();
    }

    //----------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.drug_details, menu);
        return true;
    }

    //---------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_request_single_drug:
                requestRepeatConfirm();
                return true;

            case android.R.id.home:
                {
                    // Up returns to the main drawer activity; CLEAR_TOP removes activities above
                    // an existing instance instead of stacking a new one.
                    Intent intent = new Intent(this, PxMainDrawerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    //---------------------------------------------------------------------------
    @Override
    protected void onStart() 
    {
        super.onStart();
        // Created on each start rather than in onCreate; sendRepeatRequest uses this connection.
        serviceRequest = ServerConnectionManager.forActivity(4, this);
    }
}

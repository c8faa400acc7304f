/*
 * Shows one pharmacy passed in the intent, marks whether its code matches a current-pharmacy code
 * also passed in, and lets the user send that pharmacy's action to the server. onCreate binds the
 * views, reads both parcelable extras and fills the screen. onStart creates the connection
 * manager, the action button sends the request, and apply handles the reply. The fields set once
 * in loadPharmacyDetails are read again by the button handler.
 */
package px.app.fennera;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import px.app.fennera.screen.BaseActivity;
import app.fennera.support.TppLog;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public class PxPharmacyDetailsActivity extends BaseActivity implements RequestHandler {
    private ServerConnectionManager requestHelper = null;

    /**
     * Both are set from intent extras in onCreate and are dereferenced in loadPharmacyDetails, so
     * both extras must be present.
     */
    private ResponseData pharmacy = null;
    private ResponseData currentPharmacy = null;
    private String pharmacyName = null;
    private String street = null;
    private String locality = null;
    private String town = null;
    private String postcode = null;
    private String distance = null;
    private String orgCode = null;
    /**
     * Sent unchanged as the PharmacyAction parameter when the button is pressed.
     */
    private String pharmacyAction = null;

    /**
     * Becomes true only when the codes match, and decides both the status text and the button
     * text.
     */
    private boolean isCurrentPharmacy = false;

    private TextView pharmacyNameView = null;
    private TextView streetView = null;
    private TextView localityView = null;
    private TextView townView = null;
    private TextView postcodeView = null;
    private TextView distanceView = null;
    private TextView statusView = null;

    private Button actionButton = null;

    private void bindViews() {
        pharmacyNameView = findView(R.id.textViewPharmacyNameData);
        streetView = findView(R.id.textViewPharmacyStreetData);
        localityView = findView(R.id.textViewPharmacyLocalityData);
        townView = findView(R.id.textViewPharmacyTownData);
        postcodeView = findView(R.id.textViewPharmacyPostcodeData);
        distanceView = findView(R.id.textViewPharmacyDistanceData);
        statusView = findView(R.id.textViewPharmacyStatusData);

        actionButton = findView(R.id.buttonPharmacyAction);
    }

    /**
     * Null or empty text removes the view from the layout with GONE instead of leaving a blank
     * line. Otherwise the view is made visible again in case it was hidden earlier.
     */
    private void setTextOrHide(TextView view, String text) {
        if (StringUtils.isNullOrEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private void setButtonText(Button button, String text) {
        if (StringUtils.isNullOrEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(text);
        }
    }

    /**
     * Returns the yes string when isCurrentPharmacy is set, otherwise the no string.
     */
    private String getStatusText() {
        String status = this.getString(R.string.book_appointment_activity_no);
        if (isCurrentPharmacy) {
            status = this.getString(R.string.book_appointment_activity_yes);
        }
        return status;
    }

    /**
     * Returns the choose text when this is not the current pharmacy and the remove text when it
     * is.
     */
    private String getActionButtonText() {
        String actionText = this.getString(R.string.pharmacy_details_choose);
        if (isCurrentPharmacy) {
            actionText = this.getString(R.string.pharmacy_details_remove);
        }
        return actionText;
    }

    /**
     * Must run after bindViews and after both extras are read, because it writes into the bound
     * views and reads from pharmacy and currentPharmacy.
     */
    private void loadPharmacyDetails() {
        pharmacyName = pharmacy.getString("phNm");
        street = pharmacy.getString("phSt");
        locality = pharmacy.getString("phLo");
        town = pharmacy.getString("phTw");
        postcode = pharmacy.getString("phPc");
        distance = pharmacy.getString("phDi");
        orgCode = pharmacy.getString("phOr");
        pharmacyAction = pharmacy.getString("PharmacyAction");

        TppLog.logMessage("orgCode: + " + orgCode + " currentPharmacyCode: " + currentPharmacy);

        // The match ignores case and needs both codes non-empty. For example, orgCode ab12 and
        // current code AB12 count as the current pharmacy, but an empty current code never does.
        String currentPharmacyCode = currentPharmacy.getText();
        if (!StringUtils.isNullOrEmpty(orgCode) && !StringUtils.isNullOrEmpty(currentPharmacyCode) && orgCode.equalsIgnoreCase(currentPharmacyCode)) {
            isCurrentPharmacy = true;
        }

        setTextOrHide(pharmacyNameView, pharmacyName);
        setTextOrHide(streetView, street);
        setTextOrHide(localityView, locality);
        setTextOrHide(townView, town);
        setTextOrHide(postcodeView, postcode);
        setTextOrHide(distanceView, distance);
        setTextOrHide(statusView, getStatusText());
        setButtonText(actionButton, getActionButtonText());
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews so that the view lookups find their views.
        setContentView(R.layout.activity_pharmacy_details);

        setupActionBar();
        bindViews();

        Intent intent = getIntent();
        pharmacy = intent.getParcelableExtra("px.app.fennera.pharmacies_pharmacy_tag");
        // This extra is read as a response whose text is used as the current pharmacy code.
        currentPharmacy = intent.getParcelableExtra("px.app.fennera.pharmacies_current_pharmacy_code");
        loadPharmacyDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.px_pharmacy_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow closes this screen and returns to whatever launched it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The manager is rebuilt on every start, so actionPressed depends on onStart having run
        // first.
        requestHelper = ServerConnectionManager.forActivity(15, this);
    }

    @Override
    public void apply(ServerConnectionManager connection, ResponseData data) {
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.update_pharmacy_progress_dialog");

        String message = this.getString(R.string.pharmacy_details_update_fail);

        // A false erCo flag counts as success, and only then is result 101 set, so after a failure
        // the screen finishes with the default result.
        boolean success = !data.getBoolean("erCo");
        if (success) {
            message = this.getString(R.string.pharmacy_details_update_success);
            setResult(101);
        }

        // The toast is shown for both outcomes, and the screen then closes either way.
        Toaster.showShort(this, message);
        finish();
    }

    /**
     * Takes a View so it can act as a click handler. It sends the stored action, then shows the
     * progress dialog that apply later dismisses by tag.
     */
    public void actionPressed(View view) {
        requestHelper.request(R.string.url_change_pharmacy, "PharmacyAction", pharmacyAction);
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(), "px.app.fennera.update_pharmacy_progress_dialog", getString(R.string.pharmacy_details_updating));
    }
}

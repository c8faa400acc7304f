/*
 * Lets the user send changes to their address, phone numbers and email. onCreate inflates an
 * address layout chosen by country (CN or other) into the address container, then binds every
 * field; an id that is not found leaves its field null, and getEditableText turns that into empty
 * text. On the send action, submitChanges builds a parameter map from each field group that has
 * input. It posts that map through the ServerConnectionManager created in onStart, or shows a
 * toast when nothing was entered. apply reads the reply and shows a general error, a success
 * message or the distinct field error messages.
 */
package px.app.fennera.screen.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppEnvironment;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public final class PxUpdateDemographicsActivity extends BaseActivity implements RequestHandler
{
    private ServerConnectionManager request = null;

    // Address fields
    private EditText houseNumberField = null;
    private EditText houseNameField = null;
    private EditText roadField = null;
    private EditText localityField = null;
    private EditText townField = null;
    private EditText countyField = null;
    private EditText postcodeField = null;
    private CheckBox homeAddressCheckBox = null;
    // Fields for China
    private EditText neighbourhoodField = null;
    private EditText communityField = null;

    // Phone number fields
    private EditText homePhoneField = null;
    private EditText mobilePhoneField = null;
    private EditText workPhoneField = null;
    private CheckBox allowSmsCheckBox = null;

    // Email field
    private EditText emailField = null;

    /**
     * A group is sent only when at least one of its fields has text. When it is sent, every key
     * goes out, with empty fields as empty strings. County is not part of the check: a county
     * entered on its own adds nothing and returns false.
     */
    private boolean addAddressFields(HashMap<String, String> parameters) {
        Editable houseNumber = getEditableText(houseNumberField);
        Editable houseName   = getEditableText(houseNameField);
        Editable road        = getEditableText(roadField);
        Editable locality    = getEditableText(localityField);
        Editable town        = getEditableText(townField);
        Editable county      = getEditableText(countyField);
        Editable postcode    = getEditableText(postcodeField);
        // CN fields
        Editable neighbourhood = getEditableText(neighbourhoodField);
        Editable community   = getEditableText(communityField);
        boolean hasAddressInfo = houseNumber.length() > 0
                || houseName.length() > 0
                || road.length() > 0
                || locality.length() > 0
                || town.length() > 0
                || postcode.length() > 0
                // Fields for CN
                || neighbourhood.length() > 0
                || community.length() > 0;
        if (hasAddressInfo) {
            parameters.put("HouseNumber", houseNumber.toString());
            parameters.put("HouseName", houseName.toString());

            parameters.put("StreetName", road.toString());
            parameters.put("Locality", locality.toString());
            parameters.put("Town", town.toString());
            parameters.put("County", county.toString());
            parameters.put("PostCode", postcode.toString());
            // CN fields
            parameters.put("Neighbourhood", neighbourhood.toString());
            parameters.put("Community", community.toString());


            // HomeAddress is sent as 'on' only when the box is checked; otherwise the key is left
            // out.
            if (homeAddressCheckBox.isChecked()) {
                parameters.put("HomeAddress", "on");
            }
        }
        return hasAddressInfo;
    }

    /**
     * Returns whether an email was typed; without one, no EmailAddress key is added.
     */
    private boolean addEmailField(HashMap<String, String> parameters) {
        Editable email = getEditableText(emailField);
        boolean hasEmailInfo = email.length() > 0;
        if (hasEmailInfo) {
            parameters.put("EmailAddress", email.toString());
        }
        return hasEmailInfo;
    }

    /**
     * Follows the same rule as the address group: any one of the three numbers causes all three to
     * be sent. UseForSMS is added as 'on' only when its box is checked.
     */
    private boolean addPhoneFields(HashMap<String, String> parameters) {
        Editable homePhone = getEditableText(homePhoneField);
        Editable mobilePhone = getEditableText(mobilePhoneField);
        Editable workPhone = getEditableText(workPhoneField);
        boolean hasPhoneInfo = homePhone.length() > 0
                || mobilePhone.length() > 0
                || workPhone.length() > 0;
        if (hasPhoneInfo) {
            parameters.put("HomePhone", homePhone.toString());
            parameters.put("MobilePhone", mobilePhone.toString());
            parameters.put("WorkPhone", workPhone.toString());
            if (allowSmsCheckBox.isChecked()) {
                parameters.put("UseForSMS", "on");
            }
        }
        return hasPhoneInfo;
    }

    /**
     * Must run before bindViews, because the address field ids exist only in the layout inflated
     * here. Passing a root to inflate attaches the new views to containerLayout.
     */
    private void inflateAddressLayout() {

        // Find the container layout object
        LinearLayout containerLayout = findViewById(R.id.address_layout);

        String country = AppEnvironment.getCountry();
        // If in China, use a Chinese layout;
        // otherwise load the standard layout
        if (country.equals("CN")) {
            getLayoutInflater().inflate(R.layout.update_address_entry_layout_cn, containerLayout);
        } else {
            getLayoutInflater().inflate(R.layout.update_address_entry_layout, containerLayout);
        }
    }

    /**
     * Searches the whole content view by id, so the same lookups serve either address layout.
     */
    private void bindViews() {
        // Address fields
        this.houseNumberField = findViewById(R.id.change_demo_edit_address_houseno);
        this.houseNameField = findViewById(R.id.change_demo_edit_address_housename);
        this.roadField = findViewById(R.id.change_demo_edit_address_road);
        this.localityField = findViewById(R.id.change_demo_edit_address_locality);
        this.townField = findViewById(R.id.change_demo_edit_address_town);
        this.postcodeField = findViewById(R.id.change_demo_edit_address_postcode);
        this.countyField = findViewById(R.id.change_demo_edit_address_county);
        this.homeAddressCheckBox = findViewById(R.id.change_demo_checkbox_home_address);
        // CN
        this.neighbourhoodField = findViewById(R.id.change_demo_edit_address_neighbourhood);
        this.communityField = findViewById(R.id.change_demo_edit_address_community);

        // Phone number fields
        this.homePhoneField = findViewById(R.id.change_demo_phone_home);
        this.mobilePhoneField = findViewById(R.id.change_demo_phone_mobile);
        this.workPhoneField = findViewById(R.id.change_demo_phone_work);
        this.allowSmsCheckBox = findViewById(R.id.change_demo_checkbox_allow_sms);

        // Email field
        this.emailField = findViewById(R.id.change_demo_edit_email);
    }

    // Allows to handle both the UI objects and the null pointer.
    private static Editable getEditableText(EditText editText) {
        // A missing view yields a new empty builder, so callers see a length of 0 and an empty
        // string instead of null.
        return (editText == null)
                ? new SpannableStringBuilder("")
                : editText.getText();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void submitChanges() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Non-short-circuit OR so that every group of fields is collected
        boolean hasInfo = addAddressFields(parameters)
                | addPhoneFields(parameters)
                | addEmailField(parameters);
        // Example: with only an email typed, the checks give false | false | true, so the request
        // carries just the EmailAddress parameter.
        if (hasInfo) {
            request.request(R.string.url_change_details, parameters);
        }
        else {
            Toaster.showShort(this, getString(R.string.change_demo_no_info_message));
        }
    }

    /**
     * A null Error element, or one with empty text, counts as no error.
     */
    public boolean isNoError(ResponseData error) {
        return error != null ? StringUtils.isNullOrEmpty(error.getText()) : true;
    }

    @Override
    public void apply(ServerConnectionManager request, ResponseData updateResult) {
        // A non-empty Error element stops processing with a general message; the element's own
        // text is not shown.
        ResponseData error = updateResult.getChildByTag("Error");
        // Do not continue if an error occurred
        if (!isNoError(error)) {
            Toaster.showShort(this, getString(R.string.change_demo_general_error_message));
            return;
        }

        // Collects the values of the Errors element's children, skipping empty ones and
        // duplicates, so two fields with the same message show it once. The order follows HashMap
        // key iteration, which is not fixed.
        ItemList<String> allErrors = new ItemList<String>();
        ResponseData specificErrors = updateResult.getChildByTag("Errors");
        if (specificErrors != null) {
            HashMap<String, String> map = specificErrors.getChildValues();
            for (String identifier : map.keySet()) {
                String errorMessage = map.get(identifier);
                if (!StringUtils.isNullOrEmpty(errorMessage)) {
                    if(!allErrors.contains(errorMessage)) {
                        allErrors.add(errorMessage);
                    }
                }
            }
        }

        // No specific errors means success. Otherwise each message goes on its own line in one
        // long toast; messages A and B give 'A\nB\n'.
        if (allErrors.isEmpty()) {
            Toaster.showShort(this, getString(R.string.change_demo_success_message));
        }
        else {
            StringBuilder errorText = new StringBuilder();
            for (int i = 0, n = allErrors.size(); i < n; i++) {
                errorText.append(allErrors.get(i));
                errorText.append("\n");
            }
            Toaster.showLong(this, errorText.toString());
        }
    }

    @Override
    public void showContent(ServerConnectionManager request) {
        // Uses the same tag as showIndicator, so the dialog shown there is the one dismissed here.
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.change_demo_progress");
    }

    @Override
    public void showIndicator(ServerConnectionManager request) {
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(), "px.app.fennera.change_demo_progress",
                getString(R.string.update_demographics_submit_changes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first, because the address container, the inflated layout and
        // the views bound next are all looked up in it.
        setContentView(R.layout.activity_update_demographics);
        setupActionBar();
        inflateAddressLayout();
        bindViews();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.update_demographics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            // Up navigation returns to the main drawer with CLEAR_TOP and sets no result.
            case android.R.id.home:
                Intent intent = new Intent(this, PxMainDrawerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.action_change_demo_send:
                submitChanges();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on each start with this activity as the handler. submitChanges calls it, so
        // sending depends on onStart having run.
        this.request = ServerConnectionManager.forActivity(12, this);
    }

    public String getRequestTitle(ServerConnectionManager request) {
        return null;
    }

    public String getRequestMessage(ServerConnectionManager request) {
        return null;
    }
}

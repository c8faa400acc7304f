/*
 * Fills the home screen from the home data held in AppContext. onStart first looks up every view,
 * then showHomeData walks the children of that data. Each known tag goes to a method that writes
 * patient, logged-in patient, recent logon, unit or banner details into the views. setFieldText
 * and setLabeledFieldText hide a view when its text is null or empty and show it otherwise, so
 * missing data removes lines instead of leaving blanks. Addresses go through bindAddress, whose
 * handling depends on whether AppEnvironment reports the country CN. The menu opens the
 * change-password screen for a result, where an OK result brings a success toast, or opens the
 * update-details screen.
 */
package px.app.fennera.screen.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import px.app.fennera.Address;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.DrawerFragment;

import app.fennera.support.AppContext;
import app.fennera.support.AppEnvironment;
import app.fennera.support.TppLog;
import app.fennera.support.ArrayUtils;
import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public final class PxHomeFragment extends DrawerFragment
{
    private TextView recentLogonTitleField = null;
    private TextView recentLogonInfoField = null;

    private TextView patientNameField = null;
    private TextView patientNhsNumberField = null;
    private TextView patientDobField = null;
    private TextView patientRoadField = null;
    private TextView patientLocalityField = null;
    private TextView patientTownField = null;
    private TextView patientPostcodeField = null;
    // CN FIELDS
    private TextView patientNeighbourhoodField = null;
    private TextView patientCommunityField = null;
    private TextView patientHouseNameField = null;

    /**
     * The logged-in title and details stay hidden unless showHomeData shows a PatientLoggedInInfo
     * item for a different patient.
     */
    private TextView loggedInTitleField = null;
    private LinearLayout loggedInDetails = null;
    private TextView loggedInNameField = null;
    private TextView loggedInRoadField = null;
    private TextView loggedInLocalityField = null;
    private TextView loggedInTownField = null;
    private TextView loggedInPostcodeField = null;
    // CN FIELDS
    private TextView loggedInNeighbourhoodField = null;
    private TextView loggedInCommunityField = null;
    private TextView loggedInHouseNameField = null;

    private TextView unitNameField = null;
    private TextView unitRoadField = null;
    private TextView unitLocalityField = null;
    private TextView unitTownField = null;
    private TextView unitPostcodeField = null;
    // CN FIELDS
    private TextView unitNeighbourhoodField = null;
    private TextView unitCommunityField = null;
    private TextView unitHouseNameField = null;

    private TextView unitMainTelephoneField = null;
    private TextView unitMainTelephone2Field = null;
    private TextView unitEmergencyTelephoneField = null;
    private TextView unitAppointmentsTelephoneField = null;
    private TextView unitPrescriptionsTelephoneField = null;

    /**
     * An optional field to show extra warning information to the patient
     */
    TextView systemWideWarningField = null;

    /**
     * Records whether the first General number has already taken the main telephone view, so the
     * next General number goes to the second view. showUnitInfo resets it at the start of each
     * unit.
     */
    private boolean mainTelephoneShown = false;

    private void openChangePassword() {
        Intent newScreen = new Intent(getActivity(), PxChangePasswordActivity.class);
        // Request code 0 must match the check in onActivityResult, which shows the success message.
        startActivityForResult(newScreen, 0);
    }

    /**
     * Looks up every view from the fragment's root view. getView is non-null only after
     * onCreateView, which is why this runs from onStart. It must run before any show method,
     * because they all write through these fields.
     */
    private void findViews() {
        View root = getView();

        this.patientNameField = root.findViewById(R.id.home_patient_name_field);
        this.patientNhsNumberField = root.findViewById(R.id.home_patient_nhs_number_field);
        this.patientDobField = root.findViewById(R.id.home_patient_dob_field);
        this.patientRoadField = root.findViewById(R.id.home_patient_address_field_road);
        this.patientLocalityField = root.findViewById(R.id.home_patient_address_field_locality);
        this.patientTownField = root.findViewById(R.id.home_patient_address_field_town);
        this.patientPostcodeField = root.findViewById(R.id.home_patient_address_field_postcode);
        // CN FIELDS
        this.patientNeighbourhoodField = root.findViewById(R.id.home_patient_address_field_neighbourhood);
        this.patientCommunityField = root.findViewById(R.id.home_patient_address_field_community);
        this.patientHouseNameField = root.findViewById(R.id.home_patient_address_field_house_name);


        this.loggedInTitleField = root.findViewById(R.id.home_logged_in_title_field);
        this.loggedInDetails = root.findViewById(R.id.home_logged_in_details);
        this.loggedInNameField = root.findViewById(R.id.home_logged_in_name_field);
        this.loggedInRoadField = root.findViewById(R.id.home_logged_in_address_field_road);
        this.loggedInLocalityField = root.findViewById(R.id.home_logged_in_address_field_locality);
        this.loggedInTownField = root.findViewById(R.id.home_logged_in_address_field_town);
        this.loggedInPostcodeField = root.findViewById(R.id.home_logged_in_address_field_postcode);
        // CN FIELDS
        this.loggedInNeighbourhoodField = root.findViewById(R.id.home_logged_in_address_field_neighbourhood);
        this.loggedInCommunityField = root.findViewById(R.id.home_logged_in_address_field_community);
        this.loggedInHouseNameField = root.findViewById(R.id.home_logged_in_address_field_house_name);

        this.unitRoadField = root.findViewById(R.id.home_unit_address_road);
        this.unitLocalityField = root.findViewById(R.id.home_unit_address_locality);
        this.unitTownField = root.findViewById(R.id.home_unit_address_town);
        this.unitPostcodeField = root.findViewById(R.id.home_unit_address_postcode);
        this.unitNameField = root.findViewById(R.id.home_unit_name);
        // CN FIELDS
        this.unitNeighbourhoodField = root.findViewById(R.id.home_unit_address_neighbourhood);
        this.unitCommunityField = root.findViewById(R.id.home_unit_address_community);
        this.unitHouseNameField = root.findViewById(R.id.home_unit_address_house_name);

        this.unitMainTelephoneField = root.findViewById(R.id.home_unit_telephone_main);
        this.unitMainTelephone2Field = root.findViewById(R.id.home_unit_telephone_main2);
        this.unitEmergencyTelephoneField = root.findViewById(R.id.home_unit_telephone_emergency);
        this.unitAppointmentsTelephoneField = root.findViewById(R.id.home_unit_telephone_appointments);
        this.unitPrescriptionsTelephoneField = root.findViewById(R.id.home_unit_telephone_prescriptions);

        this.recentLogonInfoField = root.findViewById(R.id.home_recent_logon_info);
        this.recentLogonTitleField = root.findViewById(R.id.home_recent_logon_title_field);

        this.systemWideWarningField = root.findViewById(R.id.system_wide_warning);

    }

    /**
     * Maps a Telephone type to its view. Example: the types General, Emergency, General fill the
     * main, emergency and main2 views in that order, and a further General also maps to main2.
     * Unknown types are logged and give null, which showTelephone treats as a signal to skip the
     * item.
     */
    private TextView telephoneViewFor(String type) {
        TextView field;
        if (type.equals("General")) {
            if (this.mainTelephoneShown) {
                // Assume this is the case where two telephone
                // numbers are sent with General type
                field = this.unitMainTelephone2Field;
            }
            else {
                field = this.unitMainTelephoneField;
                this.mainTelephoneShown = true;
            }
        }
        else if (type.equals("Emergency")) {
            field = this.unitEmergencyTelephoneField;
        }
        else if (type.equals("Appointments")) {
            field = this.unitAppointmentsTelephoneField;
        }
        else if (type.equals("Prescriptions")) {
            field = this.unitPrescriptionsTelephoneField;
        }
        else {
            TppLog.logDebug("Home", "Unexpected telephone type " + type);
            field = null;
        }
        return field;
    }

    /**
     * Writes an Address into the given views. For country CN all seven views are written, and an
     * empty house number falls back to the house name. For any other country the neighbourhood,
     * community and house views are hidden, and the street comes from getDisplayStreet.
     */
    private void bindAddress(Address address, TextView house, TextView neighbourhood, TextView community, TextView road, TextView locality,
                             TextView town, TextView postcode) {

        String neighbourhoodName = address.getNeighbourhood();
        String communityName = address.getCommunity();
        String localityName = address.getLocality();
        String townName = address.getPostTown();
        String code = address.getPostCode();

        String country = AppEnvironment.getCountry();
        if(country.equals("CN")) {

            String name = address.getHouseNumber();
            if(name.isEmpty()) {

                name = address.getHouseName();
            }

            String roadName = address.getRoad();

            setFieldText(house, code);
            setFieldText(neighbourhood, townName);
            setFieldText(community, localityName);
            setFieldText(road, roadName);
            setFieldText(locality, communityName);
            setFieldText(town, neighbourhoodName);
            setFieldText(postcode, name);
        }
        else {

            String roadStr = address.getDisplayStreet();

            // These three views are not written in this branch, so they are hidden rather than
            // left with layout or earlier content.
            neighbourhood.setVisibility(View.GONE);
            community.setVisibility(View.GONE);
            house.setVisibility(View.GONE);

            setFieldText(road, roadStr);
            setFieldText(locality, localityName);
            setFieldText(town, townName);
            setFieldText(postcode, code);
        }
    }
    /**
     * Does nothing when AppContext has no home data, which leaves every view as the layout or an
     * earlier run set it.
     */
    private void showHomeData() {
        ResponseData homeContent = AppContext.getInstance().getHomeData();
        if (homeContent == null) {
            return;
        }

        ArrayList<ResponseData> homePageItems = homeContent.getChildren();
        int n = homePageItems.size();
        boolean loggedInPatientShown = false;
        // Items are handled in the order the server sent them; an unknown tag is only logged.
        for (int i = 0; i < n; i++) {
            ResponseData pageItem = homePageItems.get(i);
            String tag = pageItem.getTagName();
            if (tag.equals("PatientInfo")) {
                showPatientInfo(pageItem);
            }
            else if (tag.equals("PatientLoggedInInfo") && isDifferentPatient(homeContent)) {
                showLoggedInInfo(pageItem);
                loggedInPatientShown = true;
            }
            else if (tag.equals("RecentLogonInfo")) {
                showRecentLogon(pageItem);
            }
            else if (tag.equals("UnitInfo")) {
                showUnitInfo(pageItem);
            }
            else if (tag.equals("MainPageBannerHtml")) {
                showBannerHtml(pageItem);
            }
            else {
                TppLog.logMessage("Unexpected tag " + tag);
            }
        }

        // Without a shown logged-in item, the title and details are hidden even if
        // showLoggedInInfo made them visible earlier.
        if (!loggedInPatientShown) {
            this.loggedInTitleField.setVisibility(View.GONE);
            this.loggedInDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the banner as HTML, and LinkMovementMethod makes its links clickable. An empty
     * banner leaves the warning view untouched, so its existing visibility stands.
     * Html.fromHtml(String) is deprecated, which explains the suppression.
     */
    @SuppressWarnings("deprecation")
    private void showBannerHtml(ResponseData pageItem) {
        String banner = pageItem.getText();
        if (!StringUtils.isNullOrEmpty(banner)) {
            systemWideWarningField.setText(Html.fromHtml(banner));
            systemWideWarningField.setMovementMethod(LinkMovementMethod.getInstance());
            systemWideWarningField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The date of birth is formatted with DATE exactness, and a missing date gives an empty
     * string, which hides the DOB view. The NHS number and DOB get their labels as a prefix: label
     * L and value V become 'L:  V'.
     */
    private void showPatientInfo(ResponseData patientInfo) {
        String patientName = patientInfo.getString("PatientName");
        String nhsNumber = patientInfo.getString("NhsNumber");
        FuzzyDate dateOfBirth = patientInfo.getFuzzyDate("DOB");
        String dobText = (dateOfBirth != null)
                ? FuzzyDate.formatWithExactness(dateOfBirth, FuzzyDate.DATE)
                : "";

        ResponseData address = patientInfo.getAddressElement();

        Address addr = new Address(address);
        bindAddress(addr, patientHouseNameField, patientNeighbourhoodField, patientCommunityField, patientRoadField, patientLocalityField, patientTownField, patientPostcodeField);
        setFieldText(patientNameField, patientName);
        setLabeledFieldText(patientNhsNumberField, nhsNumber, getString(R.string.home_fragment_nhs_number));
        setLabeledFieldText(patientDobField, dobText, getString(R.string.home_fragment_date_of_birth));
    }

    /**
     * Makes the section visible first, because showHomeData hides it whenever no such item
     * appears.
     */
    private void showLoggedInInfo(ResponseData loggedInInfo) {
        this.loggedInTitleField.setVisibility(View.VISIBLE);
        this.loggedInDetails.setVisibility(View.VISIBLE);

        String patientName = loggedInInfo.getString("PatientName");
        ResponseData address = loggedInInfo.getAddressElement();

        Address loggedInAddress = new Address(address);
        bindAddress(loggedInAddress, loggedInHouseNameField, loggedInNeighbourhoodField, loggedInCommunityField, loggedInRoadField, loggedInLocalityField, loggedInTownField, loggedInPostcodeField);
        setFieldText(this.loggedInNameField, patientName);

    }

    /**
     * Writes nothing unless both the last-logon stamp and the product are present. When either is
     * missing, the title and info views keep whatever state they had.
     */
    private void showRecentLogon(ResponseData recentLogonInfo) {
        String stamp = recentLogonInfo.getString("DtLastLoggedIn");
        if (StringUtils.isNullOrEmpty(stamp)) {
            return;
        }

        FuzzyDate lastLoggedIn = recentLogonInfo.getFuzzyDate("DtLastLoggedIn");
        String product = recentLogonInfo.getString("ProductLastLoggedIn");
        if (StringUtils.isNullOrEmpty(product)) {
            return;
        }

        setFieldText(this.recentLogonTitleField, getString(R.string.home_previous_logon_label_text));
        setFieldText(this.recentLogonInfoField, getString(R.string.home_previous_logon_info_text, product, lastLoggedIn));
    }

    /**
     * Prefixes a non-empty number with its type; for example, type Emergency with text 0123 gives
     * 'Emergency: 0123'. An empty number hides the view.
     */
    private void showTelephone(ResponseData source) {
        String type = source.getString("type");
        TextView telephoneField = telephoneViewFor(type);
        if (telephoneField == null) {
            return;
        }
        String number = source.getText();
        if (!StringUtils.isNullOrEmpty(number) && telephoneField != null) {
            number = type + ": " + number;
        }

        setFieldText(telephoneField, number);
    }
    /**
     * Shows the unit name, telephone numbers and address.
     * @param unitInfo A structure for the UnitInfo section
     */
    private void showUnitInfo(ResponseData unitInfo) {
        ArrayList<ResponseData> items = unitInfo.getChildren();
        int n = items.size();
        String unitName = "";
        Address unitAddress = null;
        // Reset for each unit, so the first General number in this unit takes the main view again.
        this.mainTelephoneShown = false;

        // Telephones are written as they are met. The name and address are collected and written
        // after the loop, and with several UnitAddress items the last one wins.
        for (int i = 0; i < n; i++) {
            ResponseData item = items.get(i);
            if (item.hasTagName("UnitName")) {
                unitName = item.getText();
            }
            else if (item.hasTagName("Telephone")) {
                showTelephone(item);
            }
            else if (item.hasTagName("UnitAddress")) {
                unitAddress = new Address(item);
            }
            else {
                TppLog.logMessage("Unexpected tag " + item.getTagName());
            }
        }
        // A unit sent without an address leaves the address fields as they are.
        if (unitAddress != null) {
            bindAddress(unitAddress, this.unitHouseNameField, this.unitNeighbourhoodField, this.unitCommunityField, this.unitRoadField, this.unitLocalityField, this.unitTownField, this.unitPostcodeField);
        }
        // Without a UnitName item the name stays empty, which hides the name view.
        setFieldText(this.unitNameField, unitName);
    }


    /**
     * Compares the PatientName of the first PatientInfo child with that of the first
     * PatientLoggedInInfo child, exactly and case-sensitively. Missing elements or empty names
     * count as the same patient, which keeps the logged-in section hidden.
     */
    private boolean isDifferentPatient(ResponseData homeContent) {
        ItemList<ResponseData> patientInfoElements = homeContent.getChildrenByTag("PatientInfo");
        ItemList<ResponseData> loggedInPatientInfoElements = homeContent.getChildrenByTag("PatientLoggedInInfo");
        if (ArrayUtils.isEmpty(patientInfoElements) || ArrayUtils.isEmpty(loggedInPatientInfoElements)) {
            return false;
        }

        ResponseData patientInfo = patientInfoElements.first();
        ResponseData loggedInPatientInfo = loggedInPatientInfoElements.first();
        String patientName = patientInfo.getString("PatientName");
        String loggedInPatientName = loggedInPatientInfo.getString("PatientName");
        if (StringUtils.isNullOrEmpty(patientName) || StringUtils.isNullOrEmpty(loggedInPatientName)) {
            return false;
        }

        // Note that there is no applicable trimming
        return !(patientName.equals(loggedInPatientName));
    }

    /**
     * Passing a null label shows the text on its own.
     */
    private void setFieldText(TextView field, CharSequence text) {
        setLabeledFieldText(field, text, null);
    }

    /**
     * Visibility is set on every call, so a view shown earlier is hidden again when the new text
     * is empty. The label is joined with a colon and two spaces.
     */
    private void setLabeledFieldText(TextView field, CharSequence text, String label) {
        if (StringUtils.isNullOrEmpty(text)) {
            field.setVisibility(View.GONE);
        }
        else {
            field.setVisibility(View.VISIBLE);

            CharSequence message = text;
            if (!StringUtils.isNullOrEmpty(label)) {
                message = label + ":  " + message;
            }
            field.setText(message);
        }
    }

    /**
     * Started without a result, so no toast follows when it closes.
     */
    private void openUpdateDemographics() {
        Intent updateActivity = new Intent(getActivity(), PxUpdateDemographicsActivity.class);
        startActivity(updateActivity);
    }

    /**
     * Views are looked up and refilled on every start, so returning from the change-password or
     * update screens redraws them from the current AppContext data.
     */
    @Override
    public void onStart() {
        super.onStart();

        findViews();
        showHomeData();
    }

    /**
     * Returns true for the two handled items; unknown ids are reported through TppLog and return
     * false.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id)
        {
            case R.id.action_change_password:
                openChangePassword();
                break;
            case R.id.action_update_demographic_details:
                openUpdateDemographics();
                break;
            default:
                TppLog.reportUnexpectedActionId(id);
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 0 shows the toast. PxChangePasswordActivity sets
        // RESULT_OK when its change succeeds.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Toaster.showLong(getActivity(), getString(R.string.change_pass_success));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public int getMenuResId() {
        return R.menu.home_fragment;
    }
}

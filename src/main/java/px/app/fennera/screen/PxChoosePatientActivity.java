/*
 * Lets the user pick which patient to act for from a list the server sent, then posts the chosen
 * patient's id. readPatients parses the list and optional error into NamedEntry objects, either
 * from a response in the launching intent or from a later SelectPatient reply given to apply.
 * showError and showPatients then refresh the error view and the spinner. savePressed sends the
 * selection, and a LoginResponse moves on to the splash screen; the parsed list, error text and
 * spinner position are kept across recreation in the saved-state bundle, so the server need not be
 * asked again.
 */
package px.app.fennera.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import px.app.fennera.NamedEntry;
import px.app.fennera.R;

import app.fennera.support.TppLog;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;

/**
 * This activity lets the user choose the patient to act for.
 *
 */
public final class PxChoosePatientActivity extends BaseActivity
                                            implements RequestHandler {
    private ServerConnectionManager client        = null;
    /**
     * Holds parcelable entries, so the whole list can go into the saved-state bundle as it is.
     */
    private ItemList<NamedEntry>    patients      = null;
    private String                  errorMessage  = null;
    /**
     * Spinner row to restore; it is read from the spinner only in onSaveInstanceState and applied
     * in showPatients.
     */
    private int                     selection     = 0;

    /**
     * Called for a fresh SelectPatient reply; rebuilding the list also replaces the adapter, while
     * selection keeps its old index.
     */
    private void handleResponse(final ResponseData response) {
        readPatients(response);
        showError();
        showPatients();
    }

    private void readPatients(final ResponseData response) {
        errorMessage  = response.getString("Error");

        ArrayList<ResponseData> patientTags = response.getChildrenByTag("Patient");
        int                     count       = patientTags.size();

        // Sized to the tag count up front; each Patient tag becomes one NamedEntry, in server
        // order.
        patients = new ItemList<NamedEntry>(count);

        for (int i = 0; i < count; i++) {
            ResponseData patientTag = patientTags.get(i);
            NamedEntry   patient    = new NamedEntry();

            // Each entry fills itself from its own tag.
            patient.readFromResponse(patientTag);
            patients.add(patient);
        }
    }

    private void showError() {
        TextView errorView
                = findView(R.id.activity_choose_patient_error);

        // Empty or missing error text hides the view entirely.
        if (StringUtils.isNullOrEmpty(errorMessage)) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void showPatients() {
        Spinner patientSelector
                = findView(R.id.activity_choose_patient_spinner);

        // With this default layout ArrayAdapter shows each entry through its toString.
        ArrayAdapter<NamedEntry> adapter
                = new ArrayAdapter<NamedEntry>(this,
                                               android.R.layout.simple_spinner_dropdown_item,
                                             patients);

        patientSelector.setAdapter(adapter);
        patientSelector.setSelection(selection);
    }

    ///// Events /////

    /**
     * If the selection was right then we should eventually receive
     * a login response and switch to the splash screen. Otherwise,
     * we should receive a fresh list of patients.
     */
    @Override
    public void apply(final ServerConnectionManager connection,
                      final ResponseData            response) {
        if (response.hasTagName("LoginResponse")) {
            Intent intent = new Intent(this, PxSplashScreenActivity.class);

            // setFlags replaces any flags already on the intent, which here is only this one; the
            // other screens add the same flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return;
        }

        if (response.hasTagName("SelectPatient")) {
            handleResponse(response);

            return;
        }

        // Other tags are reported and otherwise ignored.
        TppLog.reportError("Unexpected response " + response.getTagName());
    }

    @Override
    public void showContent(ServerConnectionManager connection) {
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(),
                                                   "px.app.fennera.select_patient_progress");
    }

    @Override
    public void showIndicator(ServerConnectionManager connection) {
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(),
                                                     "px.app.fennera.select_patient_progress",
                                                     getString(R.string.prescriptions_fragment_progress));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_patient);

        client = ServerConnectionManager.forActivity(25, this);

        // A first launch reads the response passed in the intent; a recreation uses the bundle
        // instead.
        if (savedInstanceState == null) {
            ResponseData response
                    = getIntent().getParcelableExtra("px.app.fennera.select_patient_xml_response");

            readPatients(response);
        } else {
            errorMessage  = savedInstanceState.getString("px.app.fennera.select_patient_error_message");

            ArrayList<NamedEntry> list
                    = savedInstanceState.getParcelableArrayList("px.app.fennera.select_patient_patients");

            // Wraps the restored list in an ItemList again for the adapter.
            patients = new ItemList<NamedEntry>(list);
            selection = savedInstanceState.getInt("px.app.fennera.select_patient_selection");
        }

        showError();
        showPatients();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("px.app.fennera.select_patient_patients",
                                        patients);
        outState.putString("px.app.fennera.select_patient_error_message",        errorMessage);

        // The live spinner position is taken here, since nothing else updates selection while the
        // user moves through the list.
        Spinner spinner = findView(R.id.activity_choose_patient_spinner);

        selection = spinner.getSelectedItemPosition();
        outState.putInt("px.app.fennera.select_patient_selection",
                        selection);
    }

    public void savePressed(View v) {
        Spinner      spinner = findView(R.id.activity_choose_patient_spinner);
        // getSelectedItem returns null when the spinner is empty.
        NamedEntry   patient = (NamedEntry) spinner.getSelectedItem();
        // With no patient listed there is nothing to send.
        if (patient == null) {
            return;
        }
        String       patientId = patient.getUniqueId();

        // The id is sent as a single PatientId field, and the reply comes back through apply.
        client.request(R.string.url_choose_patient, "PatientId", patientId);
    }
}

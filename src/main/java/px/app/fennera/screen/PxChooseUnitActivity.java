/*
 * Lets the user choose a unit to log in with and sends the chosen unit's id to the server.
 * readUnits turns the Unit tags of a response into TypedNamedItem entries and takes its error
 * text. The response comes from the launching intent at first and from SelectUnit replies in apply
 * later, and each time showError and showUnits refresh the views. loginPressed posts the spinner's
 * current unit, and a LoginResponse opens the splash screen; list, error and spinner position are
 * kept in the saved-state bundle across recreation.
 */
package px.app.fennera.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import px.app.fennera.R;
import px.app.fennera.TypedNamedItem;

import app.fennera.support.TppLog;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;

/**
 * This activity lets the user choose the unit to log in with.
 *
 */
public final class PxChooseUnitActivity extends BaseActivity
                                        implements RequestHandler {
    /**
     * Created in onCreate and used by loginPressed; replies come back through apply.
     */
    private ServerConnectionManager client        = null;
    private ItemList<TypedNamedItem> units       = null;
    private String                  errorMessage  = null;
    /**
     * Spinner index restored by showUnits; refreshed from the spinner only when state is saved.
     */
    private int                     selection     = 0;

    /**
     * Rebuilds units from scratch, so a new reply fully replaces the previous list.
     */
    private void readUnits(final ResponseData response) {
        errorMessage = response.getString("Error");

        ArrayList<ResponseData> unitEntries
                = response.getChildrenByTag("Unit");
        int                     entriesCount        = unitEntries.size();

        units = new ItemList<TypedNamedItem>(entriesCount);

        // One item per Unit tag, in the order the server sent them; a reply with no Unit tags
        // gives an empty spinner.
        for (int i = 0; i < entriesCount; i++) {
            ResponseData       unitEntry = unitEntries.get(i);
            TypedNamedItem unit      = new TypedNamedItem();

            unit.readFromResponse(unitEntry);
            units.add(unit);
        }
    }

    private void showError() {
        // Visibility is set by id through setViewVisibility, and the text is written only when
        // there is an error to show.
        if (StringUtils.isNullOrEmpty(errorMessage)) {
            setViewVisibility(R.id.activity_choose_unit_error,
                                           View.GONE);
        } else {
            setViewVisibility(R.id.activity_choose_unit_error,
                                           View.VISIBLE);

            TextView errorField
                    = findView(R.id.activity_choose_unit_error);

            errorField.setText(errorMessage);
        }
    }

    private void showUnits() {
        Spinner unitsSpinner
                = findView(R.id.activity_choose_unit_spinner);

        // The adapter is bound to the units list, so the spinner rows follow its order.
        ArrayAdapter<TypedNamedItem> adapter
                = new ArrayAdapter<TypedNamedItem>(this,
                                                   android.R.layout.simple_spinner_dropdown_item,
                                                   units);

        unitsSpinner.setAdapter(adapter);
        // Reapplies the saved index, so after recreation the same row is chosen again.
        unitsSpinner.setSelection(selection);
    }

    ///// Events /////

    /**
     * If the selection was right then we should eventually receive
     * a login response and switch to the splash screen. Otherwise,
     * we should receive a fresh list of units.
     */
    @Override
    public void apply(final ServerConnectionManager connection,
                      final ResponseData            response) {
        if (response.hasTagName("LoginResponse")) {
            Intent intent = new Intent(this, PxSplashScreenActivity.class);

            // CLEAR_TOP brings back a splash screen already in the task and drops the screens
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return;
        }

        if (response.hasTagName("SelectUnit")) {
            // A fresh list and error replace what is shown, in the same order of calls as in
            // onCreate.
            readUnits(response);
            showError();
            showUnits();

            return;
        }

        TppLog.reportError("Unexpected response " + response.getTagName());
    }

    public void loginPressed(View view) {
        Spinner              spinner = findView(R.id.activity_choose_unit_spinner);
        // getSelectedItem returns null when the spinner has no items.
        TypedNamedItem unit    = (TypedNamedItem) spinner.getSelectedItem();
        // With no unit listed there is nothing to send.
        if (unit == null) {
            return;
        }
        String               unitId  = unit.getUniqueId();

        // Only the unique id goes to the server, as a single UnitId field.
        client.request(R.string.url_choose_unit, "UnitId", unitId);
    }

    @Override
    public void showContent(ServerConnectionManager connection) {
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(),
                                                   "px.app.fennera.select_unit_progress");
    }

    @Override
    public void showIndicator(ServerConnectionManager connection) {
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(),
                                                     "px.app.fennera.select_unit_progress",
                                                     getString(R.string.prescriptions_fragment_progress));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_unit);

        client = ServerConnectionManager.forActivity(24, this);

        // Without saved state the list comes from the response in the launching intent; otherwise
        // it comes from the bundle.
        if (savedInstanceState == null) {
            ResponseData response = getIntent().getParcelableExtra("px.app.fennera.select_unit_xml_response");

            readUnits(response);
        } else {
            errorMessage = savedInstanceState.getString("px.app.fennera.select_unit_error_message");

            ArrayList<TypedNamedItem> unitsList
                = savedInstanceState.getParcelableArrayList("px.app.fennera.select_unit_units");

            units  = new ItemList<TypedNamedItem>(unitsList);
            selection = savedInstanceState.getInt("px.app.fennera.select_unit_selected_item");
        }

        showError();
        showUnits();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("px.app.fennera.select_unit_error_message",  errorMessage);
        outState.putParcelableArrayList("px.app.fennera.select_unit_units", units);

        Spinner spinner = findView(R.id.activity_choose_unit_spinner);

        // Read from the live spinner, so the saved index is the row on screen.
        selection = spinner.getSelectedItemPosition();
        outState.putInt("px.app.fennera.select_unit_selected_item", selection);
    }
}

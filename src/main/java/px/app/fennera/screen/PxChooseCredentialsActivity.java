/*
 * Lets the user pick one of several usernames the server returned, enter a password and send the
 * login again. The username list and an optional error message come first from a response carried
 * in the launching intent. Later they come from each ChooseUsername reply that apply receives.
 * readUsernames fills the fields, then showError and showUsernames push them into the views.
 * loginPressed reads the spinner, checks the password and sends both through client, whose replies
 * return to apply; list, error and spinner state survive recreation through the saved-state bundle
 * keys that onCreate reads back.
 */
package px.app.fennera.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import px.app.fennera.R;

import app.fennera.support.TppLog;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

/**
 * This activity prompts the user for their username and password in cases where
 * there were multiple account with the same email address.
 *
 */
public final class PxChooseCredentialsActivity extends BaseActivity
                                               implements RequestHandler {
    /**
     * Created in onCreate; every request from this screen goes through it, and its replies arrive
     * in apply.
     */
    private ServerConnectionManager client            = null;

    private String                  errorMessage      = null;
    private ItemList<String>        usernames         = null;
    /**
     * Spinner choice as last read by readSelection; selectedPosition is reapplied by
     * showUsernames, so a rebuilt adapter reopens on the same row index.
     */
    private String                  selectedUsername  = null;
    private int                     selectedPosition  = 0;

    /**
     * Used by apply for a fresh ChooseUsername reply: the list is replaced, not merged, before
     * both views are refreshed.
     */
    private void handleResponse(final ResponseData response) {
        readUsernames(response);
        showError();
        showUsernames();
    }

    private void readUsernames(final ResponseData response) {
        errorMessage = response.getString("Error");

        // A new list each time, so usernames from an earlier reply never remain next to the new
        // ones.
        usernames    = new ItemList<String>();

        ArrayList<ResponseData> usernamesElements
                = response.getChildrenByTag("Username");
        int usernameCount = usernamesElements.size();

        // Keeps the server's order, which is the order the spinner shows; a reply without Username
        // tags leaves an empty list and an empty spinner.
        for (int i = 0; i < usernameCount; i++) {
            String username
                    = usernamesElements.get(i).getText();

            usernames.add(username);
        }
    }

    private void showError() {
        TextView errorTextView
                = findView(R.id.activity_choose_credentials_error_textview);

        // An absent or empty error hides the view with GONE, so it takes no layout space.
        if (!StringUtils.isNullOrEmpty(errorMessage)) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorMessage);
        } else {
            errorTextView.setVisibility(View.GONE);
        }
    }

    private void showUsernames() {
        Spinner usernamesSpinner
                = findView(R.id.activity_choose_credentials_username_spinner);
        // The adapter wraps the usernames list itself, so the spinner rows are those strings in
        // list order.
        ArrayAdapter<String> adapter
                = new ArrayAdapter<String>(this,
                                           android.R.layout.simple_spinner_dropdown_item,
                                           usernames);
        usernamesSpinner.setAdapter(adapter);
        usernamesSpinner.setSelection(selectedPosition);
    }

    private void readSelection() {
        Spinner usernamesSpinner
                = findView(R.id.activity_choose_credentials_username_spinner);

        // On an empty spinner getSelectedItem returns null and the position is -1, so both fields
        // can hold those values afterwards.
        selectedUsername = (String) usernamesSpinner.getSelectedItem();
        selectedPosition = usernamesSpinner.getSelectedItemPosition();
    }

    private boolean validatePassword(final String password) {
        // Only emptiness is checked; a short toast tells the user and no request is made.
        if (StringUtils.isNullOrEmpty(password)) {
            Toaster.showShort(this, getString(R.string.error_empty_password));

            return false;
        }

        return true;
    }

    ///// Life-cycle and UI events /////

    @Override
    /**
     * A login response opens the splash screen; a new username list
     * is shown again.
     */
    public void apply(final ServerConnectionManager connection,
                        final ResponseData          response) {
        // Successful login: the splash screen is started with CLEAR_TOP, which removes the
        // activities above it, this one included, when it is already in the task.
        if (response.hasTagName("LoginResponse")) {
            Intent intent = new Intent(this, PxSplashScreenActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            return;
        }

        if (response.hasTagName("ChooseUsername")) {
            handleResponse(response);
            return;
        }

        // Any other tag is only reported; the screen stays as it was.
        TppLog.reportError("Unexpected response " + response.getTagName());
    }

    public void loginPressed(View view) {
        String            password
                = ((EditText) findView(R.id.activity_choose_credentials_password_field))
                        .getText()
                        .toString();
        // Read before validation, so the chosen row is recorded even when the password check
        // fails.
        readSelection();

        if (!validatePassword(password)) {
            return;
        }

        HashMap<String, String> data = new HashMap<String, String>();

        data.put("ChosenUsername",          selectedUsername);
        data.put("Password",                password);
        // Key and value are the same literal string and are sent as given.
        data.put("Keep Selected Username",  "Keep Selected Username");

        client.request(R.string.url_choose_credentials, data);
    }

    @Override
    public void showContent(ServerConnectionManager connection) {
        // Same tag as in showIndicator, so this dismisses the dialog that method showed.
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(),
                                                   "px.app.fennera.choose_username_progress");
    }

    @Override
    public void showIndicator(ServerConnectionManager connection) {
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(),
                                                     "px.app.fennera.choose_username_progress",
                                                     getString(R.string.prescriptions_fragment_progress));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_credentials);

        client = ServerConnectionManager.forActivity(23, this);

        // No saved state means a first launch, so the list comes from the response passed in the
        // intent; otherwise the bundle written by onSaveInstanceState is used and the intent is
        // not read again.
        if (savedInstanceState == null) {
            ResponseData response
                    = getIntent().getParcelableExtra("px.app.fennera.choose_username_xml_response");

            readUsernames(response);
        } else {
            errorMessage     = savedInstanceState.getString("px.app.fennera.choose_username_error_message");
            usernames        = new ItemList<String>(savedInstanceState.getStringArrayList("px.app.fennera.choose_username_user_names"));
            selectedUsername = savedInstanceState.getString("px.app.fennera.choose_username_selected_user_name");
            selectedPosition = savedInstanceState.getInt("px.app.fennera.choose_username_selected_user_name_pos");
        }

        showError();
        showUsernames();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Refreshed from the spinner first, so the saved position is the one on screen now, not
        // the one from the last login attempt.
        readSelection();

        outState.putString("px.app.fennera.choose_username_error_message",             errorMessage);
        outState.putStringArrayList("px.app.fennera.choose_username_user_names",      usernames);
        outState.putString("px.app.fennera.choose_username_selected_user_name",       selectedUsername);
        outState.putInt("px.app.fennera.choose_username_selected_user_name_pos",      selectedPosition);
    }
}

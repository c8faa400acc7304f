/*
 * Sends a password reset request for a username and email address and tells the user the result
 * with a toast. resetPasswordPressed reads both fields, and validateFields blocks empty input.
 * performReset logs the connection out and posts the request, and apply reads the
 * ResetPasswordResponse. showIndicator and showContent toggle the progress bar and reset button
 * around each request, and the connection is fetched again on every onStart.
 */
package px.app.fennera.screen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import px.app.fennera.R;

import app.fennera.support.TppLog;
import app.fennera.support.ItemList;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

/**
 *
 * This activity shows the password reset screen with the user name and
 * email address fields and the reset button.
 *
 */
public final class PxResetPasswordActivity extends BaseActivity
                                           implements RequestHandler {
    private EditText                usernameField           = null;
    private EditText                emailField              = null;
    private ProgressBar             progressBar             = null;
    private Button                  resetButton             = null;
    private ServerConnectionManager client                  = null;
    private ItemList<String>       options                 = null;

    ///// Private methods /////

    private void performReset(final String username,
                              final String email) {
        // The connection is logged out before the reset request goes out, as the login screen does
        // before a login.
        client.logout();
        client.request(R.string.url_reset_password, "username", username,
                                                    "email", email);
    }

    private void showResetError(ResponseData response) {
        // The server's Error text is shown as it comes.
        String errorMessage = response.getString("Error");
        Toaster.showShort(this, errorMessage);
    }

    private void showResetSuccess() {
        Toaster.showShort(this, getString(R.string.reset_password_success));
    }

    private boolean validateFields(final String username,
                                   final String email) {
        // Either field empty stops the request with one shared message.
        boolean empty = StringUtils.isNullOrEmpty(username) ||
                        StringUtils.isNullOrEmpty(email);

        if (empty) {
            Toaster.showShort(this, getString(R.string.reset_password_empty_fields_error));
            return false;
        }

        return true;
    }

    ///// Events /////

    @Override
    public String onNoNetwork(final ServerConnectionManager connection) {
        // Cancels outstanding requests; unlike the login screen it does not log out.
        client.cancelAll();

        return null;
    }

    @Override
    public void apply(final ServerConnectionManager connection,
                      final ResponseData            response) {
        if (response.hasTagName("ResetPasswordResponse")) {
            // Only the presence of Success matters, not its value; without it the Error text is
            // shown.
            String success = response.getString("Success");

            if (success == null) {
                showResetError(response);
            } else {
                showResetSuccess();
            }

            return;
        }

        // Any other tag is dumped to the debug log and reported.
        TppLog.logDebug("ResetPassword", "Unexpected response to reset password request. Dumping tag.");
        TppLog.logDebug("ResetPassword", response.toXml());
        TppLog.reportError("Unexpected response.");
    }

    @Override
    public void showContent(final ServerConnectionManager connection) {
        // Only the button is re-enabled; the text fields are never disabled.
        progressBar.setVisibility(View.GONE);
        resetButton.setEnabled(true);
    }

    @Override
    public void showIndicator(final ServerConnectionManager connection) {
        progressBar.setVisibility(View.VISIBLE);
        resetButton.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        usernameField       = findView(R.id.reset_username_text);
        emailField          = findView(R.id.reset_email_text);
        progressBar         = findView(R.id.reset_password_progress);
        resetButton         = findView(R.id.reset_password_button);

        // Called with null before any connection exists, so the screen starts with the bar hidden
        // and the button enabled.
        showContent(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_info) {
            // Shows the same info helper the login screen uses for its info action.
            Toaster.showInfo(this,
                                         getSupportFragmentManager());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList("px.app.fennera.reset_password_options_array", options);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Obtained on every start rather than once in onCreate, so it is in place whenever the
        // screen is visible.
        client = ServerConnectionManager.forActivity(13, this);
    }

    /**
     * Reads both fields as typed, without trimming, and sends only when validation passes.
     */
    public void resetPasswordPressed(View view){
        String username = usernameField.getText().toString();
        String email    = emailField.getText().toString();

        if (validateFields(username, email)) {
            performReset(username, email);
        }
    }
}

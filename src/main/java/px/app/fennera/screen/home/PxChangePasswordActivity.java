/*
 * Lets the user change their password. The submit menu action reads three password fields and
 * sends them to the change-password URL through the ServerConnectionManager created in onStart.
 * The server's reply comes back to apply, because this activity is the RequestHandler.
 * showIndicator and showContent open and close a progress dialog around the request. A force flag
 * is read from the launching intent on first creation and from saved state after that; it hides
 * the up button and decides which screen opens after a successful change.
 */
package px.app.fennera.screen.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import java.text.Normalizer;
import java.util.HashMap;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.PxSplashScreenActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppContext;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public final class PxChangePasswordActivity extends BaseActivity implements RequestHandler
{
    /**
     * Created anew in each onStart. submitChange calls it directly, so a submit must not happen
     * before onStart has run.
     */
    private ServerConnectionManager request = null;
    private String currentPassword = null;
    private String newPassword = null;
    private String confirmPassword = null;

    /**
     * True when the change is forced. It survives recreation through onSaveInstanceState, and it
     * controls both the up button and the screen opened after success.
     */
    private boolean forceChange = false;

    /**
     * Returns the field text in NFKC form, so compatibility characters are folded before sending;
     * for example, a full-width 'Ａ' becomes 'A'.
     */
    private String getFieldText(int viewId) {
        EditText editText = findViewById(viewId);
        return Normalizer.normalize(editText.getText().toString(), Normalizer.Form.NFKC);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only checks that all three values are non-empty, showing a short toast if any is null or
     * empty. The new password and its confirmation are both sent as entered.
     */
    private boolean validateInputs() {
        final boolean empty = StringUtils.isNullOrEmpty(this.currentPassword)
                || StringUtils.isNullOrEmpty(this.newPassword)
                || StringUtils.isNullOrEmpty(this.confirmPassword);
        if (empty) {
            Toaster.showShort(this, getString(R.string.change_password_activity));
            return false;
        }
        return true;
    }

    /**
     * Reads fresh values from the fields on every call, and sends nothing when validation fails.
     */
    public void submitChange() {
        this.currentPassword = getFieldText(R.id.change_pass_current_password_field);
        this.newPassword = getFieldText(R.id.change_pass_new_password_field_1);
        this.confirmPassword = getFieldText(R.id.change_pass_new_password_field_2);

        if (validateInputs()) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("oldPassword", this.currentPassword);
            parameters.put("newPassword", this.newPassword);
            parameters.put("newPassword2", this.confirmPassword);
            request.request(R.string.url_change_password, parameters);
        }
    }

    @Override
    public void apply(ServerConnectionManager request, ResponseData response) {
        // Success is recognised in two ways. A LoginResponse reply counts as success and is stored
        // as the current login in AppContext; any other reply is judged by its Success boolean.
        boolean passwordSuccessfullyChanged = response.hasTagName("LoginResponse");
        if (passwordSuccessfullyChanged)
            AppContext.getInstance().setLoginResponse(response);
        else
            passwordSuccessfullyChanged = response.getBoolean("Success");

        if (passwordSuccessfullyChanged) {
            // The action bar click for password update must have been called with ForResult, so give an OK flag
            setResult(RESULT_OK);

            // A forced change restarts from the splash screen; any other change returns to the
            // main drawer. FLAG_ACTIVITY_CLEAR_TOP removes activities that sit above an existing
            // instance of the target.
            Intent newScreen = new Intent(this, PxMainDrawerActivity.class);
            if (this.forceChange) {
                newScreen = new Intent(this, PxSplashScreenActivity.class);
            }
            newScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newScreen);
        }
        else {
            // On failure, the text of the reply's Error child is shown in a long toast.
            String error = response.getChildByTag("Error").getText();
            Toaster.showLong(this, error);
        }
    }

    @Override
    public void showContent(ServerConnectionManager request) {
        // Uses the same tag as showIndicator, so the dialog shown there is the one dismissed here.
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.change_password_progress");
    }

    @Override
    public void showIndicator(ServerConnectionManager request) {
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(), "px.app.fennera.change_password_progress",
                getString(R.string.change_password_activity_submitting));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // On first creation the flag comes from the intent extra, defaulting to false. On
        // recreation it comes from the bundle key written by onSaveInstanceState, which is a
        // different key from the intent extra.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            this.forceChange = intent.getBooleanExtra("px.app.fennera.password_change_force", false);
        }
        else {
            this.forceChange = savedInstanceState.getBoolean("px.app.fennera.change_password_force");
        }

        // A forced change shows no up arrow in the action bar.
        if (!this.forceChange) {
            setupActionBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_change_password_submit:
                this.submitChange();
                break;
            // Up navigation returns to the main drawer, clearing the activities above it, and sets
            // no result.
            case android.R.id.home:
                Intent newScreen = new Intent(this, PxMainDrawerActivity.class);
                newScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newScreen);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("px.app.fennera.change_password_force", this.forceChange);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.request = ServerConnectionManager.forActivity(2, this);
    }
}

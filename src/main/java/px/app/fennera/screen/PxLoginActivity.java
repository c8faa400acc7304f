/*
 * Runs the login screen: it sends username and password, handles the server's reply and keeps the
 * chosen country. loginPressed normalises and checks the input, and performLogin logs the
 * connection out and posts the login. apply then either offers a choice of usernames in a
 * selection dialog or, on success, opens the splash screen and stores the username. The activity
 * answers two SelectionDialogFragment dialogs, told apart by their tags, one for login options and
 * one for the country list that populateCountries builds; a static flag marks the screen as
 * started, and the option lists and dialog tag are kept across recreation.
 */
package px.app.fennera.screen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppContext;
import app.fennera.support.AppEnvironment;
import app.fennera.support.TppLog;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.ItemList;
import app.fennera.support.MessageFormatter;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.SelectionDialogFragment;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;
import app.fennera.support.UserNameStore;

/**
 *
 * This activity shows the login screen with username and password
 * input fields and buttons to initiate password reset requests and to allow
 * the user to change the displayed country.
 *
 */
public final class PxLoginActivity extends BaseActivity
                                   implements RequestHandler,
                                              MessageFormatter {
    /**
     * Set in onStart and cleared in onStop; read by isActive and by onCreate, which finishes a
     * second copy of the screen.
     */
    private static boolean          active              = false;

    /**
     * Username of the current attempt, set by loginPressed or by a choice in the login options
     * dialog; onLoginSuccess stores it.
     */
    private String                  username    = null;
    private EditText                usernameField       = null;
    private EditText                passwordField       = null;
    private ProgressBar             progressBar         = null;
    private Button                  loginButton         = null;
    private Button                  forgottenButton     = null;
    private ServerConnectionManager client              = null;
    /**
     * True after onNoNetwork has logged the connection out, until the next reply reaches apply.
     */
    private boolean                 requestPending      = false;

    // ArrayLists, as a restored bundle hands them back; each may still be null then.
    private ArrayList<String>      loginOptions        = null;
    private ArrayList<String>      countryNames        = null;
    private ArrayList<String>      countryCodes        = null;
    /**
     * Tag of the dialog last shown; it is saved and handed to attach after recreation, and stays
     * empty until a dialog is shown.
     */
    private String                  selectionTag        = "";

    ///// Static informative methods /////

    public static boolean isActive() {
        // Reflects the most recent onStart or onStop of any instance, because the field is static.
        return active;
    }

    ///// Private methods /////

    private void performLogin(final String username,
                              final String password) {
        // Any earlier session on this connection is ended before the credentials are sent, and the
        // current language code is put in a JVM system property first.
        client.logout();

        String langCode = AppEnvironment.getLangCode();

        System.setProperty("TPP.LANGUAGE", langCode);

        client.request(R.string.url_login, "username", username,
                                                "password", password);
    }

    /**
     * Rebuilds countryNames and countryCodes as two parallel lists sorted by display name and
     * returns the row to preselect, or -1 when nothing matches. For example, with a stored country
     * code of FR the result is FR's index in countryCodes, which is also the index of its name in
     * countryNames.
     */
    private int populateCountries() {
        ItemList<CountryOption> options   = new ItemList<CountryOption>();
        Comparator<CountryOption>         comparator = new Comparator<CountryOption>() {
            @Override
            public int compare(CountryOption opt1, CountryOption opt2) {
                // Case-insensitive order of the names as shown in the device language.
                return opt1.getName().compareToIgnoreCase(opt2.getName());
            }
        };

        String[] isoCodes = Locale.getISOCountries();
        int      count    = isoCodes.length;
        Locale   systemLocale = Locale.getDefault();

        for (int i = 0; i < count; i++) {
            String isoCode  = isoCodes[i];
            // The name is in the device's default locale, so the list reads in the user's
            // language.
            String countryName = new Locale("", isoCode).getDisplayCountry(systemLocale);

            // Codes the locale cannot name are left out, so no blank row appears.
            if (isoCode.isEmpty() || countryName.isEmpty()) {
                continue;
            }

            CountryOption option = new CountryOption(countryName, isoCode);

            options.add(option);
        }

        // Sorting whole options keeps each name paired with its code while the order changes.
        Collections.sort(options, comparator);

        countryCodes = new ItemList<String>();
        countryNames = new ItemList<String>();
        // count is reused for the filtered list, which can be shorter than the ISO code array.
        count        = options.size();

        for (int i = 0; i < count; i++) {
            CountryOption option = options.get(i);

            countryCodes.add(option.getCode());
            countryNames.add(option.getName());
        }

        String                countryCode      = AppEnvironment.getCountry();
        int                   selection        = -1;

        // A stored country is looked up by code; without one, the device locale's own country name
        // is looked up by name, and an empty name leaves -1.
        if (countryCode != null) {
            selection = countryCodes.indexOf(countryCode);
        } else {
            String defaultCountry = systemLocale.getDisplayCountry(systemLocale);

            if (!defaultCountry.isEmpty()) {
                selection = countryNames.indexOf(defaultCountry);
            }
        }

        return selection;
    }

    /**
     * Returns true and stores GB as the country when the package's first install time is before a
     * fixed cutoff in milliseconds; if the package info cannot be found it returns false. onCreate
     * then skips the country picker.
     */
    private boolean isEarlyInstall() {
        Context               context     = AppEnvironment.getContext();
        PackageManager        manager     = context.getPackageManager();
        String                packageName = "px.app.fennera";
        boolean               early = false;

        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);

            if(packageInfo.firstInstallTime < 1415611927664L) { // 10 Nov 2014
                AppEnvironment.setCountry("GB");
                early = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

       return early;
    }

    private boolean validateFields(final String username,
                                   final String password) {
        // Either field empty blocks the request and shows one toast for both cases.
        boolean empty = StringUtils.isNullOrEmpty(username) ||
                        StringUtils.isNullOrEmpty(password);

        if (empty) {
            Toaster.showShort(this, getString(R.string.login_empty_fields_error));
            return false;
        }

        return true;
    }

    /**
     * Initialises AppContext first; a null response, as from a LoggedIn reply, skips storing a
     * login response but still opens the splash screen.
     */
    public void onLoginSuccess(ResponseData response) {
        AppContext.init(this);

        if (response != null) {
            AppContext database = AppContext.getInstance();

            database.setLoginResponse(response);
        }

        Intent intent = new Intent(this, PxSplashScreenActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // shouldRememberUsername always returns true here, so the typed or chosen username is
        // always written.
        String toRemember = (shouldRememberUsername() ? username : "");

        UserNameStore.writeUsername(this, toRemember);
    }

    /**
     * Show the country fragment and populate it with available ISO countries.
     */
    public void showCountryPicker() {
        // The lists must be rebuilt before the dialog is made, because the dialog shows
        // countryNames and onItemSelected reads countryCodes by the same index.
        int selection = populateCountries();

        // The same tag is passed to attach, stored in selectionTag and used to show the dialog, so
        // the callbacks and the restore logic all match on it.
        SelectionDialogFragment.attach(this, "px.app.fennera.login_country_selection");

        BaseDialogFragment dialog
                = new SelectionDialogFragment(getString(R.string.title_change_country),
                                                               countryNames,
                                                               this,
                                                               selection);
        // Saved in onSaveInstanceState so the dialog can be attached again after recreation.
        selectionTag = "px.app.fennera.login_country_selection";

        dialog.show(getSupportFragmentManager(), "px.app.fennera.login_country_selection");
    }

    public void showLoginOptions(ResponseData response) {
        // The server offers several usernames to log in with.

        loginOptions      = response.getValues("Username", "LoginOption");

        // Show the choice in a selection dialog; its tag tells the callbacks
        // which dialog answered.
        BaseDialogFragment dialog
                = new SelectionDialogFragment(getString(R.string.login_activity_select_user),
                                              loginOptions,
                                              this);
        // onItemSelected compares the callback tag with this tag to map the choice into loginOptions.
        selectionTag = "px.app.fennera.login_activity_selection";

        dialog.show(getSupportFragmentManager(), "px.app.fennera.login_activity_selection");
    }

    ///// Events /////

    /**
     * Pressing the forgotten password button will show the reset password screen.
     */
    public void forgottenPasswordPressed(View view) {
        // Opens the reset screen on top of this one; this screen is not finished, so it stays on
        // the back stack.
        startActivity(new Intent(this, PxResetPasswordActivity.class));
    }

    @Override
    public String onNoNetwork(final ServerConnectionManager connection) {
        // Every no-network callback cancels outstanding requests.
        client.cancelAll();

        // Reset the connection only once per pending request.
        if (!requestPending) {
            requestPending = true;

            client.logout();
        }

        return null;
    }

    @Override
    /**
     * Handles the server's answer: a choice of logins, a login response
     * or a notice that the user is already logged in.
     */
    public void apply(final ServerConnectionManager connection,
                                        ResponseData response) {
        // Any reply clears the flag, so a later network loss logs out again.
        requestPending = false;

        if (response.hasTagName("ChooseLogin")) {
            showLoginOptions(response);

            return;
        }

        if (response.hasTagName("LoginResponse")) {
            onLoginSuccess(response);

            return;
        }

        // LoggedIn carries no login data, so null is passed and no response is stored.
        if (response.hasTagName("LoggedIn")) {
            onLoginSuccess(null);

            return;
        }

        // Unknown replies are dumped as XML to the debug log before the error is reported.
        TppLog.logDebug("Login",
                                         "Unexpected response to login request. Dumping tag.");
        TppLog.logDebug("Login", response.toXml());
        TppLog.reportError("Unexpected response.");
    }

    /**
     * Pressing the login button will send the username and password to the
     * server.
     */
    public void loginPressed(View view) {
        username          = usernameField.getText().toString();

        String password  = passwordField.getText().toString();

        // NFKC folds compatibility forms, for example a full-width digit into the ASCII digit, so
        // the same password typed on different keyboards sends the same text.
        password = Normalizer.normalize(password, Normalizer.Form.NFKC);

        if(validateFields(username, password)) {
            performLogin(username, password);
        }
    }

    @Override
    public void showContent(ServerConnectionManager connection) {
        // Also called from onCreate with null to start in the idle state, before any request.
        progressBar.setVisibility(View.GONE);
        loginButton.setEnabled(true);
        forgottenButton.setEnabled(true);
    }

    @Override
    public void showIndicator(ServerConnectionManager connection) {
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        forgottenButton.setEnabled(false);
    }

    ///// Life-cycle methods /////

    @Override
    public void onBackPressed() {
        // Instead of going back, the main drawer screen is brought up with CLEAR_TOP and an exit
        // extra, and this screen finishes.
        Intent intent = new Intent(this, PxMainDrawerActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("px.app.fennera.exit", true);

        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one login activity should be running at a time.
        if (active) {
            finish();
        }

        setContentView(R.layout.activity_login);

        usernameField       = findView(R.id.username_text);
        passwordField       = findView(R.id.password_text);
        progressBar         = findView(R.id.login_progress);
        loginButton         = findView(R.id.login_button);
        forgottenButton     = findView(R.id.forgotten_password);

        // Ask for a country unless one is already set.
        if (savedInstanceState == null) {
            // isEarlyInstall can set the country itself, and then no picker is shown.
            if (AppEnvironment.getCountry() == null && !isEarlyInstall()) {
                showCountryPicker();
            }
        }

        // Right-align the password field when its hint is right-to-left.
        CharSequence passwordHint       = passwordField.getHint();

        if (passwordHint.length() > 0) {
            // Only the first character of the hint decides the direction; both right-to-left
            // classes, R and AL, count.
            byte    bidiClass   = Character.getDirectionality(passwordHint.charAt(0));
            boolean isRightToLeft   = (bidiClass == Character.DIRECTIONALITY_RIGHT_TO_LEFT) ||
                    (bidiClass == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);

            if (isRightToLeft) {
                passwordField.setGravity(Gravity.RIGHT);
            }
        }

        // Restores the lists the dialogs index into; any of them is null if it was not built
        // before the state was saved.
        if (savedInstanceState != null) {
            loginOptions = savedInstanceState.getStringArrayList("px.app.fennera.login_options_array");
            countryNames = savedInstanceState.getStringArrayList("px.app.fennera.login_country_name_vector");
            countryCodes = savedInstanceState.getStringArrayList("px.app.fennera.login_country_code_vector");

            selectionTag = savedInstanceState.getString("px.app.fennera.login_selection_frag_tag");

            // Passes the tag of the last dialog shown, as saved in onSaveInstanceState.
            SelectionDialogFragment.attach(this, selectionTag);
        }

        String lastUsername = UserNameStore.readUsername(this);

        usernameField.setText(lastUsername);

        boolean hasUsername = !StringUtils.isBlank(lastUsername);

        setHasStoredUsername(hasUsername);

        // Starts with the progress bar hidden and both buttons enabled.
        showContent(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_country:
                showCountryPicker();

                return true;

            case R.id.action_info:
                Toaster.showInfo(this, getSupportFragmentManager());

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Null lists are put as null; onCreate reads them back under the same keys.
        outBundle.putStringArrayList("px.app.fennera.login_options_array",          loginOptions);
        outBundle.putStringArrayList("px.app.fennera.login_country_name_vector",    countryNames);
        outBundle.putStringArrayList("px.app.fennera.login_country_code_vector",    countryCodes);
        outBundle.putString("px.app.fennera.login_selection_frag_tag",              selectionTag);
    }

    @Override
    protected void onStart() {
        super.onStart();

        active = true;
        // A static flag on ServerConnectionManager is reset each time this screen starts.
        ServerConnectionManager.loginShown = false;

        // Fetched again on every start, so a screen that comes back from stop has its connection
        // before any button can be pressed.
        client = ServerConnectionManager.forActivity(0, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        active = false;
    }

    ///// Interface implementations /////

    /**
     * Called when the user picks an entry in one of the
     * {@link SelectionDialogFragment} dialogs.
     */
    @Override
    public void onItemSelected(CharSequence[] fragOptions,
                                     int               selection,
                                     String                callerTag) {
        // selection indexes the list the dialog was built from: loginOptions for the username
        // choice, and countryCodes for the country picker, which lines up with countryNames.
        if (callerTag.equals("px.app.fennera.login_activity_selection")) {
            username = loginOptions.get(selection);
            // The chosen username is posted, and the reply returns to apply like a normal login.
            client.request(R.string.url_choose_login, "chooseLoginUsername", username);
        } else if (callerTag.equals("px.app.fennera.login_country_selection")) {
            String selectedCode = countryCodes.get(selection);

            AppEnvironment.setCountry(selectedCode);
        }
    }

    /**
     * Called by a {@link SelectionDialogFragment} with its tag; the country
     * picker is shown again while no country is set.
     */
    @Override
    public void onSelectionCancelled(String callerTag) {
        // A cancel of the login choice dialog logs the connection out. The country picker is
        // shown again while no country is set, so this screen cannot be left without one.
        if (callerTag.equals("px.app.fennera.login_activity_selection")) {
            client.logout();
        } else if (callerTag.equals("px.app.fennera.login_country_selection")) {
            if (AppEnvironment.getCountry() == null) {
                showCountryPicker();
            }
        }
    }

    /**
     * Fixed to true, so every successful login writes the username.
     */
    private boolean shouldRememberUsername() {
        return true;
    }

    private void setHasStoredUsername(boolean hasStored) {
    }

    ///// Private classes /////

    private static class CountryOption {
        /**
         * Pairs a display name with its ISO code, so sorting by name keeps them together.
         */
        private String name = null;
        private String code = null;

        public CountryOption(String optionName, String optionCode) {
            name = optionName;
            code = optionCode;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}

/*
 * Runs server requests for a screen and routes their responses. Managers are kept per integer id
 * in a shared SparseArray from AppContext, so after an activity is recreated the same manager is
 * returned and attach rebinds it. execute checks connectivity, builds the URL from the selected
 * server base plus an endpoint path, and starts a SendRequestTask tracked in requests. The
 * listener gets showIndicator when the first request starts and showContent once onRequestFinished
 * empties the list. handleResponse handles logout, errors, prompts and forced password change
 * itself and passes other responses to the listener.
 */
package app.fennera.support;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.BaseFragment;
import px.app.fennera.screen.PxLoginActivity;
import px.app.fennera.screen.home.PxChangePasswordActivity;

public class ServerConnectionManager {
	
	/**
	 * Sent as the UUID entry by getDeviceInfo when it is set.
	 */
	public static String deviceUuid;
	
	/**
	 * Static, so one cookie store, installed as the process-wide default CookieHandler, is shared
	 * by every manager.
	 */
	private static CookieManager cookieManager;
	
	private BaseActivity activity = null;
	private RequestHandler listener = null;
	
	private boolean suppressErrors = false;
	private boolean loading = false;
	private boolean sessionExpired = false;
	/**
	 * Response that arrived while no listener was active. Only the latest is kept, and attach
	 * delivers it once idle.
	 */
	private ResponseData pendingResponse = null;
	
	/**
	 * Tasks started and not yet finished; an empty list means idle.
	 */
	private ItemList<SendRequestTask> requests = new ItemList<SendRequestTask>();
	
	/**
	 * Shared by all managers: set when one of them starts the login screen, cleared when that
	 * screen starts.
	 */
	public static boolean loginShown = false;
	
	
	private ServerConnectionManager(BaseActivity activity, RequestHandler listener) {
		
		initCookies();
		
		this.activity = activity;
		this.listener = listener;
	}
	
	
	/*
	 * getURL
	 */
	
	private static String getUrl(Resources res, int urlId) {
		// Concatenates the server base URL with the endpoint path resource.
		return getServerUrl(res) + res.getString(urlId);
	}
	

	/*
	 * forActivity/forFragment
	 */
	
	public static <E extends BaseActivity & RequestHandler> ServerConnectionManager forActivity(int manId, E activity) {
		return forActivityAndListener(manId, activity, activity);
	}
	
	public static ServerConnectionManager forActivityAndListener(int manId, BaseActivity activity, RequestHandler listener) {
		
		ServerConnectionManager man;
		
		SparseArray<ServerConnectionManager> managers = AppContext.getInstance().getConnectionManagers();
		
		// The first call for an id creates and stores the manager. Later calls rebind it to the
		// new activity and listener.
		if ((man = managers.get(manId)) == null) {
			managers.put(manId, man = new ServerConnectionManager(activity, listener));
		}
		else {
			man.attach(activity, listener);
		}
		
		return man;
	}
	
	public static <E extends BaseFragment & RequestHandler> ServerConnectionManager forFragment(int manId, E fragment) {
		return forFragmentAndListener(manId, fragment, fragment);
	}
	
	public static ServerConnectionManager forFragmentAndListener(int manId, BaseFragment fragment, RequestHandler listener) {
		return forActivityAndListener(manId, fragment.getBaseActivity(), listener);
	}
	
	
	/*
	 * ctor implementation
	 */
	
	private void initCookies() {
	
		// Runs once per process; later managers find the stored cookie manager.
		if (cookieManager == null) {
			
			cookieManager = new CookieManager();
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);
		}
	}
	
	private boolean hasActiveListener() {
		
		// The listener is active only when listener and activity are set and the activity is not
		// being recreated for a configuration change, so responses in that window are deferred.
		if (this.listener == null || this.activity == null || this.activity.isChangingConfigurations()) {
			return false;
		}
		else {
			return true;
		}
	}
	

	/*
	 * getDeviceInfo
	 */
	
	public static HashMap<String, String> getDeviceInfo() {
		
		HashMap<String, String> devInfo = new HashMap<String, String>();

		devInfo.put("version", "2");
		
		if (deviceUuid != null) {
			devInfo.put("UUID", deviceUuid);
		}
		
		devInfo.put("DeviceType", "Android");
		devInfo.put("Language", AppEnvironment.getLangCode());
		
		return devInfo;
	}

	
	/*
	 * Server URL
	 */
	
	private static String getServerUrl(Resources res) {
		// AppEnvironment.getServerIndex picks which entry of the fennera_urls array is the base.
		return res.getStringArray(R.array.fennera_urls)[AppEnvironment.getServerIndex()];
	}
	
	
	/*
	 * Attach
	 */
	
	private void attach(BaseActivity activity, RequestHandler listener) {
		
		// The fields are updated even for a null listener, which is then reported and returns
		// early.
		this.activity = activity;
		this.listener = listener;
		
		if (listener == null) {
			
			TppLog.reportError("Passed null listener.");
			return;
		}
		
		if (isIdle()) { // No request running: show content and deliver a deferred response.
			
			listener.showContent(this);
			
			if (this.pendingResponse != null) {
				
				listener.apply(this, this.pendingResponse);
				this.pendingResponse = null;
			}
		}
		else {
			// Requests are still running.
			listener.showIndicator(this);
		}
	}
	
	public void onRequestFinished(SendRequestTask task) {
		
		this.requests.remove(task);
		
		if (isIdle() && hasActiveListener()) {
			
			this.listener.showContent(this);
		}
	}
	
	
	/*
	 * State checks
	 */

	public boolean isIdle() {
		return this.requests.size() == 0;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public boolean isSessionExpired() {
		return sessionExpired;
	}
	
	
	/*
	 * Interaction
	 */
	
	public void cancelAll() {
		
		// Cancels each task with false, then clears the list so isIdle is true before showContent.
		for (int i = 0; i < this.requests.size(); ++i) {
			this.requests.get(i).cancel(false);
		}
		
		this.requests.clear();
		this.listener.showContent(this);
	}
	
	public void logout() {
		this.request(R.string.url_logout);
	}
	
	public void redirectToLogin() {
		
		AppContext.setCurrentActivity(this.activity);
		
		// loginShown stops several managers from each opening the login screen. NO_HISTORY keeps
		// that screen off the back stack, and the current activity is finished.
		if (!loginShown && !PxLoginActivity.isActive()) {
			
			loginShown = true;
			
			Intent intent = new Intent(this.activity, PxLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			
			this.activity.startActivity(intent);
			this.activity.finish();
		}
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	public void setSessionExpired(boolean expired) {
		this.sessionExpired = expired;
	}
	
	public void showError(String message) {
		
		// Message priority is the listener's text, then the given message, then the generic
		// connection error string.
		String listenerMessage = this.hasActiveListener() ?
				this.listener.getErrorMessage(this) : null;
		
		message = (StringUtils.isNullOrEmpty(listenerMessage) ? message : listenerMessage);
		
		if (StringUtils.isNullOrEmpty(message)) {
			message = this.activity.getString(R.string.connection_manager_generic_connection_error);
		}
		
		if (this.suppressErrors == false) {
			Toaster.showShort(this.activity, message);
		}
	}
	
	private void showUserPrompt(ResponseData response) {
		
		String title = response.getString("ShortText");
		String message = response.getMessage();
		
		// Uses the titled dialog only when ShortText is non-empty.
		ErrorDialog dialog = StringUtils.isNullOrEmpty(title)
				?
				new ErrorDialog(message)
				:
				new ErrorDialog(title, message);
		
		dialog.show(this.activity.getSupportFragmentManager());
	}
	
	
	/*
	 * HANDLE RESPONSE
	 */
	
	public void handleResponse(ResponseData result) {
		
		// Tags are checked in this order, so a response carrying several tags is handled by the
		// first match only.
		if (result.hasTagName("LoggedOut")) {
			
			String message = result.getMessage();
			
			if (StringUtils.isNullOrEmpty(message) == false)
				Toaster.showShort(this.activity, message);
			
			this.redirectToLogin();
		}
		else if (result.hasTagName("Error")) {
			showError(result.getMessage());
		}
		else if (result.hasTagName("UserPrompt")) {
			showUserPrompt(result);
		}
		else if (result.hasTagName("ForcePasswordChangeResponse")) {
			
			// CLEAR_TOP removes activities above an existing password screen, and the force extra
			// is set to true.
			AppContext.setCurrentActivity(this.activity);
			
			Intent intent = new Intent(this.activity, PxChangePasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("px.app.fennera.password_change_force", true);
			
			this.activity.startActivity(intent);
		}
		else if (this.hasActiveListener()) {
			this.listener.apply(this, result);
		}
		else { // deferred
			this.pendingResponse = result;
		}
	}
	
	
	/*
	 * REQUESTS TO THE SERVER
	 */
	
	public void request(int endpointId) {
		this.execute(endpointId, new String[] {}, new String[] {});
	}
	
	public void request(int endpointId, HashMap<String, String> params) {
		
		String keys[] = new String[params.size()];
		String values[] = new String[params.size()];
		
		int i = 0;
		// Keys and values share index i, so they stay paired whatever order the map iterates in.
		for (String key : params.keySet()) {
			
			keys[i] = key;
			values[i] = params.get(keys[i]);
			++i;
		}
		
		this.execute(endpointId, keys, values);
	}
	
	/**
	 * pairs alternate name and value and need an even length. For example, ("a", "1", "b", "2")
	 * gives names [a, b] and values [1, 2].
	 */
	public void request(int endpointId, String... pairs) {
		
		String param[] = new String[pairs.length / 2], 
				value[] = new String[pairs.length / 2];
		
		for (int i = 0; i < pairs.length; i += 2) {
			int iter = i / 2;
			
			param[iter] = pairs[i];
			value[iter] = pairs[i + 1];
		}
		
		this.execute(endpointId, param, value);
	}
	
	public void execute(int urlId, String[] params, String[] values) {
		
		// The manager has to be created in the activity's onCreate.
		if (this.activity == null) {
			TppLog.reportError("Null activity! Remember to create the connection manager in activity.onCreate.");
			return;
		}
		
		ConnectivityManager connMgr = (ConnectivityManager)
				this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		// Without a connected active network no task starts. The listener's onNoNetwork text, or a
		// default string, is toasted unless suppressErrors is set.
		if (networkInfo != null && networkInfo.isConnected()) {
			
			if (this.isIdle() && this.hasActiveListener()) { // No other request is running yet.
				this.listener.showIndicator(this);
			}
			
			Resources res = this.activity.getResources();
			String url = getUrl(res, urlId);
			
			TppLog.logDebug("ConnectionManager", "Sending request to " + url);
			
			SendRequestTask task = new SendRequestTask(this, params, values, res);
			// Tracked before it starts, so isIdle stays false while it runs.
			requests.add(task);
			task.execute(url);
		}
		else {
			
			String message = this.listener.onNoNetwork(this);
			if (message == null)
				message = this.activity.getString(R.string.network_error_default_message);
			if (this.suppressErrors == false) {
				Toaster.showShort(this.activity.getApplicationContext(), message);
			}
		}
	}
}

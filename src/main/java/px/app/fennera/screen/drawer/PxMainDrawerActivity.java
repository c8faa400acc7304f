package px.app.fennera.screen.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.home.PxHomeFragment;
import px.app.fennera.screen.messages.ConversationMessage;
import px.app.fennera.screen.messages.PxMessagesFragment;
import px.app.fennera.screen.numerics.NumericsFragment;
import px.app.fennera.screen.prescriptions.PrescriptionsFragment;
import px.app.fennera.screen.record.PatientRecordFragment;
import px.app.fennera.screen.testresults.PxDetailedTestResultActivity;
import px.app.fennera.screen.testresults.TestResultsFragment;

import app.fennera.support.ActivityCallback;
import app.fennera.support.AppContext;
import app.fennera.support.AppFragment;
import app.fennera.support.TppLog;
import app.fennera.support.AppointmentSlot;
import app.fennera.support.AppointmentsFragment;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.BlobHandlerScreen;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.DataListener;
import app.fennera.support.FileUtils;
import app.fennera.support.FragmentManager;
import app.fennera.support.FragmentTransaction;
import app.fennera.support.ItemList;
import app.fennera.support.NetworkUtils;
import app.fennera.support.OverviewFragment;
import app.fennera.support.RefreshListener;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.Toaster;

/**
 * @see BaseActivity
 */
public final class PxMainDrawerActivity extends BaseActivity
  implements RequestHandler, ActivityCallback
{
  /**
   * Titles also serve as fragment tags, so each must be unique; selectedIndex indexes both this
   * array and drawerCounts.
   */
  private String[] drawerTitles = null;
  /**
   * Parallel to drawerTitles and sized from it in findViews; all counts start at zero.
   */
  private int[] drawerCounts = null;
  private DrawerLayout drawerLayout = null;
  private ListView drawerList = null;
  private ActionBarDrawerToggle drawerToggle = null;
  private CharSequence actionBarTitle = null;

  private ServerConnectionManager cancelRequest = null;
  private ServerConnectionManager appointmentsRequest = null;
  private ServerConnectionManager messagesRequest = null;
  private ServerConnectionManager logoutRequest = null;

  private ItemList<RefreshListener> refreshListeners = new ItemList<>();
  private ItemList<DataListener> dataListeners = new ItemList<>();
  /**
   * -1 means nothing selected yet; saved and restored under "CurrentFrag".
   */
  private int selectedIndex = -1;



  //=================================================================
  //Private methods

  /**
   * Select the current or default fragment.
   */
  private void restoreSelection()
  {
    AppContext context = AppContext.getInstance();
    // Without a logged-in user no fragment is selected.
    if (context.getHomeData() == null)
      return;

    // With a restored index, selectItem returns at once because the index already matches, so no
    // new transaction is made.
    if (selectedIndex == -1)
      selectItem(0);
    else
      selectItem(selectedIndex);
  }

  /**
   * Set up the action bar to show the app icon and enabled navigation UI
   * for drawer toggling.
   */
  private void setupActionBar()
  {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
  }

  /**
   * Set up the drawer toggle to listen to drawer changes.
   */
  private void setupDrawerToggle()
  {
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
      R.string.drawer_open, R.string.drawer_close)
    {
      private void updateTitle()
      {
        getSupportActionBar().setTitle(actionBarTitle);
        // Call invalidateOptionsMenu() to cause a new call to onPrepareOptionsMenu()
        invalidateOptionsMenu();
      }

      @Override
      public void onDrawerClosed(View view)
      {
        updateTitle();
      }

      @Override
      public void onDrawerOpened(View drawerView)
      {
        updateTitle();
      }
    };
    drawerLayout.setDrawerListener(drawerToggle);
  }

  /**
   * Set up the list of names representing available drawer targets.
   */
  private void setupDrawerList()
  {
    final ArrayAdapter adapter = new ArrayAdapter<String>(
      this, R.layout.list_item_drawer, drawerTitles)
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater)
            this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(R.layout.list_item_drawer, parent, false);
        }
        TextView label = convertView.findViewById(R.id.drawer_item_text);
        TextView count = convertView.findViewById(R.id.drawer_item_count);
        label.setText(drawerTitles[position]);

        // Set count value to empty if zero
        int countValue = drawerCounts[position];
        // A count of 3 shows "3"; zero or less shows a blank.
        String countDisplayValue = countValue > 0 ? Integer.toString(countValue) : "";
        count.setText(countDisplayValue);
        return convertView;
      }
    };
    drawerList.setAdapter(adapter);

    OnItemClickListener clickListener = new OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        selectItem(position);
      }
    };
    drawerList.setOnItemClickListener(clickListener);
  }

  /**
   * Find and process all views.
   */
  private void findViews()
  {
    drawerTitles = getResources().getStringArray(R.array.drawer_titles);
    drawerLayout = findView(R.id.drawer_layout);
    drawerList = findView(R.id.left_drawer);
    actionBarTitle = getTitle();
    drawerCounts = new int[drawerTitles.length];
  }

  /**
   * Return the current fragment.
   * @return the current fragment
   */
  private DrawerFragment currentFragment()
  {
    // Callers must handle null when nothing is selected yet.
    if (selectedIndex == -1)
      return null;

    String tag = drawerTitles[selectedIndex];
    return (DrawerFragment) getSupportFragmentManager().findFragmentByTag(tag);
  }

  /**
   * Get and return the fragment from the manager corresponding to the given tag.
   * @param manager the given manager
   * @param tag the given tag
   * @return see above
   */
  private AppFragment fragmentFor(FragmentManager manager, final String tag)
  {
    AppFragment fragment = manager.findFragmentByTag(tag);
    // Reuses the fragment already registered under this tag so its state survives; createFragment
    // returns null for an unrecognised title.
    return fragment == null ? createFragment(tag) : fragment;
  }

  /**
   * Return the number of unread (and all that implies) messages available in the given list,
   * @param messageList the given list
   * @return see above
   */
  private int countUnread(ResponseData messageList)
  {
    ArrayList<ConversationMessage> messages = ConversationMessage.parseMessages(messageList, false);
    int messageCount = messages.size();
    int unreadCount = 0;
    for (int i = 0; i < messageCount; ++i) {
      ConversationMessage message = messages.get(i);
      // Only unread messages not sent by the patient are counted.
      if (message.isUnread() && !message.isFromPatient())
        ++unreadCount;
    }
    return unreadCount;
  }

  /**
   * Handle cancel results.
   * @param result the given result to process
   */
  private void handleCancelResult(ResponseData result)
  {
    // Any response without this key is logged as unexpected.
    if (result.hasElement("CancelAppointmentSuccess")) {
      Toaster.showShort(this, getString(
        R.string.main_drawer_activity_appointment_cancelled));
      // Reload so the appointment lists no longer show the cancelled one.
      reloadAppointments();
    }
    else
      TppLog.reportUnexpectedAction();
  }

  /**
   * Return true if the left drawer is currently open.
   * @return true if the left drawer is currently open
   */
  private boolean isDrawerOpen()
  {
    return drawerLayout.isDrawerOpen(drawerList);
  }

  /**
   * Create and return a fragment corresponding to the given tag.
   * @param tag the given tag
   * @return the fragment
   */
  private DrawerFragment createFragment(final String tag)
  {
    // Entries in drawer_titles must equal these strings exactly, or no fragment is created.
    if (tag.equals(getString(R.string.title_home)))
      return new PxHomeFragment();
    if (tag.equals(getString(R.string.title_messages)))
      return new PxMessagesFragment();
    if (tag.equals(getString(R.string.title_appointments)))
      return new AppointmentsFragment();
    if (tag.equals(getString(R.string.title_prescriptions)))
      return new PrescriptionsFragment();
    if (tag.equals(getString(R.string.title_patient_record)))
      return new PatientRecordFragment();
    if (tag.equals(getString(R.string.title_test_results)))
      return new TestResultsFragment();
    if (tag.equals(getString(R.string.title_overview)))
      return new OverviewFragment();
    if (tag.equals(getString(R.string.title_healthdata)))
      return new NumericsFragment();

    return null;
  }

  /**
   * Dispatch the refresh result to refresh listeners.
   * @param result the refresh result to dispatch
   */
  private void dispatchRefresh(ResponseData result)
  {
    for (RefreshListener listener: refreshListeners)
      listener.onDataRefreshed(result);
  }

  /**
   * Dispatch the given result to data listeners.
   * @param messages the messages data to dispatch
   */
  private void dispatchData(ResponseData messages)
  {
    for (int i = 0, count = dataListeners.size(); i < count; ++i)
      dataListeners.get(i).onDataReceived(messages);
  }

  /**
   * Finish the activity if the given intent requests an app exit.
   * @param intent the intent to handle
   */
  private void handleIntent(Intent intent)
  {
    // Checked in both onCreate and onNewIntent so an exit request finishes the activity whether it
    // starts it or reaches it later.
    if (intent.getBooleanExtra("px.app.fennera.exit", false))
      finish();
  }

  /**
   * Reload appointments.
   */
  private void reloadAppointments()
  {
    appointmentsRequest.request(R.string.url_future_appointments);
  }

  /**
   * Reload messages.
   */
  private void reloadMessages()
  {
    messagesRequest.request(R.string.url_messaging, "ShowMessages", "All");
  }

  /**
   * Select the fragment corresponding to the supplied position.
   */
  private void selectItem(int position)
  {
    // Reselecting the current item makes no transaction and leaves the drawer as it is.
    if (position == selectedIndex)
      return;

    final String tag = drawerTitles[position];
    FragmentManager manager = getSupportFragmentManager();
    AppFragment fragment = fragmentFor(manager, tag);
    FragmentTransaction transaction = manager.beginTransaction();
    // The title is the tag, so currentFragment and fragmentFor can find this fragment later.
    transaction.replace(R.id.content_frame, fragment, tag);
    transaction.commit();
    // Records selectedIndex and closes the drawer.
    markChecked(position);
    // Rebuilds the options menu through onPrepareOptionsMenu for the new fragment.
    invalidateOptionsMenu();
  }

  /**
   * Store the given count in the array of counts for the drawer item whose string ID is given.
   * @param drawerTargetId the given string ID
   * @param count the given count
   */
  private void updateCount(int drawerTargetId, int count)
  {
    String target = getString(drawerTargetId);
    // Every title equal to the target gets the count.
    for (int i = 0; i < drawerTitles.length; ++i)
      if (target.equals(drawerTitles[i]))
        drawerCounts[i] = count;
  }

  /**
   * Mark the fragment corresponding to the supplied position as selected.
   */
  private void markChecked(int position)
  {
    drawerList.setItemChecked(position, true);
    drawerLayout.closeDrawer(drawerList);
    selectedIndex = position;
  }



  //=================================================================
  //Public methods

  /**
   * Show a cancel dialog for the supplied appointment.
   */
  public void showCancelDialog(AppointmentSlot appointment)
  {
    String message = getString(R.string.main_drawer_activity_cancel_your_appointment,
      appointment.getDateTimeText(), appointment.getClinician());

    CancelDialogFragment dialog = new CancelDialogFragment(this, message,
      null, getString(R.string.main_drawer_activity_cancel_appointment),
      getString(R.string.main_drawer_activity_back));
    // This key must match the one read back in onConfirm.
    dialog.setArgument("px.app.fennera.main_drawer_appt_cancel", appointment);
    // This tag must match the one dismissed in onCreate.
    dialog.show(getSupportFragmentManager(), "px.app.fennera.main_drawer_cancel_appt");
  }

  /**
   * @see BaseDialogFragment
   */
  @Override
  public void onPositiveButton(BaseDialogFragment dialog, String tag)
  {
    AppointmentSlot appointment = (AppointmentSlot)
      dialog.getArgument("px.app.fennera.main_drawer_appt_cancel");
    // The incoming tag is replaced by the request tag, e.g. appointment id 42 gives "Cancel_42".
    tag = "Cancel_" + appointment.getId();
    // The reply comes back through apply on cancelRequest and is handled as a cancel result.
    cancelRequest.request(R.string.url_cancel_appointment, tag, getString(
      R.string.main_drawer_activity_cancel_this_appointment));
  }

  /**
   * @see BaseDialogFragment
   */
  @Override
  public void onNegativeButton(BaseDialogFragment dialog, String tag)
  {
    ;
  }



  //=================================================================
  //Override methods

  /**
   * @see ServerConnectionManager
   */
  @Override
  public String getErrorMessage(ServerConnectionManager manager)
  {
    // The returned text is the error to show; a logout failure redirects to login and returns
    // null, as does any other manager.
    if (manager == appointmentsRequest)
      return getString(R.string.main_drawer_activity_appointment_information_not_available);

    if (manager == messagesRequest)
      return getString(R.string.main_drawer_activity_messages_not_available);

    if (manager == logoutRequest)
      logoutRequest.redirectToLogin();

    return null;
  }

  /**
   * @see ServerConnectionManager
   */
  @Override
  public void apply(ServerConnectionManager manager, ResponseData data)
  {
    // Managers are told apart by reference, so all four must be assigned before any request is
    // made.
    if (manager == appointmentsRequest) {
      AppContext context = AppContext.getInstance();
      context.setAppointments(data);
      dispatchRefresh(data);
    }
    else if (manager == messagesRequest) {
      AppContext context = AppContext.getInstance();
      context.setMessages(data);
      updateCount(R.string.title_messages, countUnread(data));
      // The adapter is rebuilt to show the new unread count, so the current item is marked checked
      // again.
      setupDrawerList();
      drawerList.setItemChecked(selectedIndex, true);
      dispatchData(data);
    }
    else
      handleCancelResult(data);
  }

  /**
   * Refresh application data by initiating reloads and notifying relevant parts of the UI.
   */
  public void refreshAll()
  {
    // Listeners refresh and data listeners clear before the reloads are issued, so stale data is
    // not shown while new data loads.
    for (int i = 0; i < refreshListeners.size(); ++i)
      refreshListeners.get(i).refresh();
    for (int i = 0; i < dataListeners.size(); ++i)
      dataListeners.get(i).onDataLoading();
    reloadAppointments();
    reloadMessages();
  }

  /**
   * @see ActionBarDrawerToggle
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // The toggle must see configuration changes to keep its indicator correct.
    drawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   *  Create an instance of the activity and set up it's UI
   */
  @Override
  protected void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    setContentView(R.layout.activity_main_drawer);
    handleIntent(getIntent());
    findViews();
    setupDrawerList();
    setupActionBar();
    setupDrawerToggle();

    if (savedState != null) {
      // The restored index is applied later by restoreSelection in onStart.
      selectedIndex = savedState.getInt("CurrentFrag");
      // A cancel dialog restored from the previous instance was built with that activity, so it is
      // dismissed.
      CancelDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.main_drawer_cancel_appt");
    }
  }

  /**
   * Inflate the activity's options menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main_drawer, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Delete all downloaded files
    if (!FileUtils.clearAppFiles(this))
      TppLog.reportError("Failed to clear all downloaded files.");
  }

  /**
   * Handle the given new intent.
   * @param newIntent the new intent to handle
   */
  @Override
  protected void onNewIntent(Intent newIntent)
  {
    super.onNewIntent(newIntent);
    handleIntent(newIntent);
  }

  /**
   * Process an option-menu item selection.
   * @return true if no further handling of the given item is required
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Pass the event to ActionBarDrawerToggle, if it returns true then it has handled the app
    // icon touch event
    if (drawerToggle.onOptionsItemSelected(item))
      return true;

    int itemId = item.getItemId();
    if (itemId == R.id.action_refresh) {
      refreshAll();
      DrawerFragment fragment = currentFragment();
      if (fragment != null)
        fragment.refresh();
      return true;
    }

    if (itemId == R.id.action_log_out) {
      logoutRequest.logout();
      return true;
    }

    // With the drawer open only the info item is handled here; otherwise the current fragment gets
    // the item first.
    if (isDrawerOpen()) {
      if (itemId == R.id.action_info) {
        Toaster.showInfo(this, getSupportFragmentManager());
        return true;
      }
    }
    else {
      DrawerFragment fragment = currentFragment();
      if (fragment != null && fragment.onMenuItemSelected(itemId))
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * @see ActionBarDrawerToggle
   */
  @Override
  protected void onPostCreate(Bundle savedState)
  {
    super.onPostCreate(savedState);

    // Sync the toggle state after onRestoreInstanceState has occurred.
    drawerToggle.syncState();
  }

  /**
   * Set up the given options menu to change dynamically each time it is set up.
   * @return true if the system's setup can proceed
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The menu is rebuilt on every call: info and main items when the drawer is open, otherwise
    // the fragment's menu, or the home menu when none is selected.
    menu.clear();
    DrawerFragment fragment = currentFragment();
    MenuInflater inflater = getMenuInflater();
    if (isDrawerOpen()) {
      inflater.inflate(R.menu.info_item, menu);
      inflater.inflate(R.menu.main_drawer, menu);
    }
    else
      inflater.inflate(fragment != null ? fragment.getMenuResId() : R.menu.home_fragment, menu);
    // A refresh item is appended unless the menu already has one or the messages fragment is
    // showing.
    if (menu.findItem(R.id.action_refresh) == null && !(fragment instanceof PxMessagesFragment))
      inflater.inflate(R.menu.refresh_item, menu);
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Save UI state changes to the given state bundle
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("CurrentFrag", selectedIndex);
  }

  /**
   * Set up some services after initial creation of the activity
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Managers are recreated on every start and compared by reference in apply and
    // getErrorMessage.
    cancelRequest = ServerConnectionManager.forActivity(5, this);
    appointmentsRequest = ServerConnectionManager.forActivity(6, this);
    messagesRequest = ServerConnectionManager.forActivity(7, this);
    logoutRequest = ServerConnectionManager.forActivity(19, this);
    logoutRequest.setSessionExpired(true);
    // The selection is restored before refreshAll so the shown fragment is in place when data
    // arrives.
    restoreSelection();
    refreshAll();
  }

  /**
   * Open the given file attachment
   * @param calledFrom from where this function was called
   */
  public void openAttachment(View calledFrom)
  {
    if (!NetworkUtils.isConnected()) {
      Toaster.showShort(this,
        getString(R.string.main_drawer_activity_unable_to_download_attachment));
      return;
    }

    // The clicked view's tag carries the blob id as a string.
    String blobId = (String) calledFrom.getTag();
    // Set up and launch the download using a Fragment
    BlobHandlerScreen blobHandler = new BlobHandlerScreen();
    Bundle args = new Bundle();
    args.putString("px.app.fennera.blob_handler_blob_id", blobId);
    blobHandler.setArguments(args);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The id in the tag gives each download of a different blob its own fragment tag.
    transaction.add(blobHandler, "px.app.fennera.main_drawer_blob_handler_" + blobId);
    transaction.commit();
    // Started only after the transaction that adds the fragment is committed.
    blobHandler.startWhenReady();
  }

  /**
   * Add the given listener to those listening for refresh results.
   * @param listener the given listener
   */
  public void addRefreshListener(RefreshListener listener)
  {
    refreshListeners.add(listener);
  }

  /**
   * Add the given listener to those listening for data loading.
   * @param listener the given listener
   */
  public void addDataListener(DataListener listener)
  {
    dataListeners.add(listener);
  }

  /**
   * @see RefreshListener
   */
  public void removeRefreshListener(RefreshListener listener)
  {
    refreshListeners.remove(listener);
  }

  /**
   * @see DataListener
   */
  public void removeDataListener(DataListener listener)
  {
    dataListeners.remove(listener);
  }

  /**
   * Open the test result corresponding to the <code>KeyEntity</code> key ID contained in the
   * supplied view's tag
   *
   * @param calledFrom from where this function was called
   */
  public void viewTestResult(View calledFrom)
  {
    String testResultId = (String) calledFrom.getTag();
    // A tag that does not parse as an integer is passed on as -1.
    int id = -1;
    try {
      id = Integer.parseInt(testResultId);
    } catch (NumberFormatException e) {
      // Use the default id of -1
      TppLog.logError("Unable to parse integer from String on message for KeyEntity: " +
        testResultId, e);
    }
    Intent intent = new Intent(this, PxDetailedTestResultActivity.class);
    intent.putExtra("px.app.fennera.detailed_test_result_activitydetailed_test_result_key_id", id);
    startActivity(intent);
  }
}

/*
 * Lets the user pick a date range and requests the matching test results from the server. The from
 * and to dates come from the intent or from saved state and are shown in two inputs. Date pickers
 * bounded by the other date edit them through onDateSet. A valid range is sent as a request, and
 * apply turns the reply into TestResult items and opens PxTestResultActivity. The searching flag,
 * set by showIndicator and cleared by showContent, blocks new picker dialogs and new searches
 * while a request is running.
 */
package px.app.fennera.screen.testresults;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.TppLog;
import app.fennera.support.DatePickerFragment;
import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

public class PxTestResultSearchActivity
    extends BaseActivity
    implements RequestHandler, android.app.DatePickerDialog.OnDateSetListener
{
    /**
     * Two-digit day and month, four-digit year, separated by slashes; this is the form the request
     * parameters use.
     */
    private static final SimpleDateFormat
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    private FuzzyDate fromDate = null;
    private FuzzyDate toDate = null;

    private ServerConnectionManager request = null;
    private EditText fromDateInput = null;
    private EditText toDateInput = null;
    private View progressBar = null;
    /**
     * Kept in step with the connection manager's progress callbacks.
     */
    private boolean searching = false;

    private String formatDate(FuzzyDate date) { return date.formatWith(dateFormat); }

    private void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    private void showDates(FuzzyDate fromDate, FuzzyDate toDate)
    {
        String fromDateStr = FuzzyDate.formatWithExactness(fromDate, FuzzyDate.DATE);
        fromDateInput.setText(fromDateStr);

        String toDateStr = FuzzyDate.formatWithExactness(toDate, FuzzyDate.DATE);
        toDateInput.setText(toDateStr);
    }

    private void readDates(Intent intent)
    {
        fromDate = (FuzzyDate)intent.getSerializableExtra("px.app.fennera.test_result_search_activity_date_from_tag");
        toDate = (FuzzyDate)intent.getSerializableExtra("px.app.fennera.test_result_search_activity_date_to_tag");
    }

    private void enableHomeUp() { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }

    private void findViews()
    {
        fromDateInput = findView(R.id.test_result_search_date_from);
        toDateInput = findView(R.id.test_result_search_date_to);
        progressBar = findView(R.id.test_result_search_progress_bar);
    }

    private void showProgress() { progressBar.setVisibility(View.VISIBLE); }

    /**
     * Valid means both dates are set, from is not after to (equal dates pass) and to is not after
     * the current date.
     */
    private boolean datesValid()
    {
        if (fromDate == null || toDate == null)
            return false;
        else if (fromDate.isAfter(toDate))
            return false;
        else {
            FuzzyDate now = FuzzyDate.now();
            return !toDate.isAfter(now);
        }
    }

    /**
     * Uses the manager created in onStart, so it must not be called before the activity has
     * started.
     */
    public void search()
    {
        if (!datesValid()) {
            String message = getString(R.string.test_result_search_activity_invalid_dates);
            Toaster.showShort(this, message);
        }
        else {
            String dateFrom = formatDate(fromDate);
            String dateTo = formatDate(toDate);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ResultsFrom", dateFrom);
            params.put("ResultsTo", dateTo);
            request.request(R.string.url_test_results, params);
        }
    }

    @Override
    public void apply(ServerConnectionManager connectionManager, ResponseData response)
    {
        // A non-empty Error field from the server is shown as a toast, and no navigation happens.
        String error = response.getString("Error");
        if (!StringUtils.isNullOrEmpty(error)) {
            Toaster.showShort(this, error);
        }
        else {
            // The dates echoed by the server replace the user's choice, so the list screen
            // receives the range the server actually used.
            fromDate = response.getFuzzyDate("dFrom");
            toDate = response.getFuzzyDate("dTo");

            fromDate = FuzzyDate.toDateType(fromDate);
            toDate = FuzzyDate.toDateType(toDate);

            ArrayList<ResponseData> responseTestResuls = response.getChildrenByTag("TestResultHeader");
            // An ItemList is built here; PxTestResultActivity later wraps the unpacked list in an
            // ItemList again.
            ArrayList<TestResult> testResults = new ItemList<TestResult>();
            for (int i = 0; i < responseTestResuls.size(); i++) {
                ResponseData responseTestResult = responseTestResuls.get(i);
                TestResult testResult = TestResult.fromResponse(responseTestResult);

                testResults.add(testResult);
            }

            // The result list and both dates travel under the keys that PxTestResultActivity
            // reads.
            Intent intent = new Intent(this, PxTestResultActivity.class);
            intent.putParcelableArrayListExtra("px.app.fennera.test_result_search_activity_test_results_tag", testResults);
            intent.putExtra("px.app.fennera.test_result_search_activity_date_to_tag", toDate);
            intent.putExtra("px.app.fennera.test_result_search_activity_date_from_tag", fromDate);
            startActivity(intent);
        }
    }

    @Override
    public void showContent(ServerConnectionManager connectionManager)
    {
        hideProgress();
        searching = false;
    }

    @Override
    public void showIndicator(ServerConnectionManager connectionManager)
    {
        showProgress();
        searching = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_results_search);
        enableHomeUp();
        findViews();

        // Intent extras are read only on first creation; otherwise the dates saved in
        // onSaveInstanceState are restored.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            readDates(intent);
        }
        else {
            fromDate = (FuzzyDate)savedInstanceState.getSerializable("px.app.fennera.test_result_search_activity_date_from_tag");
            toDate = (FuzzyDate)savedInstanceState.getSerializable("px.app.fennera.test_result_search_activity_date_to_tag");
        }

        showDates(fromDate, toDate);
    }

    /**
     * Handles both pickers; the picker's tag holds the view id that onDateSpinnerClicked passed to
     * DatePickerFragment.
     */
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        // Callbacks that fire while the activity is being re-created for a configuration change
        // are ignored.
        if (isChangingConfigurations()) return;

        int datePickerId = (Integer)datePicker.getTag();

        switch (datePickerId)
        {
            case R.id.test_result_search_date_from:
                // DatePicker months count from zero, so month 0 is stored as month 1.
                fromDate = FuzzyDate.ofDate(year, month+1, day);
                break;
            case R.id.test_result_search_date_to:
                toDate = FuzzyDate.ofDate(year, month+1, day);
                break;
            default:
                // Returns before showDates, so an unknown tag leaves both inputs unchanged.
                TppLog.reportError("Unexpected date spinner id: " + datePickerId);
                return;
        }

        showDates(fromDate, toDate);
    }

    /**
     * Each picker is bounded by the other date: from runs from the minimum date up to toDate, and
     * to runs from fromDate up to now. This keeps a picked range in order.
     */
    public void onDateSpinnerClicked(View v)
    {
        if (searching) return;

        int id = v.getId();
        FuzzyDate minDate, maxDate, selectedDate;
        String fragmentTag;

        switch (id)
        {
            case R.id.test_result_search_date_from:
                selectedDate = fromDate;
                minDate = FuzzyDate.getMinDate();
                maxDate = toDate;
                fragmentTag = "px.app.fennera.test_result_search_activity_date_picker_date_from";
                break;
            case R.id.test_result_search_date_to:
                selectedDate = toDate;
                minDate = fromDate;
                maxDate = FuzzyDate.now();
                fragmentTag = "px.app.fennera.test_result_search_activity_date_picker_date_to";
                break;
            default:
                TppLog.reportError("Unexpected date spinner id: " + id);
                return;
        }

        // The view id is handed over so that onDateSet can tell which date was picked.
        DatePickerFragment datePickerFragment = new DatePickerFragment(selectedDate, PxTestResultSearchActivity.this, minDate, maxDate, id);
        datePickerFragment.show(getSupportFragmentManager(), fragmentTag);
    }

    /**
     * Replaces both stored dates with those carried by the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        readDates(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("px.app.fennera.test_result_search_activity_date_from_tag", fromDate);
        outState.putSerializable("px.app.fennera.test_result_search_activity_date_to_tag", toDate);
    }

    public void onSearchButtonClicked(View v)
    {
        if (!searching) search();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A new manager is built on each start; search relies on it being set.
        request = ServerConnectionManager.forActivity(TestResultsFragment.REQUEST_TEST_RESULTS, this);
    }

}

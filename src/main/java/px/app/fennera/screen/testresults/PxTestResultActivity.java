/*
 * Lists the test results found by a search and opens the detail screen for a tapped row. The
 * results come from the search screen's intent, or from saved state after re-creation, together
 * with the searched date range. onStart binds the list to an adapter and installs the click
 * handler. The search menu action sends the stored dates back to PxTestResultSearchActivity so its
 * fields can be prefilled.
 */
package px.app.fennera.screen.testresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.TppLog;
import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.Toaster;

// Displays the specified test results.
public class PxTestResultActivity
        extends BaseActivity
{
    private ListView listView = null;
    private TestResultAdapter adapter = null;
    /**
     * Holds the list shown by the adapter; onSaveInstanceState stores it and onCreate restores it.
     */
    private ItemList<TestResult> results = null;

    // Search parameters. Used for when going to the search activity again to pre-populate the date fields.
    private FuzzyDate fromDate = null;
    /**
     * Passed unchanged to the search screen, like fromDate.
     */
    private FuzzyDate toDate = null;

    /**
     * An empty or null list only shows a toast, and no adapter is set.
     */
    private void showResults()
    {
        if (ItemList.isNullOrEmpty(results)) {
            String message = getString(R.string.test_results_activity_empty_test_results);
            Toaster.showShort(this, message);
        }
        else {
            adapter = new TestResultAdapter(this, results);
            listView.setAdapter(adapter);
        }
    }
    private void enableHomeUp() { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }

    private void setupItemClick()
    {
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is built from this same list, so the row position indexes it
                // directly.
                TestResult testResult = results.get(position);
                int testResultId = testResult.getId();

                // Set the result as given.
                testResult.setResultGiven(true);

                Intent intent = new Intent(PxTestResultActivity.this, PxDetailedTestResultActivity.class);
                // The key must match the one PxDetailedTestResultActivity reads for the result id.
                intent.putExtra("px.app.fennera.detailed_test_result_activitydetailed_test_result_key_id", testResultId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);
        enableHomeUp();

        Intent intent = getIntent();
        fromDate = (FuzzyDate)intent.getSerializableExtra("px.app.fennera.test_result_search_activity_date_from_tag");
        toDate = (FuzzyDate)intent.getSerializableExtra("px.app.fennera.test_result_search_activity_date_to_tag");

        // Saved state takes precedence over the intent, so a re-created screen keeps its list.
        if (savedInstanceState != null) {
            ArrayList<TestResult> savedResults = savedInstanceState.getParcelableArrayList("px.app.fennera.test_results_activity_test_results");
            results = new ItemList<TestResult>(savedResults);
        }
        else {
            ArrayList<TestResult> extraResults = intent.getParcelableArrayListExtra("px.app.fennera.test_result_search_activity_test_results_tag");
            results = new ItemList<TestResult>(extraResults);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.test_result_fragment, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.action_search_test_results:
                Intent intent = new Intent(PxTestResultActivity.this, PxTestResultSearchActivity.class);
                intent.putExtra("px.app.fennera.test_result_search_activity_date_from_tag", fromDate);
                intent.putExtra("px.app.fennera.test_result_search_activity_date_to_tag", toDate);
                // If the search screen is already in the task, the activities above it are cleared
                // rather than a second copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                // Any other id is reported, but the call still falls through to the base class.
                TppLog.reportError("Unexpected menu item id: " + itemId);
                break;
        }

        // Each branch breaks instead of returning true, so the result always comes from the base
        // class.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("px.app.fennera.test_results_activity_test_results", results);
    }

    @Override
    public void onStart()
    {
        // Looks up the list, rebuilds the adapter and re-registers the click handler on every
        // start.
        super.onStart();
        listView = findViewById(R.id.list_view_test_results_activity);
        showResults();
        setupItemClick();
    }
}

/*
 * Shows the full details of one test result. onCreate reads the result id from the launching
 * intent, plus any detail restored from saved state. onStart opens a server connection with this
 * activity as its RequestHandler. It then either requests the detail by id or, when a restored
 * detail exists, fills the fields straight away. The connection manager switches between progress
 * and content through showIndicator and showContent and passes the reply to apply, which parses it
 * and fills the fields. The lab-result button hands the whole detail to PxShowLabResultActivity.
 */
package px.app.fennera.screen.testresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.AppContext;
import app.fennera.support.TppLog;
import app.fennera.support.FuzzyDate;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;

// Displays the test result details for the test result indicated by the test result id.
public class PxDetailedTestResultActivity
		extends BaseActivity
        implements RequestHandler
{
    /**
     * Stays -1 when the launching intent carries no id; the request is then still sent with "-1".
     */
    private int testResultId = -1;
    /**
     * Null until a reply is parsed or saved state is restored; onStart uses null to decide whether
     * to fetch.
     */
    private TestResultDetail testResult = null;
    /**
     * Replaced on every onStart, so loadTestResult does nothing if called before the first start.
     */
    private ServerConnectionManager request = null;

    private View contentsView = null;
    private View progressBar = null;
    private TextView consultationDateValue = null;
    private TextView resultTypeValue = null;
    private TextView batteryHeadersValue = null;
    private TextView reportFiledByValue = null;
    private TextView indicatorValue = null;
    private TextView followUpActionValue = null;
    private TextView commentsValue = null;

    private TextView consultationDateLabel = null;
    private TextView resultTypeLabel = null;
    private TextView batteryHeadersLabel = null;
    private TextView reportFiledByLabel = null;
    private TextView indicatorLabel = null;
    private TextView followUpActionLabel = null;
    private TextView commentsLabel = null;
    private Button showLabResultButton = null;

    private void bindViews()
    {
        contentsView = findView(R.id.detailed_test_result_activity_contents_view);
        progressBar = findView(R.id.detailed_test_result_activity_progress_bar);

        consultationDateLabel = findViewById(R.id.test_result_consultation_date_label);
        resultTypeLabel = findViewById(R.id.test_result_result_type_label);
        batteryHeadersLabel = findViewById(R.id.test_result_battery_headers_label);
        reportFiledByLabel = findViewById(R.id.test_result_report_filed_by_label);
        indicatorLabel = findViewById(R.id.test_result_indicator_label);
        followUpActionLabel = findViewById(R.id.test_result_follow_up_action_label);
        commentsLabel = findViewById(R.id.test_result_comments_label);

        consultationDateValue = findViewById(R.id.test_result_consultation_date);
        resultTypeValue = findViewById(R.id.test_result_result_type);
        batteryHeadersValue = findViewById(R.id.test_result_battery_headers);
        reportFiledByValue = findViewById(R.id.test_result_report_filed_by);
        indicatorValue = findViewById(R.id.test_result_indicator);
        followUpActionValue = findViewById(R.id.test_result_follow_up_action);
        commentsValue = findViewById(R.id.test_result_comments);
        showLabResultButton = findViewById(R.id.test_result_show_lab_result);
    }

    private void showContentsView()
    {
        progressBar.setVisibility(View.GONE);
        contentsView.setVisibility(View.VISIBLE);
    }
    /**
     * Sends the id as a string parameter, e.g. id 42 becomes "42"; the reply arrives later through
     * apply.
     */
    private void loadTestResult()
    {
        if (request != null) {
            String strTestResultId = "" + testResultId;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("TestResultsId", strTestResultId);
            request.request(R.string.url_detailed_test_results, params);
        }
    }
    private void enableHomeUp()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    private void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
        contentsView.setVisibility(View.GONE);
    }
    /**
     * Needs testResult to be non-null, so it runs only after apply has parsed a reply or after
     * saved state was restored.
     */
    private void populateFields()
    {
        String consultationDate = FuzzyDate.formatWithExactness(testResult.getConDate(), FuzzyDate.DATE);
        String resultType = testResult.getResultType();
        String batteryHeaders = testResult.getBatteryHeadersText();
        String reportFiledBy = testResult.getReportFiledBy();
        String indicatorDesc = testResult.getIndicatorDesc();
        String followUpAction = testResult.getFollowUpAction();
        String comments = testResult.getComments();
        String labResult = testResult.getResult();

        // Every value passed here must be non-null, because setLabelAndValue calls isEmpty on it.
        setLabelAndValue(consultationDateLabel, consultationDateValue, consultationDate);
        setLabelAndValue(resultTypeLabel, resultTypeValue, resultType);
        setLabelAndValue(batteryHeadersLabel, batteryHeadersValue, batteryHeaders);
        setLabelAndValue(reportFiledByLabel, reportFiledByValue, reportFiledBy);
        setLabelAndValue(indicatorLabel, indicatorValue, indicatorDesc);
        setLabelAndValue(followUpActionLabel, followUpActionValue, followUpAction);
        setLabelAndValue(commentsLabel, commentsValue, comments);


        // The button is offered only when there is lab result text to show in the next screen.
        if (StringUtils.isNullOrEmpty(labResult)) {
            showLabResultButton.setVisibility(View.GONE);
        }
        else {
            showLabResultButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the label and value together when the text is empty, so no bare heading is left on
     * screen.
     */
    public void setLabelAndValue(TextView labelWidget, TextView valueWidget, String value)
    {
        if (value.isEmpty()) {
            labelWidget.setVisibility(View.GONE);
            valueWidget.setVisibility(View.GONE);
        }
        else {
            labelWidget.setVisibility(View.VISIBLE);
            valueWidget.setVisibility(View.VISIBLE);
        }

        // The text is set even when hidden, so a stale value from an earlier fill is cleared.
        valueWidget.setText(value);
    }

    @Override
    public String onNoNetwork(ServerConnectionManager connectionManager)
    {
        // Without a network the screen closes instead of showing empty fields.
        finish();
        return null;
    }

    @Override
    public void apply(ServerConnectionManager connectionManager, ResponseData response)
    {
        // Marks in the app-wide context that a test result has been opened. The switch away from
        // the progress bar happens in showContent, not here.
        AppContext.getInstance().setTestResultViewed(true);
        testResult = TestResultDetail.fromResponse(response);
        populateFields();
    }

    @Override
    public void showContent(ServerConnectionManager connectionManager)
    {
        showContentsView();
    }

    @Override
    public void showIndicator(ServerConnectionManager connectionManager)
    {
        showProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_test_result);
        enableHomeUp();
        bindViews();

        Intent intent = getIntent();
        // This key must match the one PxTestResultActivity writes when a list item is clicked; -1
        // is the fallback.
        testResultId = intent.getIntExtra("px.app.fennera.detailed_test_result_activitydetailed_test_result_key_id", -1);
        if (savedInstanceState != null) {
            // A restored detail makes onStart skip the network request.
            testResult = savedInstanceState.getParcelable("px.app.fennera.detailed_test_result_activitydetailed_test_result_bundle");
        }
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
        // May store null if the screen is saved before the reply arrives; the next onCreate then
        // leaves testResult null and onStart fetches again.
        outState.putParcelable("px.app.fennera.detailed_test_result_activitydetailed_test_result_bundle", testResult);
    }

    public void onShowLabResult(View v)
    {
        int id = v.getId();
        if (id == R.id.test_result_show_lab_result) {
            Intent intent = new Intent(this, PxShowLabResultActivity.class);
            // The key must match the one PxShowLabResultActivity reads in onCreate; the detail
            // travels as a Parcelable.
            intent.putExtra("px.app.fennera.show_lab_result_activity_detailed_test_result", testResult);
            startActivity(intent);
        }
        else TppLog.reportError("Unexpected view id: " + id);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A new manager is built on each start, with this activity receiving its callbacks.
        request = ServerConnectionManager.forActivity(21, this);

        // Fetches only when nothing is held yet; otherwise it refills the views from the held
        // detail.
        if (testResult == null) loadTestResult();
        else populateFields();
    }
}

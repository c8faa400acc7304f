/*
 * Shows the lab result text of one test result in a WebView. onCreate takes the TestResultDetail
 * from the launching intent. onStart builds an HTML page from the detail and loads it on each
 * start. When the detail carries reference links, they are appended under a heading.
 */
package px.app.fennera.screen.testresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

public class PxShowLabResultActivity
        extends BaseActivity
{
    private TestResultDetail testResult = null;

    /**
     * Needs testResult to be non-null, so the launching intent must carry the detail extra.
     */
    private String buildHtml()
    {
        String result = testResult.getResult();

        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<p>");
        // The result text is appended as it is, so any markup it contains is rendered as HTML.
        html.append(result);
        html.append("</p>");

        // The reference section is added only when at least one name/URL pair survived parsing.
        if (testResult.hasReferences()) {
            html.append("<p>");
            html.append("<hr />");
            html.append("<font color='#2070A0' size='4'><b>");
            html.append(getString(R.string.show_lab_result_information_about_tests));
            html.append("</b></font><br>");
            html.append(getString(R.string.show_lab_results_information_about_tests_subheader));
            html.append("<br><br>");
            // Names and URLs in this block are already HTML-encoded by TestResultDetail.
            html.append(testResult.getReferencesHtml());
            html.append("</p>");
        }

        html.append("</html>");

        return html.toString();
    }

    private void enableHomeUp() { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_lab_result);
        enableHomeUp();

        Intent intent = getIntent();
        // The key must match the one PxDetailedTestResultActivity writes in onShowLabResult.
        testResult = intent.getParcelableExtra("px.app.fennera.show_lab_result_activity_detailed_test_result");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The page is rebuilt and reloaded on every start, not only on first creation.
        String html = buildHtml();

        WebView webView = findViewById(R.id.lab_result_web_view);
        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(true);
        webView.setClickable(true);
        // The HTML is not URL-encoded, so it is loaded with a base URL to keep '#' and '%' intact.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}

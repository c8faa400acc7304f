/*
 * Drives the test results section under Robolectric. openResults starts a fresh StandInServer and
 * signs in, keeping both the server and the drawer in fields so a test can later edit the server's
 * TestResults element and use the drawer's menu. Expected dates are built with daysAgo relative to
 * today, so the assertions hold whatever day the tests run, given server data dated by offset from
 * today. Searches set their date fields through the DatePickerFragment dialogs, and results,
 * details and lab HTML are compared by their visible text.
 */
package px.app.fennera.screen.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import app.fennera.support.DatePickerFragment;
import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

/** Test results: the list, the search by dates, a result's detail and its lab text. */
@RunWith(RobolectricTestRunner.class)
public class TestResultsTest
{
    /**
     * Both are set only by openResults, which every test calls first.
     */
    private StandInServer server;
    private PxMainDrawerActivity drawer;


    /** Signs in and opens Test results; returns the list once its rows have come. */
    private ListView openResults() throws Exception
    {
        server = StandInServer.start();
        drawer = AppDriver.signIn();
        AppDriver.openSection(drawer, R.string.title_test_results);
        ListView list = drawer.findViewById(R.id.list_view_test_results_fragment);
        AppDriver.await("the test results", () -> list.getCount() > 0);
        return list;
    }


    private Element serverResults()
    {
        // Edits made to the returned element change what the list receives on its next refresh.
        return Request.find(server.data(), "TestResults", "patient", "P1");
    }


    private static String daysAgo(int days)
    {
        // Locale.US pins the month abbreviation, such as Mar, regardless of the machine's default
        // locale.
        return LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US));
    }


    /** Taps a date field and sets the date in the picker it opens. */
    private static void pick(PxTestResultSearchActivity search, int field, String pickerTag, LocalDate date)
    {
        // The picker's fragment tag ends in the given suffix, "from" or "to", matching the field
        // tapped.
        search.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ((DatePickerFragment) search.getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.test_result_search_activity_date_picker_date_" + pickerTag)).getDialog();
        // DatePickerDialog counts months from 0 while LocalDate counts from 1, so a March date's
        // month value of 3 is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close so the field shows the new date before the next step.
        AppDriver.await("the picked date", () -> !dialog.isShowing());
    }


    private static boolean bold(View row)
    {
        Typeface typeface = ((TextView) row.findViewById(R.id.test_result_list_date_and_result_type)).getTypeface();
        // A null typeface counts as not bold, and so does any other style, such as bold italic.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }


    private PxTestResultSearchActivity openSearch()
    {
        shadowOf(drawer).clickMenuItem(R.id.action_search_test_results);
        return AppDriver.follow(PxTestResultSearchActivity.class);
    }


    @Test
    public void listShowsDateAndTypeOfEachResultNewUnseenInBold() throws Exception
    {
        ListView list = openResults();

        // Rows run newest first, 63 days ago down to 464 days ago; the newest is bold as unseen,
        // the oldest is not.
        assertEquals(daysAgo(63) + " - Blood test\nFull blood count, ...\n"
                + daysAgo(167) + " - Blood test\nHbA1c\n"
                + daysAgo(300) + " - Urine test\nUrine culture\n"
                + daysAgo(464) + " - X-ray\nChest X-ray\n", AppDriver.texts(list));
        assertTrue(bold(list.getChildAt(0)));
        assertFalse(bold(list.getChildAt(3)));
    }


    @Test
    public void searchShowsTheResultsBetweenThePickedDates() throws Exception
    {
        openResults();
        PxTestResultSearchActivity search = openSearch();
        // The search starts from the range of the list: the earliest result to today.
        assertEquals("From\n" + daysAgo(464) + "\nTo\n" + daysAgo(0) + "\nSearch\n",
                AppDriver.texts(search.findViewById(android.R.id.content)));

        // A range from 200 to 100 days ago contains only the result from 167 days ago.
        pick(search, R.id.test_result_search_date_from, "from", LocalDate.now().minusDays(200));
        pick(search, R.id.test_result_search_date_to, "to", LocalDate.now().minusDays(100));
        search.findViewById(R.id.test_result_search_button).performClick();

        PxTestResultActivity found = AppDriver.follow(PxTestResultActivity.class);
        assertEquals(daysAgo(167) + " - Blood test\nHbA1c\n", AppDriver.texts(found.findViewById(R.id.list_view_test_results_activity)));
    }


    @Test
    public void searchRefusesAFromDateAfterTheToDateAndSaysWhenNoneAreFound() throws Exception
    {
        openResults();
        PxTestResultSearchActivity search = openSearch();
        // The To date is set first, then a From date 20 days after it, which the search rejects
        // with a toast and opens nothing.
        pick(search, R.id.test_result_search_date_to, "to", LocalDate.now().minusDays(30));
        pick(search, R.id.test_result_search_date_from, "from", LocalDate.now().minusDays(10));
        search.findViewById(R.id.test_result_search_button).performClick();
        assertEquals(search.getString(R.string.test_result_search_activity_invalid_dates), ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.nextStartedActivity(500));

        // Moving From to 60 days ago gives a valid range up to 30 days ago that holds no result,
        // since the newest is 63 days old, so an empty list and its toast follow.
        pick(search, R.id.test_result_search_date_from, "from", LocalDate.now().minusDays(60));
        search.findViewById(R.id.test_result_search_button).performClick();
        PxTestResultActivity found = AppDriver.follow(PxTestResultActivity.class);
        assertEquals(0, ((ListView) found.findViewById(R.id.list_view_test_results_activity)).getCount());
        assertEquals(found.getString(R.string.test_results_activity_empty_test_results), ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void errorAndEmptyRepliesLeaveNoRows() throws Exception
    {
        ListView list = openResults();
        // An Error attribute on the reply is shown as a toast with its text, and the list is left
        // with no rows.
        serverResults().setAttribute("Error", "Test results are not available.");
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        AppDriver.await("the error", () -> "Test results are not available.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());

        serverResults().removeAttribute("Error");
        // Removing every TestResult child makes the reply empty, which brings the empty-list
        // message instead of an error.
        for (Element result : Request.children(serverResults(), "TestResult"))
        {
            serverResults().removeChild(result);
        }
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        String empty = drawer.getString(R.string.test_result_fragment_empty_test_results_message);
        AppDriver.await("the empty list", () -> empty.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());
    }


    @Test
    public void aResultShowsItsDetailAndItsLabTextWithReferenceLinks() throws Exception
    {
        ListView list = openResults();
        list.performItemClick(list.getChildAt(0), 0, 0);
        PxDetailedTestResultActivity detail = AppDriver.follow(PxDetailedTestResultActivity.class);
        // The detail fills in after its request returns, so the test waits for the result type to
        // have text.
        AppDriver.await("the detail", () -> ((TextView) detail.findViewById(R.id.test_result_result_type)).length() > 0);

        assertEquals("Date\n" + daysAgo(63) + "\nResult type\nBlood test\n"
                + "Tests\n- Full blood count\n- Urea and electrolytes\n- Liver function\n"
                + "Report filed by\nDr Ruth Okafor\nIndicator\nNormal\n"
                + "Comments\nAll results are within the normal range.\nShow lab result\n",
                AppDriver.texts(detail.findViewById(R.id.detailed_test_result_activity_contents_view)));
        // Opening the detail marks the result as given on the server; Id 2 is the newest result in
        // the list.
        assertEquals("true", Request.find(serverResults(), "TestResult", "Id", "2").getAttribute("ResultGiven"));

        detail.findViewById(R.id.test_result_show_lab_result).performClick();
        PxShowLabResultActivity lab = AppDriver.follow(PxShowLabResultActivity.class);
        // The lab text is read from the HTML last loaded into the WebView's shadow.
        String html = shadowOf((WebView) lab.findViewById(R.id.lab_result_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Haemoglobin 141 g/L (130 - 180)<br>White cell count"));
        assertTrue(html, html.contains("Information about tests"));
        assertTrue(html, html.contains("<a href='https://tests.example.org/full-blood-count'>Full blood count</a><br>"
                + "<a href='https://tests.example.org/urea-and-electrolytes'>Urea and electrolytes</a><br>"
                + "<a href='https://tests.example.org/liver-function'>Liver function tests</a>"));
    }
}

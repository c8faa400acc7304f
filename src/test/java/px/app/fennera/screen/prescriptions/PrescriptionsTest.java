/*
 * Tests the prescriptions section and the pharmacy screens reached from it, driving the UI and
 * reading or editing StandInServer's data to check or provoke server outcomes. openPrescriptions
 * must run first in every test: it sets the server, drawer and list fields that drug,
 * openPharmacies and the assertions use. The helpers act as a user would: tapping a row by adapter
 * position, holding a long press on the main looper's clock, or clicking a view found by its text.
 * latestAlert reads the resulting alert. The tests cover the list and a drug that cannot stay
 * checked, multiple and single requests, server refusals, and choosing or losing a pharmacy.
 */
package px.app.fennera.screen.prescriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.time.Duration;

import app.fennera.support.CancelDialogFragment;

import px.app.fennera.AppDriver;
import px.app.fennera.PxPharmacyDetailsActivity;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

/** Prescriptions and pharmacy, from the drawer, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionsTest
{
    /**
     * The title and message of a successful request as latestAlert formats them, with a colon and
     * space between.
     */
    private static final String SENT = "Request sent: Your request has been sent to your practice."
            + " Your medicine will go to Westfield Pharmacy when it has been issued.";

    /**
     * Set by openPrescriptions, together with drawer and list, and null until it runs.
     */
    private StandInServer server;
    private PxMainDrawerActivity drawer;
    private ListView list;


    /** Signs in and opens Prescriptions from the drawer; waits for the four repeats. */
    private void openPrescriptions() throws Exception
    {
        server = StandInServer.start();
        drawer = AppDriver.signIn();
        AppDriver.openSection(drawer, R.string.title_prescriptions);
        list = drawer.findViewById(R.id.prescriptions_list);
        // The list is filled asynchronously, so the test waits until four rows are laid out.
        AppDriver.await("the repeats", () -> list.getChildCount() == 4);
    }


    /** Opens the pharmacy list from the prescriptions menu; waits for the three pharmacies. */
    private ListView openPharmacies()
    {
        shadowOf(drawer).clickMenuItem(R.id.action_change_pharmacy);
        // Follows the change screen that the menu click starts and waits for its three laid-out
        // rows.
        ListView pharmacies = AppDriver.follow(PxPharmacyChangeActivity.class).findViewById(R.id.pharmacy_list_view);
        AppDriver.await("the pharmacies", () -> pharmacies.getChildCount() == 3);
        return pharmacies;
    }


    private Element drug(String id)
    {
        // Finds a repeat by ID within the first Prescriptions element; the tests edit the returned
        // element to change what later requests see.
        return Request.find((Element) server.data().getElementsByTagName("Prescriptions").item(0), "RepeatDrug", "ID", id);
    }


    /** Taps the row at the adapter position and follows the screen it opens. */
    private static <A extends Activity> A openRow(ListView rows, int position, Class<A> screen)
    {
        // getChildAt counts only laid-out rows, so the adapter position is shifted by the first
        // visible one; for example, position 12 with position 4 first visible is child 8.
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, position);
        return AppDriver.follow(screen);
    }


    /** Holds a finger on the row at the adapter position for a long press. */
    private static void longPress(ListView rows, int position)
    {
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        long down = SystemClock.uptimeMillis();
        // Presses 5 pixels in from the row's left and top edges, using the same position-to-child
        // shift as openRow.
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, row.getTop() + 5, 0));
        // Advancing the looper's clock by twice the long-press timeout lets the pending long-press
        // callback fire before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, row.getTop() + 5, 0));
        // Runs what the release and the long press posted, such as the contextual bar, before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Taps the shown view with the text (such as an action item of the contextual bar). */
    private static boolean tap(View view, String text)
    {
        // Only a shown TextView whose text matches exactly is clicked, so hidden views with the
        // same text are passed over.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view.performClick();
        }
        // Searches depth first and stops at the first match, returning what its performClick
        // returned; false means nothing matched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (tap(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }


    /** The title and message of the alert on show (progress dialogs aside), or null. */
    private static String latestAlert()
    {
        String shown = null;
        // Walks every dialog shown so far and keeps the last one still showing; progress dialogs
        // are skipped so a loading indicator is not reported as the outcome.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog))
            {
                shown = shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage();
            }
        }
        return shown;
    }


    private static String shownDetails(PxPharmacyDetailsActivity details)
    {
        // Reads every text in the parent of the pharmacy name view, so the whole details block is
        // returned in layout order.
        return AppDriver.texts((View) details.findViewById(R.id.textViewPharmacyNameData).getParent());
    }


    private static int background(View row)
    {
        // The row background must be a ColorDrawable here, or the cast throws.
        return ((ColorDrawable) row.getBackground()).getColor();
    }


    @Test
    public void listsCurrentMedicinesAndABlockedOneCannotStayChecked() throws Exception
    {
        openPrescriptions();
        assertEquals("Amlodipine 5mg tablets\n4 issues remaining\n"
                + "Salbutamol 100micrograms/dose inhaler\n2 issues remaining\n"
                + "Atorvastatin 20mg tablets\nYour medication review is due. Please book a review with your GP"
                + " before requesting this medicine again.\n"
                + "Omeprazole 20mg capsules\nLast issue before your review\n", AppDriver.texts(list));

        // Further down a longer list, scrolled so that rows and positions differ.
        Element atorvastatin = drug("RD103");
        // Ten shallow copies of RD101 go in before RD103, giving 14 repeats in which Atorvastatin
        // is at position 12 and Omeprazole at 13.
        for (int i = 0; i < 10; i++)
        {
            atorvastatin.getParentNode().insertBefore(drug("RD101").cloneNode(false), atorvastatin);
        }
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        AppDriver.await("the longer list", () -> list.getCount() == 14);
        // Selecting the last row scrolls the list, so that adapter positions and child indexes
        // differ, as the check below requires.
        list.setSelection(13);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);

        // The long press starts checking with the clone at position 11; tapping position 12 tries
        // to check Atorvastatin, which is blocked, so its review reason is toasted and it stays
        // unchecked while 11 stays checked.
        longPress(list, 11);
        list.performItemClick(list.getChildAt(12 - list.getFirstVisiblePosition()), 12, 12);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your medication review is due."));
        assertEquals("Atorvastatin 20mg tablets", ((TextView) list.getChildAt(12 - list.getFirstVisiblePosition())
                .findViewById(R.id.prescription_list_drug_name)).getText().toString());
        assertFalse(list.isItemChecked(12));
        assertTrue(list.isItemChecked(11));
    }


    @Test
    public void requestsTheCheckedRepeats() throws Exception
    {
        openPrescriptions();
        // The long press checks row 0 and the tap checks row 3; the contextual bar's Request
        // repeat item then sends RD101 and RD104, but not RD102.
        longPress(list, 0);
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(tap(drawer.getWindow().getDecorView(), "Request repeat"));
        AppDriver.await("the confirmation", () -> latestAlert() != null);

        assertEquals(SENT, latestAlert());
        assertTrue(drug("RD101").hasAttribute("Requested"));
        assertFalse(drug("RD102").hasAttribute("Requested"));
        assertTrue(drug("RD104").hasAttribute("Requested"));
        AppDriver.await("the reloaded list", () -> AppDriver.texts(list).contains("Waiting for your practice"));
        // After the request the checks are cleared, so the contextual bar with Request repeat is
        // no longer in the view tree.
        assertFalse(AppDriver.texts(drawer).contains("Request repeat"));
    }


    @Test
    public void showsADrugAndRequestsItAfterConfirming() throws Exception
    {
        openPrescriptions();
        // Position 1 is Salbutamol, RD102.
        PxDrugDetailsActivity details = openRow(list, 1, PxDrugDetailsActivity.class);
        ViewGroup table = details.findViewById(R.id.table_slots);
        assertEquals("Quantity\n1 inhaler\nDose\nTwo puffs when required\nLast issued\n05 Feb 2024\n"
                + "Issues left\n2 issues remaining\nSalbutamol 100micrograms/dose inhaler\n"
                + "Nominated pharmacy: Westfield Pharmacy\n", AppDriver.texts(table));
        // The fifth child carries the drug name as a link; its first URLSpan is a search URL built
        // from the name, with spaces as + and the slash percent-encoded.
        TextView link = (TextView) table.getChildAt(4);
        assertEquals("https://www.nhs.uk/search/results?q=Salbutamol+100micrograms%2Fdose+inhaler",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());

        shadowOf(details).clickMenuItem(R.id.action_request_single_drug);
        // The confirmation is a dialog fragment found by its tag, so its AlertDialog is taken from
        // the fragment.
        AlertDialog confirm = (AlertDialog) ((CancelDialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.drug_detail_request_confirm")).getDialog();
        assertEquals("Request repeat Salbutamol 100micrograms/dose inhaler?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await("the request", details::isFinishing);
        assertTrue(drug("RD102").hasAttribute("Requested"));

        // The test passes the details screen's result code and intent back to the drawer itself
        // with receiveResult; the drawer then shows the sent alert and reloads.
        shadowOf(drawer).receiveResult(details.getIntent(), shadowOf(details).getResultCode(),
                shadowOf(details).getResultIntent());
        assertEquals(SENT, latestAlert());
        AppDriver.await("the reloaded list", () -> AppDriver.texts(list).contains("Waiting for your practice"));
    }


    @Test
    public void changesThePharmacy() throws Exception
    {
        openPrescriptions();
        ListView pharmacies = openPharmacies();
        PxPharmacyChangeActivity change = (PxPharmacyChangeActivity) pharmacies.getContext();
        assertEquals("Westfield Pharmacy\n14 High Street\nKirkgate Chemist\n2 Kirkgate\n"
                + "Armley Health Pharmacy\n88 Town Street\n", AppDriver.texts(pharmacies));
        int marked = change.getColor(R.color.app_secondary);
        // The current pharmacy's row has the app_secondary background, and the other rows do not.
        assertEquals(marked, background(pharmacies.getChildAt(0)));
        assertFalse(marked == background(pharmacies.getChildAt(1)));

        // Position 1 is not the current pharmacy, so its details show No and a Choose button.
        PxPharmacyDetailsActivity details = openRow(pharmacies, 1, PxPharmacyDetailsActivity.class);
        assertEquals("Kirkgate Chemist\n2 Kirkgate\nLeeds\nLS2 7DJ\n1.8 miles\nCurrent pharmacy:\nNo\nChoose\n",
                shownDetails(details));
        details.findViewById(R.id.buttonPharmacyAction).performClick();
        AppDriver.await("the change", details::isFinishing);
        assertEquals("Your pharmacy has been updated.", ShadowToast.getTextOfLatestToast());
        // The chosen pharmacy's id is stored as the pharmacy attribute of the element that holds
        // the repeats.
        assertEquals("FK207", ((Element) drug("RD101").getParentNode()).getAttribute("pharmacy"));

        shadowOf(change).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        // Handing the result back makes the change screen reload, after which the newly chosen
        // row, position 1, carries the marked colour.
        AppDriver.await("the reloaded pharmacies", () -> pharmacies.getChildCount() == 3
                && background(pharmacies.getChildAt(1)) == marked);
        shadowOf(change).clickMenuItem(android.R.id.home);
        assertTrue(change.isFinishing());
    }


    @Test
    public void refusesBlockedDrugsAndEmptyRequests() throws Exception
    {
        openPrescriptions();
        // The fragment is tagged with the section's title string; calling it with nothing checked
        // gives the select-first toast.
        PrescriptionsFragment fragment = (PrescriptionsFragment) drawer.getSupportFragmentManager()
                .findFragmentByTag(drawer.getString(R.string.title_prescriptions));
        fragment.requestSelectedRepeats();
        assertEquals("Please select the repeats you want to request.", ShadowToast.getTextOfLatestToast());

        // Stopped by the practice after the list was shown: the server refuses it, takes the other.
        drug("RD101").setAttribute("CannotRequestReason", "Your GP has stopped this medicine.");
        // The list was shown before RD101 was blocked, so it can still be checked and sent with
        // RD102.
        longPress(list, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(tap(drawer.getWindow().getDecorView(), "Request repeat"));
        AppDriver.await("the refusal", () -> latestAlert() != null && latestAlert().startsWith("Error"));
        // The error names only the refused drug, one per line, and the server still takes RD102.
        assertEquals("Error: These repeats could not be requested:\nAmlodipine 5mg tablets\n", latestAlert());
        assertFalse(drug("RD101").hasAttribute("Requested"));
        assertTrue(drug("RD102").hasAttribute("Requested"));

        AppDriver.await("the reloaded list", () -> AppDriver.texts(list).contains("Your GP has stopped this medicine."));
        PxDrugDetailsActivity details = openRow(list, 0, PxDrugDetailsActivity.class);
        assertTrue(AppDriver.texts(details).contains("Your GP has stopped this medicine."));
        shadowOf(details).clickMenuItem(R.id.action_request_single_drug);
        // Once the reason is known to the screen, the single-request item toasts the reason and
        // shows no confirmation fragment.
        assertEquals("Your GP has stopped this medicine.", ShadowToast.getTextOfLatestToast());
        assertNull(details.getSupportFragmentManager().findFragmentByTag("px.app.fennera.drug_detail_request_confirm"));
    }


    @Test
    public void pharmacyChangesTheServerRefuses() throws Exception
    {
        openPrescriptions();
        ListView pharmacies = openPharmacies();
        // A long press opens the pharmacy, as a tap does.
        longPress(pharmacies, 0);
        PxPharmacyDetailsActivity details = AppDriver.follow(PxPharmacyDetailsActivity.class);
        assertTrue(shownDetails(details).endsWith("Current pharmacy:\nYes\nRemove\n"));

        // Gone from the practice's list after the list was shown: the server refuses it.
        Element pharmacyList = (Element) server.data().getElementsByTagName("Pharmacies").item(0);
        // FQ481 is the current pharmacy (the one shown as Yes); removing it means the Remove
        // action is refused.
        pharmacyList.removeChild(Request.find(pharmacyList, "ph", "phOr", "FQ481"));
        details.findViewById(R.id.buttonPharmacyAction).performClick();
        AppDriver.await("the refusal", details::isFinishing);
        assertEquals("Your pharmacy could not be updated.", ShadowToast.getTextOfLatestToast());
        // A refusal finishes the screen with RESULT_CANCELED and a toast, not an alert.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());

        // Without any Pharmacies element on the server, opening the change screen fails and shows
        // this request-failed alert.
        pharmacyList.getParentNode().removeChild(pharmacyList);
        shadowOf(drawer).clickMenuItem(R.id.action_change_pharmacy);
        AppDriver.follow(PxPharmacyChangeActivity.class);
        AppDriver.await("the error", () -> latestAlert() != null);
        assertEquals("Request failed: Your practice does not offer the choice of a pharmacy.", latestAlert());
    }
}

/*
 * Drives the patient record screens end to end under Robolectric. Each test signs in through
 * AppDriver, opens the record from the drawer, and taps through the summary rows into lists,
 * detail screens and attachments, comparing the visible text they show. Between steps a test may
 * edit the running StandInServer's XML document in place, and the next refresh or request then
 * reflects the change. Saved attachments are checked through Robolectric's shadow DownloadManager,
 * whose completed-download list grows with each save. The private helpers at the end find dialogs
 * by their fragment tags and simulate row taps.
 */
package px.app.fennera.screen.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.fennera.support.CancelDialogFragment;
import app.fennera.support.SelectionDialogFragment;

import px.app.fennera.AppDriver;
import px.app.fennera.PxWebViewHtmlActivity;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

/**
 * The patient record: the summary, consultations, problems and attachments, as a user opens them
 * from the drawer, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PatientRecordTest
{
    @Test
    public void summaryLoadsOnFirstOpenWithCountsAndRefreshRebuildsIt() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // The loading state is asserted while this thread holds the running server's monitor; the
        // summary is awaited only after the block releases it.
        synchronized (StandInServer.running())
        {
            AppDriver.openSection(drawer, R.string.title_patient_record);
            assertEquals(View.VISIBLE, drawer.findViewById(R.id.patient_record_progress_bar).getVisibility());
            assertEquals(View.GONE, drawer.findViewById(R.id.content_wrapper).getVisibility());
        }
        ListView list = drawer.findViewById(R.id.fragment_patient_record_list);
        AppDriver.await("the record summary", () -> list.getCount() > 0);
        assertEquals(View.GONE, drawer.findViewById(R.id.patient_record_progress_bar).getVisibility());
        // Each summary row contributes its label and then its count, one per line, after the line
        // giving the date the record can be viewed from.
        assertEquals("Your record can be viewed from 01 Jan 2015 00:00\nAll consultations\n4\n"
                + "Allergies & sensitivities\n2\nProblems\n5\nAttachments\n3\nCoded information\n1\nLetters\n1\n"
                + "Repeat prescriptions\n1\nTest results\n1\nVaccinations\n1\n", AppDriver.texts(drawer.findViewById(R.id.content_wrapper)));

        // Adds a fifth consultation holding one DrugSensitivity directly to the server's document,
        // so after refresh the summary should read 4→5 consultations and 2→3 allergies &
        // sensitivities, the sensitivity counting under that row.
        Element record = (Element) StandInServer.running().data().getElementsByTagName("PatientRecord").item(0);
        Element consultation = (Element) record.appendChild(record.getOwnerDocument().createElement("Consultation"));
        consultation.setAttribute("Dt", "2024-05-01T10:00:00.000Z");
        consultation.appendChild(record.getOwnerDocument().createElement("DrugSensitivity")).setTextContent("Codeine");
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        AppDriver.await("the refreshed summary", () -> AppDriver.texts(list).startsWith("All consultations\n5\nAllergies & sensitivities\n3\n"));

        // Leaving for Home and coming back must still show the raised counts; the list is looked
        // up again rather than reusing the earlier reference.
        AppDriver.openSection(drawer, R.string.title_home);
        AppDriver.openSection(drawer, R.string.title_patient_record);
        ListView reopened = drawer.findViewById(R.id.fragment_patient_record_list);
        assertTrue(AppDriver.texts(reopened).startsWith("All consultations\n5\nAllergies & sensitivities\n3\n"));
    }


    @Test
    public void consultationsListAndOneConsultation() throws Exception
    {
        // Row 0 of the summary is All consultations; its count of 4 matches the four rows listed
        // next, newest first.
        ListView summary = openRecord();
        tap(summary, 0);
        PxConsultationListActivity consultations = AppDriver.follow(PxConsultationListActivity.class);
        assertEquals("Consultations(4)", consultations.getTitle().toString());
        ListView list = consultations.findViewById(R.id.consultation_list_view);
        assertEquals("18 Mar 2024 9:40AM\nDr Sarah Okafor\n20 Nov 2023 2:15PM\nDr James Whitfield\n"
                + "02 Jun 2023 11:05AM\nNurse Emma Clarke\n14 Sep 2022 4:20PM\nDr Sarah Okafor\n", AppDriver.texts(list));

        // Position 1 is the second-newest consultation, whose entries are two problems, a test
        // result and an attachment.
        tap(list, 1);
        PxConsultationActivity consultation = AppDriver.follow(PxConsultationActivity.class);
        assertEquals("20 Nov 2023 2:15PM\nDr James Whitfield\nWestfield Surgery\n"
                + "Problem\nCardiovascular disease risk\nProblem\nRaised cholesterol\n"
                + "Test result\nTotal cholesterol 6.8 mmol/L\nAttachment\nBlood test results\n",
                AppDriver.texts(consultation.findViewById(android.R.id.content)));
        ListView entries = consultation.findViewById(R.id.consultation_pla_list);
        // Position 3 is the Attachment entry, and it is its view icon that is clicked, not the row
        // itself, to open the attachment screen.
        entries.getChildAt(3).findViewById(R.id.list_item_pla_view_icon).performClick();
        PxPlaActivity attachment = AppDriver.follow(PxPlaActivity.class);
        assertEquals("Attachment", attachment.getTitle().toString());
    }


    @Test
    public void allergiesThenProblemsWithTheirEntriesOneLevelPerScreen() throws Exception
    {
        ListView summary = openRecord();
        tap(summary, 1);
        PxPlaListActivity allergies = AppDriver.follow(PxPlaListActivity.class);
        assertEquals("Allergies & sensitivities (2)", allergies.getTitle().toString());
        assertEquals("02 Jun 2023 11:05AM\nPenicillin: rash\n02 Jun 2023 11:05AM\nAllergy to peanuts\n",
                AppDriver.texts(allergies.findViewById(R.id.pla_list_view)));

        // The summary list from the drawer is still usable after the allergies screen opened. Its
        // Problems count is 5 while this list shows 2: further problems are nested and reached one
        // level per screen below.
        tap(summary, 2);
        PxPlaListActivity problems = AppDriver.follow(PxPlaListActivity.class);
        assertEquals("Problems (2)", problems.getTitle().toString());
        ListView list = problems.findViewById(R.id.pla_list_view);
        assertEquals("20 Nov 2023 2:15PM\nCardiovascular disease risk\n14 Sep 2022 4:20PM\nAsthma\n", AppDriver.texts(list));

        tap(list, 0);
        PxPatientRecordProblemActivity problem = AppDriver.follow(PxPatientRecordProblemActivity.class);
        assertEquals("20 Nov 2023 2:15PM\nDr James Whitfield\nWestfield Surgery\nCardiovascular disease risk\n"
                + "Problem\nEssential hypertension\nProblem\nRaised cholesterol\n",
                AppDriver.texts(problem.findViewById(android.R.id.content)));
        ListView children = problem.findViewById(R.id.consultation_pla_list);
        // Child 0 has no children of its own, so tapping it must start nothing; child 1 opens
        // another problem screen that ends with its own child.
        tap(children, 0);
        assertNull("a problem without children opens nothing", AppDriver.nextStartedActivity(0));
        tap(children, 1);
        PxPatientRecordProblemActivity child = AppDriver.follow(PxPatientRecordProblemActivity.class);
        assertTrue(AppDriver.texts(child.findViewById(android.R.id.content)).endsWith("Raised cholesterol\nProblem\nStatin started\n"));
    }


    @Test
    public void attachmentIsSavedAfterConfirmingTheDownloadThenOpenedFromItsSavedCopy() throws Exception
    {
        // Position 2 of the attachments list is the chest X-ray report.
        PxPlaActivity attachment = openAttachment(openAttachments(), 2);
        assertTrue(AppDriver.texts(attachment).contains("Attachment\nChest X-ray report\n"));
        shadowOf(attachment).clickMenuItem(R.id.menu_item_pla_attachment);
        // The download starts only after the confirmation dialog's positive button is pressed.
        confirmDownload(attachment);
        AppDriver.await("the saved attachment", () -> downloads().getCompletedDownloadsCount() == 1);
        ShadowDownloadManager.CompletedDownload saved = lastDownload();
        // The file is written straight into the app's files directory, not a shared folder, even
        // though the toast mentions Downloads.
        assertEquals(attachment.getFilesDir(), new File(saved.getPath()).getParentFile());
        assertEquals("text/plain", saved.getMimeType());
        assertTrue(new String(Files.readAllBytes(Paths.get(saved.getPath()))).startsWith("Chest X-ray, 13 September 2022."));
        assertEquals("The attachment has been saved to Downloads.", ShadowToast.getTextOfLatestToast());

        // A second tap shows no confirmation: the completed count rises to 2, but the new entry
        // points at the same path, so the earlier copy is reused.
        shadowOf(attachment).clickMenuItem(R.id.menu_item_pla_attachment);
        assertEquals("the saved copy is opened again, with no new download", 2, downloads().getCompletedDownloadsCount());
        assertEquals(saved.getPath(), lastDownload().getPath());
    }


    /** A DICOM image, a type the content type lookup does not know, is saved as plain bytes. */
    @Test
    public void attachmentOfATypeWithNoKnownContentTypeIsSaved() throws Exception
    {
        PxPlaListActivity attachments = openAttachments();
        // The file type is changed on the server before the attachment screen opens; IMG3 is the
        // image behind position 2, as the .dcm ending checked below confirms.
        Request.find(StandInServer.running().data(), "RecordImage", "Img", "IMG3").setAttribute("FileType", "dcm");
        PxPlaActivity xRay = openAttachment(attachments, 2);
        shadowOf(xRay).clickMenuItem(R.id.menu_item_pla_attachment);
        confirmDownload(xRay);
        AppDriver.await("the saved attachment", () -> downloads().getCompletedDownloadsCount() == 1);
        assertTrue(lastDownload().getPath().endsWith(".dcm"));
        assertEquals("application/octet-stream", lastDownload().getMimeType());
    }


    @Test
    public void severalFilesAskWhichOneHtmlOpensInTheAppAndAFailedSaveSaysSo() throws Exception
    {
        PxPlaListActivity attachments = openAttachments();
        // Position 0 holds several files, so confirming brings up a chooser instead of saving at
        // once.
        PxPlaActivity bloodTest = openAttachment(attachments, 0);
        shadowOf(bloodTest).clickMenuItem(R.id.menu_item_pla_attachment);
        confirmDownload(bloodTest);
        AppDriver.await("the choice of files", () -> fileChooser(bloodTest) != null);
        // Item 1 is the second file, and its saved name ends in _2.txt.
        shadowOf((AlertDialog) fileChooser(bloodTest).getDialog()).clickOnItem(1);
        assertTrue(lastDownload().getPath().endsWith("_2.txt"));

        // The discharge summary is HTML, so after confirming it is shown in PxWebViewHtmlActivity
        // rather than added to the downloads.
        PxPlaActivity discharge = openAttachment(attachments, 1);
        shadowOf(discharge).clickMenuItem(R.id.menu_item_pla_attachment);
        confirmDownload(discharge);
        PxWebViewHtmlActivity page = AppDriver.follow(PxWebViewHtmlActivity.class);
        LoadDataWithBaseURL shown = shadowOf((WebView) page.findViewById(R.id.web_view_html)).getLastLoadDataWithBaseURL();
        assertTrue(shown.data.contains("<h1>Discharge summary</h1>"));
        assertEquals("text/html", shown.mimeType);
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());

        // Replaces the files directory with a plain file of the same name so the next save cannot
        // write into it; the directory's files are deleted first because File.delete refuses a
        // non-empty directory.
        File files = attachments.getFilesDir();
        for (File file : files.listFiles())
        {
            file.delete();
        }
        assertTrue(files.delete() && files.createNewFile());
        PxPlaActivity xRay = openAttachment(attachments, 2);
        shadowOf(xRay).clickMenuItem(R.id.menu_item_pla_attachment);
        confirmDownload(xRay);
        AppDriver.await("the failed save", () -> "Unable to save the attachment.".equals(ShadowToast.getTextOfLatestToast()));
        // The count stays at 1, from the blood test file alone, since neither the HTML page nor
        // the failed save added an entry.
        assertEquals(1, downloads().getCompletedDownloadsCount());
    }


    @Test
    public void recordRequestIsConfirmedWhenTheServerAsksForIt() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        Element record = (Element) StandInServer.running().data().getElementsByTagName("PatientRecord").item(0);
        // With ConfirmRequest set, opening the record asks for confirmation before any summary
        // rows arrive, which is why the list count is still 0 while the dialog shows.
        record.setAttribute("ConfirmRequest", "true");
        PatientRecordFragment fragment = AppDriver.openSection(drawer, R.string.title_patient_record);
        AppDriver.await("the request confirmation", () -> fragment.getFragmentManager()
                .findFragmentByTag("px.app.fennera.record_request_access") != null);
        CancelDialogFragment dialog = (CancelDialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("px.app.fennera.record_request_access");
        assertTrue(AppDriver.texts(dialog.getDialog().getWindow().getDecorView()).startsWith("Request access\n"));
        ListView list = drawer.findViewById(R.id.fragment_patient_record_list);
        assertEquals(0, list.getCount());

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await("the record summary", () -> list.getCount() > 0);
        assertTrue(AppDriver.texts(list).startsWith("All consultations\n4\n"));
        // After the positive button, the server's document no longer carries the flag.
        assertFalse(record.hasAttribute("ConfirmRequest"));
    }


    /**
     * Signs in anew on each call and returns the summary list only once it has rows.
     */
    private static ListView openRecord() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        AppDriver.openSection(drawer, R.string.title_patient_record);
        ListView list = drawer.findViewById(R.id.fragment_patient_record_list);
        AppDriver.await("the record summary", () -> list.getCount() > 0);
        return list;
    }


    /** The Attachments row of the summary: its count, and the list it opens. */
    private static PxPlaListActivity openAttachments() throws Exception
    {
        ListView summary = openRecord();
        // Checks that row 3 shows a count of 3 before tapping it, and that the list it opens holds
        // three entries.
        assertEquals("Attachments\n3\n", AppDriver.texts(summary.getChildAt(3)));
        tap(summary, 3);
        PxPlaListActivity attachments = AppDriver.follow(PxPlaListActivity.class);
        assertEquals("Attachments (3)", attachments.getTitle().toString());
        assertEquals("20 Nov 2023 2:15PM\nBlood test results\n14 Sep 2022 4:20PM\nDischarge summary\n"
                + "14 Sep 2022 4:20PM\nChest X-ray report\n", AppDriver.texts(attachments.findViewById(R.id.pla_list_view)));
        return attachments;
    }


    private static PxPlaActivity openAttachment(PxPlaListActivity attachments, int position)
    {
        // The list is found again on each call, so one PxPlaListActivity can open several
        // attachments in turn.
        tap(attachments.findViewById(R.id.pla_list_view), position);
        return AppDriver.follow(PxPlaActivity.class);
    }


    private static SelectionDialogFragment fileChooser(Activity activity)
    {
        // Returns null until the chooser fragment has been added, which the await on the choice of
        // files relies on.
        return (SelectionDialogFragment) ((PxPlaActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.pla_attachment_select_file");
    }


    private static ShadowDownloadManager downloads()
    {
        // The application's DownloadManager shadow is shared by all activities in a test, so
        // counts accumulate across attachments.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }


    private static ShadowDownloadManager.CompletedDownload lastDownload()
    {
        // Index is count minus one, so callers wait for at least one completed download before
        // using it.
        return downloads().getCompletedDownload(downloads().getCompletedDownloadsCount() - 1);
    }


    private static void confirmDownload(PxPlaActivity attachment)
    {
        // Looks the dialog up straight away without waiting, so it must already be showing when
        // this is called.
        CancelDialogFragment dialog = (CancelDialogFragment) attachment.getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.pla_attachment_confirm_download");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }


    private static void tap(ListView list, int position)
    {
        // getChildAt only returns rows laid out on screen; the class's h2000dp qualifier makes the
        // screen tall enough for every position tapped here.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }
}

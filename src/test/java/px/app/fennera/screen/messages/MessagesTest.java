/*
 * Tests the drawer's messages section against StandInServer's data: listing the conversation and
 * marking the shown staff messages read, showing and deleting messages, saving an attachment and
 * opening a linked test result, and the info dialog. openMessages, row and text are
 * package-visible helpers (NewConversationTest reuses openMessages), and assertRow checks one
 * built row. Server state is read and changed through PxMainDrawerActivityTest.element. Effects
 * that arrive asynchronously are waited for with AppDriver.await before they are asserted.
 */
package px.app.fennera.screen.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivityTest;
import px.app.fennera.screen.record.PlaAttachment;
import px.app.fennera.screen.testresults.PxDetailedTestResultActivity;
import standin.StandInServer;

/** The conversation with the practice: reading, deleting, attachments and the info text. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
    @Test
    public void readConversationMarksShownMessagesRead() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // Only staff messages that are unread and not deleted count: M3 and M5, not M1 (sent by
        // the patient) nor M6 (deleted).
        AppDriver.await("unread count", () -> PxMainDrawerActivityTest.count(drawer, R.string.title_messages).equals("2"));
        ListView list = openMessages(drawer);

        // Four rows: with the deleted messages hidden, only four of the six messages are listed.
        assertEquals(4, list.getAdapter().getCount());
        // Each row is checked for the start of its text, its exact To/From and date line, and
        // whether the text is bold.
        assertRow(row(list, 0), "Could my asthma inhalers", "To: Dr Amelia Hart (GP) - 29 Apr 09:05", true);
        assertRow(row(list, 1), "Please book a review", "From: Dr Amelia Hart (GP) - 30 Apr 14:20", false);
        assertRow(row(list, 2), "Your blood test results", "From: Tom Okafor (Practice nurse) - 14 May 11:02", true);
        assertRow(row(list, 3), "The surgery is closed", "From: Reception team - 16 May 08:30", true);

        // Marking messages read happens after the list is shown, so the test waits on M5 before
        // reading M3's flag directly.
        AppDriver.await("messages marked read", () -> PxMainDrawerActivityTest.element("Message", "Id", "M5").getAttribute("Unread").equals("false"));
        assertEquals("false", PxMainDrawerActivityTest.element("Message", "Id", "M3").getAttribute("Unread"));
        assertEquals("the deleted message was not shown", "true", PxMainDrawerActivityTest.element("Message", "Id", "M6").getAttribute("Unread"));
        AppDriver.openSection(drawer, R.string.title_home);
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        // Going back to home and refreshing reloads the counts; with nothing unread, the messages
        // count becomes empty.
        AppDriver.await("unread count gone", () -> PxMainDrawerActivityTest.count(drawer, R.string.title_messages).isEmpty());
    }


    @Test
    public void showDeletedAndDeleteByLongPress() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        ListView list = openMessages(drawer);

        shadowOf(drawer).clickMenuItem(R.id.action_toggle_deleted);
        // The toggle adds the two deleted messages to the list, giving six.
        assertEquals(6, list.getAdapter().getCount());
        // Rows are laid out on a later pass than the adapter change, so the test polls until the
        // children exist.
        AppDriver.await("rows laid out", () -> list.getChildCount() > 1 && list.getChildAt(0) != null);
        View deleted = list.getChildAt(0);
        assertEquals("Our spring newsletter is in the waiting room.", text(deleted, R.id.message_text));
        // A deleted message is drawn at 0.3 alpha, while assertRow expects 1 for normal rows.
        assertEquals(0.3f, deleted.findViewById(R.id.message_text).getAlpha(), 0.01f);
        // A deleted message cannot be deleted again.
        deleted.performLongClick();
        // No dialog after the long press shows that the delete prompt was never opened for the
        // deleted row.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(drawer).clickMenuItem(R.id.action_toggle_deleted);
        assertEquals(4, list.getAdapter().getCount());
        AppDriver.await("rows laid out", () -> list.getChildCount() > 1);

        // The second visible row is M2, as the check below confirms; accepting the prompt deletes
        // it, and the list drops from four rows to three.
        list.getChildAt(1).performLongClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(question.getWindow().getDecorView()).contains("Delete this message?"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await("list without M2", () -> list.getAdapter().getCount() == 3);
        assertEquals("true", PxMainDrawerActivityTest.element("Message", "Id", "M2").getAttribute("Deleted"));

        // A message deleted elsewhere meanwhile: the server refuses and the user is told.
        AppDriver.await("rows laid out", () -> list.getChildCount() > 0);
        list.getChildAt(0).performLongClick();
        // The prompt is opened first and M1 is marked deleted on the server before the prompt is
        // confirmed, so the request hits a message the server already holds as deleted.
        PxMainDrawerActivityTest.element("Message", "Id", "M1").setAttribute("Deleted", "true");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await("refusal", () -> drawer.getString(R.string.messages_fragment_delete_fail).equals(ShadowToast.getTextOfLatestToast()));

        // A refusal that arrives once the user has left the section is not shown, and nothing breaks.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Toasts are cleared before leaving the section, so a null afterwards means the late reply
        // showed nothing.
        ShadowToast.reset();
        AppDriver.openSection(drawer, R.string.title_home);
        // Over the next second, neither a new activity nor a toast may appear.
        assertNull(AppDriver.nextStartedActivity(1000));
        assertNull(ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void saveAttachmentAndOpenLinkedTestResult() throws Exception
    {
        // The server handle is kept so that the attachment page it serves can be read from its
        // data afterwards.
        StandInServer server = StandInServer.start();
        PxMainDrawerActivity drawer = AppDriver.signIn();
        ListView list = openMessages(drawer);
        AppDriver.await("rows laid out", () -> list.getChildCount() > 2);

        // Without a connection nothing is asked of the server.
        shadowOf(drawer.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.getChildAt(1).findViewById(R.id.message_attachment).performClick();
        // The offline toast appears right after the click, with no wait, because no request is
        // made.
        assertEquals(drawer.getString(R.string.main_drawer_activity_unable_to_download_attachment), ShadowToast.getTextOfLatestToast());
        // Restores a connected Wi-Fi network so that the second click can reach the server.
        shadowOf(drawer.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        list.getChildAt(1).findViewById(R.id.message_attachment).performClick();
        AppDriver.await("attachment saved", () -> drawer.getString(R.string.blob_handler_file_download_complete).equals(ShadowToast.getTextOfLatestToast()));
        // The saved file is named after PlaAttachment.fileNameFor("A1") plus _1.jpg; its bytes
        // must equal the Base64-decoded text of the first Page element on the server.
        File saved = new File(drawer.getFilesDir(), PlaAttachment.fileNameFor("A1") + "_1.jpg");
        String page = server.data().getElementsByTagName("Page").item(0).getTextContent();
        assertArrayEquals(Base64.getDecoder().decode(page), Files.readAllBytes(saved.toPath()));

        // The third row's test-result link starts the detail activity instead of showing anything
        // in place.
        list.getChildAt(2).findViewById(R.id.test_result_attachment).performClick();
        // The result screen itself is the test results' part.
        Intent opened = AppDriver.nextStartedActivity(1000);
        assertEquals(PxDetailedTestResultActivity.class.getName(), opened.getComponent().getClassName());
        // The extra key is the full string the detail screen reads; 2 is the id of the linked
        // result, and -1 is the value returned when the extra is missing.
        assertEquals(2, opened.getIntExtra("px.app.fennera.detailed_test_result_activitydetailed_test_result_key_id", -1));
    }


    @Test
    public void infoTextAboutMessaging() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        openMessages(drawer);
        shadowOf(drawer).clickMenuItem(R.id.action_messages_information);
        // Collects every text in the latest dialog's window so the two phrases can be found
        // wherever they sit in it.
        String shown = AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("About messages"));
        assertTrue(shown, shown.contains("Do not use messages in an emergency"));
    }


    /**
     * Opens the section and waits until the adapter holds at least one message; the rows may not
     * be laid out yet, so callers wait on child counts where they need views.
     */
    static ListView openMessages(PxMainDrawerActivity drawer)
    {
        AppDriver.openSection(drawer, R.string.title_messages);
        ListView list = drawer.findViewById(R.id.conversation_list_view);
        AppDriver.await("messages", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }


    static View row(ListView list, int position)
    {
        // Builds a fresh view from the adapter (no view to recycle) instead of reading a laid-out
        // child, so any position can be checked whether it is on screen or not.
        return list.getAdapter().getView(position, null, list);
    }


    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    /**
     * Checks the start of the row's text, its exact date line, a bold or normal style as asked,
     * and full opacity, which separates a normal row from a deleted one.
     */
    private static void assertRow(View row, String start, String date, boolean bold)
    {
        assertTrue(text(row, R.id.message_text), text(row, R.id.message_text).startsWith(start));
        assertEquals(date, text(row, R.id.message_date));
        Typeface typeface = ((TextView) row.findViewById(R.id.message_text)).getTypeface();
        assertEquals(bold ? Typeface.BOLD : Typeface.NORMAL, typeface.getStyle());
        assertEquals(1f, row.findViewById(R.id.message_text).getAlpha(), 0.01f);
    }
}

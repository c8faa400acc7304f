/*
 * Drives the new-message screen opened from the messages section: the tests pick a staff member in
 * the spinner, type text, attach a photo through gallery or camera activity results, and send.
 * They then check the message and image stored in StandInServer's data. openNewMessage,
 * attachFromGallery and clickLatestDialog are the shared steps, and the byte arrays PNG and JPEG
 * are the content of the picked and the captured image. The second test walks through the
 * refusals: empty text, a cancelled pick, an upload the server refuses, and no recipient to
 * choose.
 */
package px.app.fennera.screen.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivityTest;
import standin.StandInServer;

/** Writing a new message to the practice, with a photo from the gallery or the camera. */
@RunWith(RobolectricTestRunner.class)
public class NewConversationTest
{
    /**
     * The content that the content resolver serves for the picked gallery Uri.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
    /**
     * Written into the camera's output file; the stored image must decode back to exactly these
     * bytes.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};


    @Test
    public void sendMessageWithPhoto() throws Exception
    {
        PxNewConversationActivity compose = openNewMessage(AppDriver.signIn());
        Spinner staff = compose.findViewById(R.id.clinician_spinner);
        // The spinner lists three staff members, and the one at position 1 is chosen.
        assertEquals(3, staff.getAdapter().getCount());
        assertEquals("Tom Okafor (Practice nurse)", staff.getAdapter().getItem(1));
        staff.setSelection(1);
        ((EditText) compose.findViewById(R.id.new_conversation_message_field)).setText("Can I have the flu jab?");

        // Without a camera the gallery opens at once.
        attachFromGallery(compose);
        // A picked image shows the attachment icon.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.attachment_icon_image).getVisibility());

        // Replacing it with a photo from the camera.
        shadowOf(compose.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registering the camera feature and an activity for ACTION_IMAGE_CAPTURE in the DEFAULT
        // category makes an implicit capture intent resolvable, so attaching now takes the camera
        // path.
        shadowOf(compose.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        shadowOf(compose.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"),
                new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        shadowOf(compose).clickMenuItem(R.id.action_attach_to_message);
        // Two dialogs are confirmed in turn before the capture is started; clickLatestDialog idles
        // the looper so the second one exists when it is clicked.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent capture = shadowOf(compose).getNextStartedActivityForResult().intent;
        // The capture intent names its output file in EXTRA_OUTPUT; the test writes JPEG there and
        // reports RESULT_OK with no data, as a camera that saved to the given Uri would.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(photo.getPath()).toPath(), JPEG);
        shadowOf(compose).receiveResult(capture, Activity.RESULT_OK, null);

        shadowOf(compose).clickMenuItem(R.id.action_send_new_message);
        // A successful send finishes the screen with RESULT_OK, so the test waits for finishing.
        AppDriver.await("sent", compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // M7 is the id expected for the new message; the data already holds M1 to M6.
        Element sent = PxMainDrawerActivityTest.element("Message", "Id", "M7");
        assertEquals("Can I have the flu jab?", sent.getAttribute("MessageText"));
        assertEquals("Tom Okafor (Practice nurse)", sent.getAttribute("StaffMemberDesc"));
        // The image is expected as the last child of the message's parent element, linked through
        // an Img attribute equal to the message's AttachmentID.
        Element image = (Element) sent.getParentNode().getLastChild();
        assertEquals(sent.getAttribute("AttachmentID"), image.getAttribute("Img"));
        assertEquals("jpg", image.getAttribute("FileType"));
        assertTrue(image.getAttribute("Name").endsWith(".jpg"));
        // The camera JPEG, not the earlier gallery PNG, is what was uploaded, so the camera photo
        // replaced the first one.
        assertArrayEquals(JPEG, Base64.getDecoder().decode(image.getTextContent()));
    }


    @Test
    public void refusals() throws Exception
    {
        StandInServer server = StandInServer.start();
        PxMainDrawerActivity drawer = AppDriver.signIn();
        Element staff = (Element) server.data().getElementsByTagName("Staff").item(0);
        // Emptying the first Staff element's text leaves the spinner with no entries.
        staff.setTextContent("");
        PxNewConversationActivity compose = openNewMessage(drawer);
        assertEquals(0, ((Spinner) compose.findViewById(R.id.clinician_spinner)).getAdapter().getCount());

        shadowOf(compose).clickMenuItem(R.id.action_send_new_message);
        // With no text, the empty-field toast appears at once, before any request is made.
        assertEquals(compose.getString(R.string.new_conversation_empty_field_error), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.new_conversation_message_field)).setText("Hello");

        // No photo picked; then a photo that the server does not let the patient upload.
        shadowOf(compose).clickMenuItem(R.id.action_attach_to_message);
        // No camera is registered in this test, so attaching starts the gallery pick directly;
        // answering it with RESULT_CANCELED is reported as an attach failure.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(compose.getString(R.string.new_conversation_attach_fail), ShadowToast.getTextOfLatestToast());
        attachFromGallery(compose);
        ((Element) PxMainDrawerActivityTest.element("Message", "Id", "M1").getParentNode()).setAttribute("uploadLimit", "0");
        // uploadLimit is set to 0 on the messages' parent element, after which the send is
        // expected to be refused with the upload error.
        shadowOf(compose).clickMenuItem(R.id.action_send_new_message);
        AppDriver.await("upload refused", () -> compose.getString(R.string.unable_to_upload_file_error).equals(ShadowToast.getTextOfLatestToast()));

        // Removing the photo, then sending with no recipient to choose.
        compose.findViewById(R.id.attachment_icon_image).performClick();
        // Tapping the attachment icon asks to remove the photo; the positive button removes it and
        // hides the icon.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, compose.findViewById(R.id.attachment_icon_image).getVisibility());
        shadowOf(compose).clickMenuItem(R.id.action_send_new_message);
        // With the spinner empty there is no recipient, so the send stops with this toast, the
        // screen stays open, and no M7 is stored.
        AppDriver.await("no recipient", () -> "Please choose who to send your message to.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!compose.isFinishing());
        assertEquals(null, PxMainDrawerActivityTest.element("Message", "Id", "M7"));
    }


    /**
     * Goes through the messages section first, because the new-conversation item is clicked on the
     * drawer's menu there. It then waits for the spinner's adapter, which is set only once the
     * staff list has arrived.
     */
    private static PxNewConversationActivity openNewMessage(PxMainDrawerActivity drawer)
    {
        MessagesTest.openMessages(drawer);
        shadowOf(drawer).clickMenuItem(R.id.action_new_conversation);
        PxNewConversationActivity compose = AppDriver.follow(PxNewConversationActivity.class);
        Spinner staff = compose.findViewById(R.id.clinician_spinner);
        AppDriver.await("staff list", () -> staff.getAdapter() != null);
        return compose;
    }


    /**
     * Expects the attach item to start ACTION_PICK directly, so it fits only while no camera is
     * registered. It serves PNG for a media Uri and returns that Uri as the picked data.
     */
    private static void attachFromGallery(PxNewConversationActivity compose)
    {
        shadowOf(compose).clickMenuItem(R.id.action_attach_to_message);
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(compose.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PNG));
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }


    private static void clickLatestDialog(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, such as the next dialog, before
        // the caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

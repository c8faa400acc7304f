package px.app.fennera.screen.messages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.ActivityCallback;
import app.fennera.support.TppLog;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.FileUtils;
import app.fennera.support.ItemList;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

/**
 * This class handles the 'Send Message' page.
 */
public final class PxNewConversationActivity extends BaseActivity implements ActivityCallback, RequestHandler {

    /**
     * Tag names of the two kinds of response that sendRequest can return; apply tells the upload
     * check and the send result apart by these.
     */
    private static final String MESSAGE_SENT = "MessageSent";
    private static final String UPLOAD_VALIDATION_RESPONSE = "UploadValidationResponse";

    /**
     * Request codes that onActivityResult uses to choose where the image Uri comes from.
     */
    private static final int ACTIVITY_REQUEST_CAMERA_CAPTURE = 1;
    private static final int ACTIVITY_REQUEST_IMAGE_PICK = 2;

    /**
     * Dialog tags route the shared onDialogPositive/onDialogNegative callbacks, and let
     * dismissDialogs find leftover dialogs after recreation.
     */
    private static final String CANCEL_DIALOG_TAG_DELETE = "px.app.fennera.send_message_removal_dialog";
    private static final String CANCEL_DIALOG_TAG_IMAGE_SOURCE = "px.app.fennera.send_message_image_source_dialog";
    private static final String PROGRESS_DIALOG_TAG = "px.app.fennera.send_message_progress_dialog";

    /**
     * Bundle keys; every field saved in onSaveInstanceState is read back under the same key in
     * onCreate.
     */
    private static final String STATE_ATTACHMENT_IMAGE = "px.app.fennera.send_message_image";
    private static final String STATE_ATTACHMENT_FILE_NAME = "px.app.fennera.send_message_file_name";
    private static final String STATE_ATTACHMENT_FILE_EXTENSION = "px.app.fennera.send_message_file_extension";
    private static final String STATE_ATTACHMENT_LAST_PHOTO = "px.app.fennera.send_message_last_photo";
    private static final String STATE_STAFF_MEMBERS = "px.app.fennera.send_message_staff_members";

    /**
     * Boolean dialog argument: true means the image source chooser reopens after the attachment is
     * cleared (replace), false means the attachment is only removed.
     */
    private static final String CANCEL_ATTACHMENT_REMOVAL_KEY = "px.app.fennera.send_message_attach_after_removal";

    /**
     * Both managers are recreated in onStart. sendRequest carries the upload check and then the
     * send itself, so apply must check the response tag as well as the manager.
     */
    private ServerConnectionManager createRequest = null;
    private ServerConnectionManager sendRequest = null;

    /**
     * Kept so the camera result can be loaded from the file the camera was told to write to. It is
     * saved with the instance state because the activity may be recreated while the camera app is
     * in front.
     */
    private Uri lastPhotoUri = null;

    /**
     * An attachment exists only when attachmentData is non-null. The three fields are set together
     * in loadAttachment and cleared together in clearAttachment.
     */
    private byte[] attachmentData = null;
    private String fileName = null;
    private String fileExtension = null;

    /**
     * Whole create_message response, null until it arrives. Keeping it lets the spinner be rebuilt
     * after recreation without a second request.
     */
    private ResponseData staffMembers = null;

    /**
     * This method loads the chosen attachment from its {@link Uri} into bytes.
     *
     * @param sourceUri The {@link Uri} for the attachment.
     **/
    private void loadAttachment(final Uri sourceUri) {
        // An IOException is logged and the user is told; the attachment icon is not updated.
        try {
            String uriPath = sourceUri.getPath();
            int fileFormatPos = uriPath.lastIndexOf('.');
            // The +1 skips the slash. For "/media/42" this gives fileName "42"; there is no dot in
            // the path, so the sniffed extension is appended below.
            int fileNamePos = uriPath.lastIndexOf('/') + 1;

            this.fileName = uriPath.substring(fileNamePos);

            this.attachmentData = FileUtils.readAllBytes(getContentResolver().openInputStream(sourceUri));

            // One character per byte, so the character offsets below are byte offsets.
            String dataBytes = new String(this.attachmentData, StandardCharsets.ISO_8859_1);
            TppLog.logMessage("bytes: " + dataBytes);

            // The file type comes from the header, not the name: every JPEG (EXIF or JFIF) starts
            // with the bytes FF D8 and a GIF with "GIF". Otherwise characters 1-3 are used, e.g.
            // "png" from a PNG signature.
            if ((attachmentData[0] & 0xFF) == 0xFF && (attachmentData[1] & 0xFF) == 0xD8) {
                fileExtension = "jpg";
            } else if (dataBytes.startsWith("GIF")) {
                fileExtension = "gif";
            } else {
                fileExtension = dataBytes.substring(1, 4).toLowerCase(Locale.UK);
            }

            // The dot is searched across the whole path. A name that already has a dot keeps its
            // own suffix, and a dot in a directory name also stops the extension from being
            // appended.
            if (fileFormatPos == -1) {
                fileName += "." + fileExtension;
            }

            TppLog.logMessage("fileName: " + fileName + ", extension: " + fileExtension);

            updateAttachmentIcon();
        } catch (IOException ioException) {
            TppLog.logException(ioException);
            Toaster.showShort(this, getString(R.string.new_conversation_attach_fail));
        }
    }

    /**
     * Called when the attach action has been selected. If an attachment already exists then we
     * ask to clear it, otherwise we launch an image attachment method selector, either a camera or
     * gallery app depending on the state of the hasCamera() method. This method launches a dialog
     * to ask the user to confirm his choice.
     **/
    private void onAttachClicked() {
        // Only one attachment is allowed. The removal dialog is flagged true, so confirming clears
        // the attachment and comes back here to choose a new one.
        if (attachmentData != null) {
            final CancelDialogFragment cancelDialogFragment = new CancelDialogFragment(this, getString(R.string.new_conversaion_remove_existing), null, getString(R.string.pharmacy_details_remove), getString(R.string.booking_appointment_activity_cancel));

            cancelDialogFragment.putBooleanArgument(CANCEL_ATTACHMENT_REMOVAL_KEY, true);
            cancelDialogFragment.show(getSupportFragmentManager(), CANCEL_DIALOG_TAG_DELETE);
        } else {
            final boolean hasCamera = hasCamera(getPackageManager());

            // Positive button ("new") goes to captureImage and negative ("existing") goes to
            // pickImage; see the dialog callbacks.
            if (hasCamera) {
                final CancelDialogFragment cancelDialogFragment = new CancelDialogFragment(this, getString(R.string.new_conversation_attach_existing_question), null, getString(R.string.new_conversation_new), getString(R.string.new_conversation_existing));

                cancelDialogFragment.show(getSupportFragmentManager(), CANCEL_DIALOG_TAG_IMAGE_SOURCE);
            } else {
                pickImage();
            }
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory for the camera to fill.
     * createTempFile adds random digits after the "JPEG_<timestamp>_" prefix so names stay unique.
     * Throws if the directory cannot be written.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
    /**
     * Lets the user choose an image from the media store. The chosen Uri comes back as the result
     * intent's data under ACTIVITY_REQUEST_IMAGE_PICK.
     */
    private void pickImage() {

        final Intent intent;

        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE_PICK);

    }

    /**
     * This method prepares and launches a capture intent for the camera app.
     **/
    private void captureImage() {
        // If no activity can take the intent, or the file cannot be created, nothing is launched
        // and the user gets no message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                TppLog.logException(e);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = Uri.fromFile(photoFile);
                // Stored before launching, because onActivityResult loads the camera result from
                // this Uri rather than from the returned intent.
                lastPhotoUri = photoURI;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, ACTIVITY_REQUEST_CAMERA_CAPTURE);
            }
        }

    }

    /**
     * This method handles the server's answer on whether the user can upload the file attachment.
     **/
    private void handleUploadValidation(final ResponseData response) {
        // On success the same sendRequest goes straight on to the send. The progress dialog stays
        // up until the MessageSent response dismisses it.
        if (response.getBoolean("CanUpload")) {
            sendMessage();
        } else {
            ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
            Toaster.showShort(this, getString(R.string.unable_to_upload_file_error));
        }
    }

    /**
     * @return A {@link Spinner} who's state represents the user selected clinician to whom the
     * message is intended for.
     **/
    private Spinner getClinicianSpinner() {
        return findView(R.id.clinician_spinner);
    }

    /**
     * @param packageManager The {@link PackageManager} to use.
     * @return A reference to the {@link ResolveInfo} that represents a {@link MediaStore#ACTION_IMAGE_CAPTURE}
     * {@link Intent}. This method returns <code>null</code> when this {@link Intent} cannot be
     * resolved.
     **/
    private ResolveInfo resolveCameraActivity(final PackageManager packageManager) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // MATCH_DEFAULT_ONLY limits the match to activities in CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can launch.
        final int flags = PackageManager.MATCH_DEFAULT_ONLY;

        return packageManager.resolveActivity(intent, flags);
    }

    /**
     * @return The {@link String} representing the text in the 'Message' field.
     **/
    private String getMessageFieldText() {
        final EditText editText = findView(R.id.new_conversation_message_field);

        return editText.getText().toString();
    }

    /**
     * @return The {@link String} that represents the selected clinician to whom the message is
     * being sent to.
     **/
    private String getSelectedStaffMember() {
        // Spinner items are StaffMemberDesc texts, so the description text itself is posted as
        // StaffMember. The result is empty when the spinner has no items (a null is not sent).
        return Objects.toString(getClinicianSpinner().getSelectedItem(), "");
    }

    /**
     * @param packageManager The {@link PackageManager} to use.
     * @return <code>true</code> iff the device that runs this app has a camera app, otherwise
     * <code>false</code>.
     **/
    private boolean hasCamera(final PackageManager packageManager) {
        // Both checks must pass: the camera hardware feature, and an activity that handles
        // ACTION_IMAGE_CAPTURE.
        boolean ret = false;

        //Check for the camera hardware feature.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            //Check if an activity can handle the camera intent.
            final ResolveInfo resolveInfo = resolveCameraActivity(packageManager);

            if (resolveInfo != null) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The progress dialog is always dismissed. The screen closes with RESULT_OK only when there is
     * no Error child or its text is empty; otherwise the user stays on the screen with the message
     * still typed in.
     */
    private void handleMessageSent(final ResponseData response) {
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        final ResponseData error = response.getChildByTag("Error");

        if ((error == null) || StringUtils.isNullOrEmpty(error.getText())) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * This method populates the 'Select Clinician' {@link Spinner} with the 'create_message'
     * response.
     **/
    private void populateStaffSpinner() {
        // Called after the network response and after restoring state; before either, there is
        // nothing to show.
        if (staffMembers == null) {
            return;
        }

        final ArrayList<ResponseData> responseDataList = staffMembers.getChildrenByTag("StaffMemberDesc");
        final ArrayList<String> stringArrayList = new ItemList<String>();

        for (int i = 0, ii = responseDataList.size(); i < ii; i++) {
            final ResponseData responseData = responseDataList.get(i);
            final String string = responseData.getText();

            stringArrayList.add(string);
        }

        // Spinner order follows the order of the StaffMemberDesc nodes in the response.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringArrayList);

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getClinicianSpinner().setAdapter(arrayAdapter);
    }

    /**
     * This method clears the user selected image attachment.
     **/
    private void clearAttachment(boolean showImageSourceDialog) {
        // showImageSourceDialog is true when replacing an attachment, so the chooser reopens
        // straight after clearing.
        attachmentData = null;
        fileName = null;
        fileExtension = null;

        updateAttachmentIcon();
        if(showImageSourceDialog){
            onAttachClicked();
        }
    }



    /**
     * This method sends the message, with any attachment, to the server.
     **/
    private void sendMessage() {
        // Form field names and the fixed "Send" value are what the url_message_create endpoint
        // receives.
        final HashMap<String, String> postParams = new HashMap<String, String>();

        postParams.put("Message", getMessageFieldText());
        postParams.put("Send", "Send");
        postParams.put("StaffMember", getSelectedStaffMember());

        // Add image as an attachment
        if (attachmentData != null) {


            // Base64.DEFAULT breaks lines every 76 characters; the newlines are removed so
            // FileData is sent as one line.
            postParams.put("FileData", Base64.encodeToString(attachmentData, Base64.DEFAULT).replace("\n", ""));
            postParams.put("FileBrowser", fileName);
            postParams.put("FileType", fileExtension);

        }

        sendRequest.request(R.string.url_message_create, postParams);
    }

    /**
     * This method configures the toolbar.
     **/
    private void setupToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * This method updates UI to represent the currently selected attachment.
     **/
    private void updateAttachmentIcon() {
        final ImageView imageView = findView(R.id.attachment_icon_image);

        if (attachmentData == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method dismisses the various {@link CancelDialogFragment}s when the activity is created.
     **/
    private void dismissDialogs() {
        // Any of these dialogs left from a previous instance is closed, so the user starts the
        // choice again.
        CancelDialogFragment.dismissByTag(getSupportFragmentManager(), CANCEL_DIALOG_TAG_IMAGE_SOURCE);
        CancelDialogFragment.dismissByTag(getSupportFragmentManager(), CANCEL_DIALOG_TAG_DELETE);
    }

    /**
     * @return <code>true</code> iff message fields are validated.
     **/
    private boolean validateMessageField() {
        if (StringUtils.isNullOrEmpty(getMessageFieldText())) {
            Toaster.showShort(this, getString(R.string.new_conversation_empty_field_error));

            return false;
        }

        return true;
    }

    /**
     * This method validates the message field and then sends the message to the server, first
     * asking the server to validate any attachment.
     **/
    private void submitMessage() {
        // With an attachment, sending takes two steps: the server first answers
        // UploadValidationResponse, and handleUploadValidation then calls sendMessage.
        if (validateMessageField()) {
            if (attachmentData != null) {
               sendRequest.request(R.string.url_validate_file_upload);
            }
            else{
                sendMessage();
            }

        }
    }

    /*
     ****************************
     *  Dialog callbacks
     ****************************
     */
    @Override
    public void onNegativeButton(final BaseDialogFragment baseDialogFragment, final String tag) {
        // Negative on the source dialog means "existing image". Negative on the removal dialog
        // keeps the attachment.
        if (tag.equals(CANCEL_DIALOG_TAG_IMAGE_SOURCE)) {
            pickImage();
        }
    }

    @Override
    public void onPositiveButton(final BaseDialogFragment dialogFragment, final String tag) {
        if (tag.equals(CANCEL_DIALOG_TAG_IMAGE_SOURCE)) {
            captureImage();
        } else if (tag.equals(CANCEL_DIALOG_TAG_DELETE)) {
            // The flag is true from onAttachClicked (replace) and false from
            // removeAttachmentClicked (remove only).
            final boolean continueWithAttachment = dialogFragment.getBooleanArgument(CANCEL_ATTACHMENT_REMOVAL_KEY);
            clearAttachment(continueWithAttachment);
        }
    }

    /*
     ****************************
     *  BaseActivity callbacks
     ****************************
     */
    @Override
    public String onNoNetwork(ServerConnectionManager serverConnectionManager) {
        if (serverConnectionManager == sendRequest) ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);

        return super.onNoNetwork(serverConnectionManager);
    }

    /*
     ****************************
     *  Request callbacks
     ****************************
     */
    @Override
    public void apply(final ServerConnectionManager serverConnectionManager, final ResponseData rootResponse) {
        final String errorMessage = rootResponse.getString("Error");

        // A top-level Error is checked first for every request. Only sendRequest shows the
        // progress dialog, so only it needs dismissing here.
        if (!StringUtils.isNullOrEmpty(errorMessage))
        {
            if (serverConnectionManager == sendRequest) ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
            Toaster.showShort(this, errorMessage);
        }
        else if ((serverConnectionManager == createRequest) && rootResponse.hasTagName("CreateMessage"))
        {
            // The whole response is kept so it can be saved in the instance state.
            staffMembers = rootResponse;

            populateStaffSpinner();
        }
        else if ((serverConnectionManager == sendRequest) && rootResponse.hasTagName(MESSAGE_SENT)) {
            handleMessageSent(rootResponse);
        }
        else if ((serverConnectionManager == sendRequest) && rootResponse.hasTagName(UPLOAD_VALIDATION_RESPONSE))
        {
            handleUploadValidation(rootResponse);
        }
        else
        {
            // Responses that match no branch are only reported, not shown to the user.
            final String message = "Unexpected response tag name: " + rootResponse.getTagName();

            TppLog.reportError(message);
        }
    }

    @Override
    public void showIndicator(ServerConnectionManager serverConnectionManager)
    {
        // Only sending shows a blocking progress dialog; the staff list loads without one.
        if (serverConnectionManager == sendRequest) ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(), PROGRESS_DIALOG_TAG, getString(R.string.new_conversation_sending));
    }

    /*
     ****************************
     *  Activity overrides
     ****************************
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK, including the user backing out, shows the attach-failed
        // toast.
        if (resultCode != RESULT_OK) {
            Toaster.showShort(this, getString(R.string.new_conversation_attach_fail));

            return;
        }

        Uri sourceUri = null;

        switch (requestCode) {
            case ACTIVITY_REQUEST_CAMERA_CAPTURE:
                // The camera writes to EXTRA_OUTPUT, so the Uri chosen in captureImage is used
                // here.
                sourceUri = lastPhotoUri;
                break;
            case ACTIVITY_REQUEST_IMAGE_PICK:
                sourceUri = intent.getData();
                break;
        }
        TppLog.logMessage("" + sourceUri);

        loadAttachment(sourceUri);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_message);

        setupToolbar();
        // Leftover dialogs are dismissed before state is restored.
        dismissDialogs();

        if (savedInstanceState != null) {
            // lastPhotoUri must be restored for a camera result that arrives after recreation. A
            // restored staffMembers also stops onStart from fetching the list again.
            lastPhotoUri = savedInstanceState.getParcelable(STATE_ATTACHMENT_LAST_PHOTO);
            attachmentData = savedInstanceState.getByteArray(STATE_ATTACHMENT_IMAGE);
            fileName = savedInstanceState.getString(STATE_ATTACHMENT_FILE_NAME);
            fileExtension = savedInstanceState.getString(STATE_ATTACHMENT_FILE_EXTENSION);
            staffMembers = savedInstanceState.getParcelable(STATE_STAFF_MEMBERS);

            updateAttachmentIcon();
            populateStaffSpinner();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_conversation, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();

        switch (id) {
            case R.id.action_send_new_message:
                submitMessage();
                break;
            case R.id.action_attach_to_message:
                onAttachClicked();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        saveInstanceState.putParcelable(STATE_ATTACHMENT_LAST_PHOTO, lastPhotoUri);
        saveInstanceState.putByteArray(STATE_ATTACHMENT_IMAGE, attachmentData);
        saveInstanceState.putString(STATE_ATTACHMENT_FILE_NAME, fileName);
        saveInstanceState.putString(STATE_ATTACHMENT_FILE_EXTENSION, fileExtension);
        saveInstanceState.putParcelable(STATE_STAFF_MEMBERS, staffMembers);
    }

    @Override
    protected void onStart() {
        super.onStart();

        createRequest = ServerConnectionManager.forActivity(18, this);
        sendRequest = ServerConnectionManager.forActivity(8, this);
        // sendRequest is created again on each start, so this setting is applied to every new
        // instance.
        sendRequest.setLoading(true);

        // The staff list is fetched only when it has not been loaded or restored.
        if (staffMembers == null) createRequest.request(R.string.url_message_create);
    }

    /**
     * Flag false: confirming only clears the attachment, without reopening the chooser.
     */
    public void removeAttachmentClicked(View v) {

        final CancelDialogFragment cancelDialogFragment = new CancelDialogFragment(this, getString(R.string.new_conversation_remove_attachment), null, getString(R.string.pharmacy_details_remove), getString(R.string.booking_appointment_activity_cancel));

        cancelDialogFragment.putBooleanArgument(CANCEL_ATTACHMENT_REMOVAL_KEY, false);
        cancelDialogFragment.show(getSupportFragmentManager(), CANCEL_DIALOG_TAG_DELETE);

    }
}

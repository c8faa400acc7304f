package px.app.fennera.screen.record;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.ActivityCallback;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.BlobHandlerScreen;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.MessageFormatter;
import app.fennera.support.ProgressDialogFragment;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.SelectionDialogFragment;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

/**
 * PLA details screen
 */
public final class PxPlaActivity extends BaseActivity implements RequestHandler, ActivityCallback, FileSelectionCallback, MessageFormatter {

    /** The PLA key/values */
    private RecordEntry pla=null;
    /** The date details */
    private TextView dateView=null;
    /** The staff details */
    private TextView staffView=null;
    /** The location details */
    private TextView locationView=null;
    /** The details label */
    private TextView detailsLabel=null;
    /** The plan/intervention/advice notes */
    private TextView notesView=null;
    /** Attachment downloader */
    private ServerConnectionManager attachmentDownloader =null;

    /**
     * Show the download confirmation
     */
    private void showDownloadConfirmation(){
        //Set the message
        String message=getString(R.string.view_attachment_confirmation_message);
        //Get the title
        String title=getString(R.string.pla_activity_title_download);
        //Get the positive and negative text
        String positive=getString(R.string.pla_activity_button_download);
        // The dialog calls back into this activity. The tag below must match the one checked in
        // onPositiveButton and the one passed to attachListener in onCreate.
        String negative=getString(R.string.pla_activity_button_cancel);
        CancelDialogFragment dialog=new CancelDialogFragment(this, title, message, positive, negative);
        dialog.show(getSupportFragmentManager(), "px.app.fennera.pla_attachment_confirm_download");
    }

    /**
     * Download the attachment
     */
    private void downloadAttachment(){
        // attachmentDownloader is only created in onStart, so this runs only after start. Results
        // arrive through apply, showIndicator and showContent.
        String fileKey=getPlaFileKey();
        attachmentDownloader.request(R.string.url_record_image, "Img", fileKey);
    }

    /**
     * The pla file key
     */
    private String getPlaFileKey(){
        // The image id serves both as the server request key and as the source of the local file
        // name.
        return pla.getImageId();
    }

    /**
     * Creates a file name filter
     */
    private FilenameFilter createFileFilter(final String fileName){
        // This is a prefix match, so any saved file whose name begins with the attachment's base
        // name counts as a match.
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(fileName);
            }
        };
    }

    /**
     * Show and handle multiple file options
     */
    private void showFileChooser(String[] fileNames){
        //Get the title
        String title=getString(R.string.pla_activity_title_select_file);
        //Create fragment
        SelectionDialogFragment dialog=new SelectionDialogFragment(title, fileNames, this);
        // The tag must match the one passed to SelectionDialogFragment.attach in onCreate.
        dialog.show(getSupportFragmentManager(), "px.app.fennera.pla_attachment_select_file");
    }

    /**
     * Open a downloaded attachment
     */
    private void openAttachment(){
        //Find attachments starting with this file name
        String partialFileName=PlaAttachment.fileNameFor(getPlaFileKey());
        // Local copies are checked before any download. If there is no usable files directory, the
        // user is offered a download instead.
        File filesDir=getFilesDir();
        //If we can't list the files using the requested filter
        if(filesDir==null||!filesDir.isDirectory()){
            showDownloadConfirmation();
            return;
        }
        String[] files=filesDir.list(createFileFilter(partialFileName));
        //If there are no matching files
        int numFiles=files.length;
        // No match offers a download. One match is opened directly. Several matches let the user
        // choose.
        if(numFiles==0){
            showDownloadConfirmation();
        }else if(numFiles==1){
            //If there is a single matching file, open it
            String fullFileName=files[0];
            openFile(fullFileName);
        }else{
            //Handle multiple file scenario
            showFileChooser(files);
        }
    }

    /**
     * Open a file
     */
    private void openFile(String fullFileName){
        // Only a bare name is passed, because list() returns names relative to filesDir.
        BlobHandlerScreen.saveToDownloads(this.getApplicationContext(), fullFileName);
    }

    @Override
    public void onFileChosen(String fileName) {
        openFile(fileName);
    }

    @Override
    public void onMultipleFilesFound(String[] files) {
        //Handle multiple file scenario
        showFileChooser(files);
    }

    /**
     * Handle positive download confirmation
     */
    @Override
    public void onPositiveButton(BaseDialogFragment dialogFragment, String fragmentTag){
        // Only the download confirmation starts a download. Other dialog tags are ignored.
        if(fragmentTag.equals("px.app.fennera.pla_attachment_confirm_download")){
            downloadAttachment();
        }
    }

    @Override
    public void onSelectionCancelled(String tag){
        //Ignored
    }

    /**
     * Apply the attachment
     */
    @Override
    public void apply(ServerConnectionManager downloader, ResponseData response){
        // The key is re-read from pla, not from the response, so the saved file name matches what
        // openAttachment looks for.
        String key=getPlaFileKey();
        PlaAttachment attachment=new PlaAttachment(key, response);
        //If the attachment is html, open it directly
        if (attachment.isHtml()) {
            BlobHandlerScreen.openAttachment(this, attachment);
        } else {
            attachment.download(this);
        }
    }

    /**
     * Notify the user that the save failed
     */
    @Override
    public void onSaveFailed() {
        Toaster.showShort(this, getString(R.string.pla_activity_unable_to_save));
    }

    @Override
    public void onNegativeButton(BaseDialogFragment dialogFragment, String tag){
        //Ignored
    }

    /**
     * Hide the progress bar
     */
    @Override
    public void showContent(ServerConnectionManager server){
        // Uses the same tag as showIndicator, so it hides the dialog that was shown.
        ProgressDialogFragment.dismissByTag(getSupportFragmentManager(), "px.app.fennera.pla_attachment_progress_bar");
    }

    /**
     * Show the progress bar indicator
     */
    @Override
    public void showIndicator(ServerConnectionManager server){
        String message=getString(R.string.pla_activity_downloading);
        ProgressDialogFragment.showOrUpdate(getSupportFragmentManager(), "px.app.fennera.pla_attachment_progress_bar", message);
    }

    /**
     * On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Reconnects any confirm or selection dialog under the tags used when showing them, so
        // their button callbacks reach this instance.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pla_details);
        //Enable home up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Look for a confirm dialog
        CancelDialogFragment.attachListener(this, "px.app.fennera.pla_attachment_confirm_download");
        //Look for a file selection dialog
        SelectionDialogFragment.attach(this, "px.app.fennera.pla_attachment_select_file");
        //The pla
        Intent intent=getIntent();
        // The pla extra must be present. The fields below and onCreateOptionsMenu all read it.
        pla=intent.getParcelableExtra("px.app.fennera.pla");
        //Get the views
        dateView=findView(R.id.pla_date);
        staffView=findView(R.id.pla_staff_member);
        locationView=findView(R.id.pla_location);
        detailsLabel=findView(R.id.pla_details_label);
        notesView=findView(R.id.pla_notes);
        //Set the text
        String plaName=pla.getTypeName();
        String date=pla.getDate();
        String staff=pla.getClinician();
        String location=pla.getLocation();
        String notes=pla.getDetails();
        setTitle(plaName);
        dateView.setText(date);
        staffView.setText(staff);
        locationView.setText(location);
        detailsLabel.setText(plaName);
        notesView.setText(notes);
        //Make the Learn More Link if there is one
        String url=pla.getSubtitle();
        // The subtitle is the link target. LinkMovementMethod is needed for a tap on the anchor to
        // open it.
        if(!StringUtils.isNullOrEmpty(url)){
            String message="<a href='"+url+"'>"+getString(R.string.pla_activity_information)+"</a>";
            CharSequence detailsHtml=Html.fromHtml(message);
            TextView view=findView(R.id.pla_details_ltol);
            view.setText(detailsHtml);
            view.setClickable(true);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        //Inflate the menu; this adds items to the action bar if it is present.
        if(pla.hasImage()){
            // The attachment item exists only when the entry has an image, so openAttachment is
            // reachable only then.
            getMenuInflater().inflate(R.menu.pla_attachment_item, menu);
        }
        return true;
    }

    /**
     * Home button pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        //Get the id
        int id=item.getItemId();
        //Switch on the id
        switch(id){
            case android.R.id.home:
                finish();
                return true;
            // After opening, control falls through to the default case, and its result is
            // returned.
            case R.id.menu_item_pla_attachment:
                openAttachment();
                //Falls through
            default:
                //The item was not handled
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On start
     */
    @Override
    protected void onStart(){
        // A new downloader is made on every start, replacing the earlier one.
        super.onStart();
        //Set up the downloader
        attachmentDownloader =ServerConnectionManager.forActivity(10, this);
    }

    /**
     * Open the file picked from the selection dialog
     */
    @Override
    public void onItemSelected(CharSequence[] items, int position, String tag){
        // The chosen item is one of the names passed to showFileChooser.
        openFile(items[position].toString());
    }

}

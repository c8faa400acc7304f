package app.fennera.support;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.net.URLConnection;

import px.app.fennera.PxWebViewHtmlActivity;
import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.BaseFragment;
import px.app.fennera.screen.record.FileSelectionCallback;
import px.app.fennera.screen.record.PlaAttachment;

public class BlobHandlerScreen extends BaseFragment implements RequestHandler, FileSelectionCallback {
    private Context appContext = null;
    private String blobId = null;
    private ServerConnectionManager connectionManager = null;
    private boolean waitingForContext = false;

    public BlobHandlerScreen() {
        setRetainInstance(true);
    }

    /**
     * With no getActivity(), the request is deferred. onStart then performs it once and clears the flag.
     */
    public void startWhenReady() {
        if (getActivity() == null) {
            TppLog.logDebug("BlobHandler", "waiting");
            this.waitingForContext = true;
            return;
        }
        requestImage();
    }

    @Override // app.fennera.support.RequestHandler
    public String onNoNetwork(ServerConnectionManager connectionManager) {
        return AppEnvironment.getStringResource(R.string.blob_handler_request_failed);
    }

    @Override // app.fennera.support.RequestHandler
    public void apply(ServerConnectionManager request, ResponseData data) {
        AppContext.getInstance().getConnectionManagers().remove(blobKey());
        PlaAttachment attachment = new PlaAttachment(this.blobId, data);
        if (attachment.isHtml()) {
            Context context = this.appContext;
            Toaster.showShort(context, context.getString(R.string.blob_handler_attachment_too_large_message));
            return;
        }
        TppLog.logMessage("Saving to storage");
        attachment.download(this);
    }

    /**
     * Needs connectionManager and appContext, which are set in onStart.
     */
    private void requestImage() {
        TppLog.logDebug("BlobHandler", "requesting");
        this.connectionManager.request(R.string.url_record_image, "Img", this.blobId);
        Context context = this.appContext;
        Toaster.showShort(context, context.getString(R.string.blob_handler_notification_message));
    }

    /**
     * The same blobId always gives the same key, which is used both to create the connection manager and to
     * remove the entry.
     */
    private int blobKey() {
        return this.blobId.hashCode();
    }

    public static void openAttachment(Context context, PlaAttachment attachment) {
        Intent i = new Intent(context, PxWebViewHtmlActivity.class);
        i.putExtra("px.app.fennera.pla_attachment_intent_blob", attachment);
        context.startActivity(i);
    }

    /**
     * A null name or a file missing under NetworkUtils.getDownloadDir only shows a toast. Otherwise the file is
     * registered as a completed download with its notification shown. The MIME type is guessed
     * from the name, plain bytes when the name tells none.
     */
    public static void saveToDownloads(Context context, String fileName) {
        if (fileName == null) {
            Toaster.showShort(context, context.getString(R.string.blob_handler_unable_to_save_file));
            return;
        }
        File downloadFile = new File(NetworkUtils.getDownloadDir(), fileName);
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        // A name the lookup does not know gives null, which the download manager refuses.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        if (!downloadFile.exists()) {
            Toaster.showShort(context, context.getString(R.string.blob_handler_unable_to_save_file));
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.addCompletedDownload(fileName, context.getString(R.string.blob_handler_download_desc), false, mimeType, downloadFile.getAbsolutePath(), downloadFile.length(), true);
        Toaster.showShort(context, context.getString(R.string.blob_handler_file_download_complete));
    }

    /**
     * Requires arguments and getActivity() to be non-null. blobId must be read before blobKey is used.
     */
    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        this.blobId = arguments.getString("px.app.fennera.blob_handler_blob_id");
        this.appContext = getActivity().getApplicationContext();
        this.connectionManager = ServerConnectionManager.forActivityAndListener(blobKey(), (BaseActivity) getActivity(), this);
        TppLog.logDebug("BlobHandler", "onCreate");
        if (this.waitingForContext) {
            TppLog.logDebug("BlobHandler", "done waiting");
            this.waitingForContext = false;
            requestImage();
        }
    }

    /**
     * Once the file is handed to downloads, this screen removes itself.
     */
    @Override // px.app.fennera.screen.record.FileSelectionCallback
    public void onFileChosen(String fileName) {
        saveToDownloads(this.appContext, fileName);
        removeSelf();
    }

    @Override // px.app.fennera.screen.record.FileSelectionCallback
    public void onMultipleFilesFound(String[] mediaUrls) {
        TppLog.reportError("Saving multi-page document not supported by blob handler.");
    }

    @Override // px.app.fennera.screen.record.FileSelectionCallback
    public void onSaveFailed() {
        Context context = this.appContext;
        Toaster.showShort(context, context.getString(R.string.blob_handler_unable_to_save_file));
    }
}

package app.fennera.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import px.app.fennera.screen.record.FileSelectionCallback;

/**
 * The connectivity check, and the task that saves the pages of a downloaded attachment into the
 * download directory, one file each, and then tells the callback their names.
 */
public class NetworkUtils extends AsyncTask<byte[], Void, String[]> {

    private final FileSelectionCallback callback;
    private final String fileName;
    private final String fileType;

    public NetworkUtils(FileSelectionCallback callback, String fileName, String fileType) {
        this.callback = callback;
        this.fileName = fileName;
        this.fileType = fileType;
    }

    public static boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                AppEnvironment.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The app's files directory; getFilesDir creates it again after it was cleared.
     */
    public static File getDownloadDir() {
        return AppEnvironment.getContext().getFilesDir();
    }

    /**
     * Names are relative to the download directory, e.g. "FenneRaAttachment42_1.pdf"; null when a
     * page could not be written.
     */
    @Override
    protected String[] doInBackground(byte[]... pages) {
        String[] names = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            names[i] = fileName + "_" + (i + 1) + "." + fileType;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(getDownloadDir(), names[i]));
                out.write(pages[i]);
            } catch (IOException e) {
                Logger.logException(e);
                return null;
            } finally {
                IoUtils.closeQuietly(out);
            }
        }
        return names;
    }

    @Override
    protected void onPostExecute(String[] names) {
        if (names == null || names.length == 0) {
            callback.onSaveFailed();
        } else if (names.length == 1) {
            callback.onFileChosen(names[0]);
        } else {
            callback.onMultipleFilesFound(names);
        }
    }
}

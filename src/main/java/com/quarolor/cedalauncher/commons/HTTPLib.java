/*
 * Downloads a URL to a local file on an AsyncTask while a horizontal ProgressDialog shows the
 * percent done, then reports success or failure to one listener. The caller builds it with a
 * Context, may set the listener, then calls HTTPDownload. The dialog is created and shown on the
 * calling thread before the task starts. It is updated in onProgressUpdate and dismissed in
 * onPostExecute, both on the UI thread. The listener field is read only when a download finishes,
 * so a listener set after the start but before the end is still called.
 */
package com.quarolor.cedalauncher.commons;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file in the background while a progress dialog shows the message.
 */
public class HTTPLib {

    /**
     * success is true only when the whole body was written and both streams closed; any
     * IOException along the way gives false.
     */
    public interface onDownloadDoneListener {
        void onDownloadDone(boolean success);
    }

    private final Context mContext;
    /**
     * One listener is shared by every download started from this instance; setting another
     * replaces it for downloads still running.
     */
    private onDownloadDoneListener mListener;

    public HTTPLib(Context context) {
        mContext = context;
    }

    public void setonDownloadDoneListener(onDownloadDoneListener listener) {
        mListener = listener;
    }

    /**
     * Saves the body of url to destination, then tells the listener on the UI thread whether it
     * succeeded.
     */
    public void HTTPDownload(final String url, final String destination, String message) {
        // The dialog is built and shown here, before execute, so HTTPDownload has to be called
        // from the UI thread.
        final ProgressDialog progress = new ProgressDialog(mContext);
        progress.setMessage(message);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the back key cannot close it; only onPostExecute dismisses it.
        progress.setCancelable(false);
        progress.show();

        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // A malformed URL throws MalformedURLException, an IOException, so it ends as
                    // false. The cast needs an http or https URL.
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // This is -1 when the server sends no Content-Length; no progress is then
                        // published and the bar stays at 0 until the dialog closes.
                        long length = con.getContentLengthLong();
                        long done = 0;
                        // getInputStream throws for an HTTP error status (a 404 gives
                        // FileNotFoundException), so a missing file on the server yields false.
                        try (InputStream in = con.getInputStream();
                             OutputStream out = new FileOutputStream(destination)) {
                            byte[] buf = new byte[8192];
                            int n;
                            while (-1 != (n = in.read(buf))) {
                                out.write(buf, 0, n);
                                done += n;
                                if (length > 0) {
                                    // For example, 4096 bytes done of 16384 gives 4096*100/16384 =
                                    // 25. The product is computed in long, so it cannot overflow
                                    // for large files.
                                    publishProgress((int) (done * 100 / length));
                                }
                            }
                        }
                        return true;
                    } finally {
                        // Runs after both success and failure, before the value is returned.
                        con.disconnect();
                    }
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The dialog is dismissed before the listener runs, so the listener can show its
                // own dialog or screen.
                progress.dismiss();
                if (mListener != null) {
                    mListener.onDownloadDone(success);
                }
            }
        }.execute();
    }
}

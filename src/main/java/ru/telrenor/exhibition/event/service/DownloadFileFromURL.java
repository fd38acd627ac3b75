/*
 * Downloads one file in the background into the app's external files directory and then asks the
 * system to open it. The caller must call setProgressDialog and setFilePrefix before execute,
 * because onPreExecute and doInBackground use them without checks; fileType is the MIME type
 * handed to the viewer. The dialog starts indeterminate, turns into a 0–100 percent bar once a
 * known length allows progress, and is dismissed in onPostExecute. A partial wake lock keeps the
 * CPU running during the transfer, and a cancelled task deletes the file it was writing.
 */
package ru.telrenor.exhibition.event.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import ru.telrenor.exhibition.event.utils.ExeptionsHandler;

public class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

    private Context context;
    /**
     * Used as the whole output file name inside the external files directory; onCancelled rebuilds
     * the same path from it.
     */
    private String filePrefix;
    private ProgressDialog progressDialog;
    public String fileType;
    /**
     * Address exactly as passed to execute, stored before the URI rewrite below.
     */
    public String originalUrl;

    public DownloadFileFromURL(Context context) {
        this.context = context;
    }

    public void setProgressDialog(ProgressDialog pd) {
        this.progressDialog = pd;
    }

    public void setFilePrefix(String prefix){
        filePrefix = prefix;
    }

    public void setFileType(String type){
        fileType = type;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Released in the finally block, which covers every return inside the try below, including
        // errors, non-200 answers and cancellation.
        wl.acquire();
        File outputFilename = new File(context.getExternalFilesDir(null), filePrefix);
        try {
            URL url = new URL(sUrl[0]);
            originalUrl = sUrl[0];
            // Rebuild through URI so that unsafe characters in the path get escaped; an address that
            // is already a valid URI is kept as it is, so its own escapes are not escaped again
            URI uri;
            try {
                uri = url.toURI();
            } catch (URISyntaxException e) {
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            }
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.connect();

            // Any non-200 answer yields null before the output file is opened, so onPostExecute
            // only dismisses the dialog.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("SBE/Download", "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                return null;
            }
            // This is -1 when the server sends no length; progress is then never published and the
            // dialog stays indeterminate.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            output = new FileOutputStream(outputFilename);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Checked between reads: a cancelled task leaves the loop, the finally block
                // closes both streams, and onCancelled removes the partly written file.
                if (isCancelled()) {
                    return null;
                }
                // total is a long, so total * 100 cannot overflow for large files; with fileLength
                // 8192, a first read of 4096 bytes publishes 50.
                total += count;
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            Log.e("SBE/Download", "Error", e);
            ExeptionsHandler.getInstance().handleException(context,e);
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                ExeptionsHandler.getInstance().handleException(context, ignored);
            }

            if (connection != null)
                connection.disconnect();
            wl.release();
        }
        return outputFilename.getAbsolutePath();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The bar becomes determinate on the first progress value received.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String fileUrl) {
        // The dialog is dismissed on success and failure alike; a null result, from an error or a
        // non-200 answer, ends here without opening anything.
        progressDialog.dismiss();
        if (fileUrl == null)
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the download in an activity that handles fileType; when none does,
            // startActivity throws and the failure is only logged and reported.
            intent.setDataAndType(Uri.parse("file://" + fileUrl), fileType);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e("SBE/openDownloaded", "Failed:", ex);
            ExeptionsHandler.getInstance().handleException(context, ex);
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Rebuilds the path from filePrefix by the same rule doInBackground used.
        File outputFilename = new File(context.getExternalFilesDir(null), filePrefix);
        if(outputFilename.exists())
            outputFilename.delete();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

}

/*
 * Runs one download off the main thread. doInBackground makes the save folder, fetches params[0]
 * and streams the body into a file named params[1], and onPostExecute hands the resulting status
 * to the listener. Only a 200 reply written without error gives status 0; any IOException gives 1
 * and deletes the target.
 */
package com.cyvelix.internet;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvelix.api.DataLoadListener;
import com.cyvelix.model.GlobalVariable;
import com.cyvelix.model.MessageStatus;
import com.cyvelix.utils.HttpUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into GlobalVariable.SAVE: execute(url, name). The listener hears errorStatus 0
 * on success and 1 on failure, on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileAsyncTask extends AsyncTask<String, Void, MessageStatus> {

    private DataLoadListener listener;

    public FileAsyncTask(Context context, DataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected MessageStatus doInBackground(String... params) {
        MessageStatus status = new MessageStatus();
        File folder = new File(GlobalVariable.SAVE);
        // params must hold the url first and the file name second.
        File target = new File(folder, params[1]);
        HttpURLConnection connection = null;
        try {
            // mkdirs returns false when the folder already exists, which is fine. A folder that
            // could not be made surfaces as an IOException when the file is opened.
            folder.mkdirs();
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any code other than 200 fails; a 206 or a 404 is thrown as an IOException and lands
            // in the catch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Both streams are closed before the status is set, so a failure while closing also
            // counts as a failed download.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                HttpUpload.copy(in, out);
            }
            status.setErrorStatus(0);
        } catch (IOException e) {
            // A half-written file would count as downloaded, so it goes.
            target.delete();
            status.setErrorStatus(1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(MessageStatus status) {
        // With a null listener the result is dropped.
        if (listener != null) {
            listener.onLoadData(status);
        }
    }
}

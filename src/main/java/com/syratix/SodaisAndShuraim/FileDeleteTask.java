/*
 * Wraps one delete in an AsyncTask: doInBackground deletes the first path given to execute, and
 * onPostExecute hands File.delete's result to the optional listener.
 */
package com.syratix.SodaisAndShuraim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onResult(boolean ok);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (listener != null) listener.onResult(ok);
    }
}

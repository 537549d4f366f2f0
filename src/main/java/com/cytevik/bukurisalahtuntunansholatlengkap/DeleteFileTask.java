package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a path off the main thread and hands the result back on it.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    DeleteFileTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteResult(success);
    }
}

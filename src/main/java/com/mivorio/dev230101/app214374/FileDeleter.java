package com.mivorio.dev230101.app214374;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it is gone. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. File.delete gives false when nothing was removed, and a
        // missing file counts as that.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask runs this on the main thread, so the listener may touch views.
        listener.onDeleted(success);
    }
}

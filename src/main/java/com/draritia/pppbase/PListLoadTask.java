package com.draritia.pppbase;

import android.os.AsyncTask;

import java.io.File;

/**
 * Parses a property list file in the background and hands the parser (null on failure) to the
 * listener on the UI thread.
 */
public class PListLoadTask extends AsyncTask<File, Void, PListParser> {

    public interface PListLoadListener {
        void onPlistLoaded(PListLoadTask task, PListParser parser);
    }

    private final PListLoadListener listener;

    PListLoadTask(PListLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected PListParser doInBackground(File... files) {
        PListParser parser = new PListParser(null);
        return parser.parseFile(files[0]) ? parser : null;
    }

    @Override
    protected void onPostExecute(PListParser parser) {
        listener.onPlistLoaded(this, parser);
    }
}

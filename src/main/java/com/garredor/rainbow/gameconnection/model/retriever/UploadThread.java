/*
 * A background AsyncTask with a String result that keeps the data manager and upload request given
 * to its constructor. doInBackground returns null without using either of them.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.os.AsyncTask;

public class UploadThread extends AsyncTask<Void, Void, String> {

    private final RB_DataManager _dataManager;
    private final RB_UploadRequest _uploadRequest;

    public UploadThread(RB_DataManager dataManager, RB_UploadRequest uploadRequest) {
        this._dataManager = dataManager;
        this._uploadRequest = uploadRequest;
    }

    @Override
    protected String doInBackground(Void[] objects) {

        return null;
    }

}

/*
 * A ProgramSource that downloads a Gettable's file over HTTP with HTTPLib and forwards the success
 * flag to the caller's callback.
 */
package com.quarolor.cedalauncher.updates;

import android.content.Context;

import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.commons.HTTPLib;

public class CedaWebSource implements ProgramSource, HTTPLib.onDownloadDoneListener {

    private final Context mContext;
    private ProgramSourceCallback mCallback;
    private Gettable mGettable;
    public CedaWebSource(Context context) {
        mContext = context;
    }

    @Override
    public void get(Gettable gettable, ProgramSourceCallback callback) {
        HTTPLib http = new HTTPLib(mContext);
        http.setonDownloadDoneListener(this);
        String message = mContext.getString(R.string.prompt_downloading_app);
        http.HTTPDownload(gettable.getGettablePath(), gettable.getDestination(), message);
        // Stored for onDownloadDone to use. A second get() before the first finishes replaces
        // them, so only one pending request is tracked.
        mGettable = gettable;
        mCallback = callback;
    }

    @Override
    public void onDownloadDone(boolean success) {
        // If get() has not been called, there is nobody to notify and the result is dropped.
        if (mCallback != null) {
            mCallback.onFinish(mGettable, success);
        }
    }
}

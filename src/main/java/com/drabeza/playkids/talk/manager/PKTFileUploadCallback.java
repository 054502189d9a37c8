package com.drabeza.playkids.talk.manager;

import com.drabeza.playkids.talk.manager.PKTFileUploader.UploadFileTask;

/**
 * Progress and outcome of one PKTFileUploader upload. Calls come from the upload's own thread.
 */
public interface PKTFileUploadCallback {

    void onUploadProgressChanged(UploadFileTask uploadFileTask, long bytesCurrent, long bytesTotal);

    void onUploadError(UploadFileTask uploadFileTask, Exception error);

    void onUploadSuccess(UploadFileTask uploadFileTask);

    void onUploadCanceled(UploadFileTask uploadFileTask);
}

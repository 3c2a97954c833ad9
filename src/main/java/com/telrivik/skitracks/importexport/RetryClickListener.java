package com.telrivik.skitracks.importexport;

import android.content.DialogInterface;

/**
 * Restarts the import over the files still in remainingFiles, the failed file first.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final ImportObserver observer;

    RetryClickListener(ImportObserver observer) {
        this.observer = observer;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        observer.activity.importFiles(observer.remainingFiles);
    }
}

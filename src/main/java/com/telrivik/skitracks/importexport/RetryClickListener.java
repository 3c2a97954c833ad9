package com.telrivik.skitracks.importexport;

import android.content.DialogInterface;

/**
 * In spite of the "try again" label, this only finishes the activity. Nothing is retried here.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final ImportObserver observer;

    RetryClickListener(ImportObserver observer) {
        this.observer = observer;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        observer.activity.finish();
    }
}

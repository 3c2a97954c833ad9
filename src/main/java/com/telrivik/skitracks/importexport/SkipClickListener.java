/*
 * On Continue, drops the file at the current progress index, the one that failed, and deletes it
 * if it lies in the import folder. It then restarts importFiles with the files that remain, and an
 * empty list goes straight to the completion dialog.
 */
package com.telrivik.skitracks.importexport;

import android.content.DialogInterface;

import java.io.File;

class SkipClickListener implements DialogInterface.OnClickListener {
    final ImportObserver observer;

    SkipClickListener(ImportObserver observer) {
        this.observer = observer;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        File fileImported = observer.files.get(observer.progressDialog.getProgress());
        if(ImportActivity.isImportedFile(fileImported)) {
            fileImported.delete();
        }
        observer.remainingFiles.remove(fileImported);
        observer.activity.importFiles(observer.remainingFiles);
    }
}

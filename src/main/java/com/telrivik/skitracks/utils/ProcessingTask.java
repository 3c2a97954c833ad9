/*
 * Shows a modal horizontal progress dialog on the main thread, runs an empty background step, then
 * dismisses the dialog and calls UpdateActivity.clearUpgradeFlag with the result, which is null.
 */
package com.telrivik.skitracks.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.update.UpdateActivity;

public class ProcessingTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private ProgressDialog progressDialog;

    public ProcessingTask(Context ctx) {
        context = ctx;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        ((UpdateActivity) context).clearUpgradeFlag(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.importing));
        progressDialog.setMessage(String.format(context.getString(R.string.file_processing), context.getString(R.string.skiz)));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Touches outside the dialog do not close it, so the dialog stays up until onPostExecute
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return null;
    }
}

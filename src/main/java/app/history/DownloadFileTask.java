/*
 * Shows a modal horizontal progress dialog while callers raise the public progress field, and
 * signals completion. doInBackground polls progress every 100 ms and publishes each increase.
 * onProgressUpdate moves the bar; at 100 it sends a local broadcast, enables OK and cancels the
 * task. downloading is set in onPreExecute and cleared by the OK button, which ends the polling
 * loop.
 */
package app.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.DialogUtils;

import common.util.TextUtil;

import com.renbevik.smartviewer.R;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {

    /**
     * True from onPreExecute until OK is pressed; the polling loop runs only while it holds.
     */
    public boolean downloading;
    public ProgressDialog progressDialog;
    /**
     * doInBackground ends on exactly 100, but onProgressUpdate cancels at 100 or more, so a jump
     * to 110 still ends the loop through isCancelled.
     */
    public int progress = 0;
    /**
     * Starts at -1 so an initial 0 counts as an increase and is published once.
     */
    public int lastProgress = -1;
    public Context context;

    public DownloadFileTask(Context context) {
        this.context = context;
    }


    /**
     * Returns "cancelled", "completed", or an empty string once downloading goes false. Example:
     * progress jumps from 40 to 100 between polls, so 100 is published twice and "completed" is
     * returned.
     */
    public String doInBackground(String... params) {
        Log.d("DownloadFileTask", "doInBackground");
        while (this.downloading) {
            if (isCancelled()) {
                return "cancelled";
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e("DownloadFileTask", "doInBackground, Can't sleep");
            }
            if (this.progress > this.lastProgress) {
                publishProgress(this.progress);
                this.lastProgress = this.progress;
                if (this.progress == 100) {
                    publishProgress(this.progress);
                    return "completed";
                }
            }
        }
        return "";
    }

    /**
     * Runs on the UI thread; a published value replaces the field only when it is larger, so a
     * stale value never moves the bar back.
     */
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        TextUtil.logBuilder(TextUtil.newBuilder("onProgressUpdate Start: progress[0]: ").append(progress[0]).append(", mProgress: "), this.progress, "DownloadFileTask");
        if (progress[0] > this.progress) {
            this.progress = progress[0];
            this.progressDialog.setProgress(progress[0]);
        }
        // cancel(true) makes onCancelled run instead of onPostExecute, and because OK is enabled
        // by then, the dialog stays open for the user to close.
        if(this.progress >= 100) {
            Intent intent = new Intent();
            intent.setAction("com.delta.download.success");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            DialogUtils.beautifyButtons(this.progressDialog, this.context);
            cancel(true);
        }
    }

    /**
     * Builds the non-cancelable dialog on the UI thread before the loop starts; while progress is
     * under 100, OK stays disabled, so nothing on the dialog can close it.
     */
    public void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);

        View dialogTitle = this.progressDialog.getLayoutInflater().inflate(R.layout.custom_title, null);
        TextView title = (TextView) dialogTitle.findViewById(R.id.title);
        title.setText(R.string.download_title);
        this.progressDialog.setCustomTitle(dialogTitle);
        this.progressDialog.setMessage(this.context.getString(R.string.initial_download_message));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMax(100);
        this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                downloading = false;
            }
        });

        this.downloading = true;

        this.progressDialog.show();

        // getButton returns the button only after show(), which is why this follows it.
        Button button = this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackground(this.context.getDrawable(R.color.disableButton));
        }
        // OK stays disabled until progress reaches 100.
        button.setTextColor(Color.WHITE);
        button.setEnabled(false);
        super.onPreExecute();
    }

    /**
     * Reached when the loop ends without cancel, for example after OK clears downloading; the
     * dialog is dismissed and the context reference dropped.
     */
    public void onPostExecute(String result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.context != null) {
            this.context = null;
        }
        super.onPostExecute(result);
    }

    public void onCancelled() {
        // The dialog is dismissed only while OK is still disabled, that is, on a cancel before
        // completion; after completion it stays until OK is pressed.
        if (this.progressDialog != null && !this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
            this.progressDialog.dismiss();
        }
        if (this.context != null) {
            this.context = null;
        }
        super.onCancelled();
    }
}

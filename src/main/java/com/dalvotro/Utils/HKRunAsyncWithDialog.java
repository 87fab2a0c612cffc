package com.dalvotro.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on an AsyncTask worker thread while a modal spinner is shown, then notifies the
 * listener on the UI thread.
 */
public class HKRunAsyncWithDialog {
    public static final String TAG = "RunAsyncWithDialog";

    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private int mDialogStringId;
    private OnRunAsyncWithDialogListener mListener;
    private Runnable mRunnable;
    private ProgressDialog mProgressDialog;
    private Runnable mShowProgressDialog = new Runnable() {

        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }
    };

    public interface OnRunAsyncWithDialogListener {
        void onRunAsyncWithDialogDone();
    }

    public HKRunAsyncWithDialog(Context context) {
        // Leaves no runnable and string id 0; run(Runnable, int) supplies both.
        this(context, 0, null, null);
    }

    public HKRunAsyncWithDialog(Context context, int dialogStringId,
                                  Runnable runnable, OnRunAsyncWithDialogListener listener) {
        mContext = context;
        mRunnable = runnable;
        mDialogStringId = dialogStringId;
        mListener = listener;
    }

    public void setOnRunAsyncWithDialogListener(OnRunAsyncWithDialogListener listener) {
        mListener = listener;
    }

    public void run(Runnable runnable, int dialogStringId) {
        mRunnable = runnable;
        mDialogStringId = dialogStringId;
        run();
    }

    public void run() {
        new DialogAsyncTask(mDialogStringId).execute(new Runnable[] { mRunnable });
    }

    private class DialogAsyncTask extends AsyncTask<Runnable, Void, Void> {
        private int mDialogStringId;

        public DialogAsyncTask(int dialogStringId) {
            mDialogStringId = dialogStringId;
            // One dialog per instance; an existing one is reused, so its message comes from the
            // task that created it.
            if (mProgressDialog == null) {
                mProgressDialog = createProgressDialog();
            }
        }

        private ProgressDialog createProgressDialog() {
            ProgressDialog tmp = new ProgressDialog(mContext);
            tmp.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the work runs.
            tmp.setCancelable(false);
            tmp.setCanceledOnTouchOutside(false);
            tmp.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            tmp.setMessage(mContext.getText(mDialogStringId));
            return tmp;
        }

        @Override
        protected void onPreExecute() {
            // Showing is posted rather than done at once, so removeCallbacks() below can stop a
            // show that has not run yet.
            mHandler.post(mShowProgressDialog);
        }

        @Override
        protected Void doInBackground(Runnable... params) {
            if (params != null) {
                try {
                    for (int i = 0; i < params.length; i++) {
                        params[i].run();
                    }
                } finally {
                    // In finally, so a pending show is removed even when a Runnable throws.
                    mHandler.removeCallbacks(mShowProgressDialog);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Cleared so the next run() builds a new dialog with that run's string id.
                mProgressDialog = null;
            }

            if (mListener != null) {
                mListener.onRunAsyncWithDialogDone();
            }
        }
    }
}

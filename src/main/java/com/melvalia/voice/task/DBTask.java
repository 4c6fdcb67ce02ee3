/*
 * Runs an AsyncTask that forwards each lifecycle stage to an optional IDBTaskListener: onPreExcute
 * first, onDoInBackground on the worker thread, then onPostExcute. A null listener turns every
 * stage into a no-op.
 */
package com.melvalia.voice.task;

import android.os.AsyncTask;

public class DBTask extends AsyncTask<Void, Void, Void> {
	private IDBTaskListener mDownloadListener;
	
	public DBTask(IDBTaskListener mDownloadListener) {
		super();
		this.mDownloadListener = mDownloadListener;
	}
	
	@Override
	protected void onPreExecute() {
		if(mDownloadListener != null) {
			mDownloadListener.onPreExcute();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if(mDownloadListener != null) {
			mDownloadListener.onDoInBackground();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(mDownloadListener != null) {
			mDownloadListener.onPostExcute();
		}
	}
}

/*
 * Runs a BackgroundTask's async method off the main thread inside an AsyncTask and reports nothing
 * back when it finishes.
 */
package com.drabeza.android.potsdam.business.background;

import android.os.AsyncTask;

/**
 * Run background task (async task)
 */
public class BackgroundOrchestrator {

	public BackgroundOrchestrator() {
	}

	public void run(BackgroundTask task) {
		// Each call builds a new AsyncTask, because one AsyncTask instance can execute only once.
		new BackgroundAsyncTask(task).execute();
	}

	private class BackgroundAsyncTask extends AsyncTask<Void, Void, Void> {

		private BackgroundTask mTask;

		public BackgroundAsyncTask(BackgroundTask task) {
			this.mTask = task;
		}

		@Override
		protected Void doInBackground(Void... params) {

			mTask.async();

			return null;
		}

	}

}

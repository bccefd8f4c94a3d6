/*
 * Runs all background tasks on a worker thread when the scheduled job fires, then reports the job
 * finished without asking for a reschedule.
 */
package com.elrara;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Tarea periódica programada por BackgroundHelper: ejecuta las tareas en background.
 */
public class MyJobService extends JobService {

	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			public void run() {
				try {
					BackgroundService.ejecutaTodasLasTareasEnBackground(MyJobService.this);
				} catch (Exception e) {}
				jobFinished(params, false);
			}
		}).start();
		// Returning true keeps the job alive until jobFinished is called from the worker thread.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}

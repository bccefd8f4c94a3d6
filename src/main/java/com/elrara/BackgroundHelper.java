/*
 * Schedules a persisted periodic background job on devices newer than KitKat Watch, then clears
 * the saved current search when IConstants says it must be reset. initAlarm is the entry point.
 * scheduleJob and getJobInfo build and submit the job, whose period comes from the user's
 * background update setting in hours.
 */
package com.elrara;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class BackgroundHelper 
{
	 
	   public static void initAlarm(final Context context) 
	   {
		   try
		   {
			    if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH )
			    {
			        scheduleJob(context);
			    }

				// Runs after scheduling inside the same try, so an exception from scheduleJob
				// skips the reset.
				if(IConstants.searchHasToBeReseted(context))
				{
					IConstants.setCurrentSearch(context, null);  
				}
		   }
		   catch(Exception e)
		   {
			   
		   }
		   
	    }
	 
	    private static void scheduleJob(Context context)
	    {
	        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	        ComponentName myJobService = new ComponentName(context, MyJobService.class);
			int JOB_ID = 1001;
	        jobScheduler.schedule(getJobInfo(JOB_ID, 1, myJobService,context));
	    }
	 
	    private static JobInfo getJobInfo(int id, long hour, ComponentName name, Context context)
	    {
	 		int current_value = IConstants.getTimeUpdateBackground(context);
	 		// Converts hours to milliseconds: a setting of 3 gives 3*60*60*1000 = 10,800,000 ms.
	 		long interval =  (current_value*60*60*1000);

	        
	        JobInfo jobInfo = new JobInfo.Builder(id, name)
	                .setPeriodic(interval)
	                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
	                .setPersisted(true)
	                .build();
	        return jobInfo;
	    }
}

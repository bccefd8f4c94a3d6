/*
 * On each broadcast, runs the background tasks and then reschedules the job through initAlarm.
 * Separate try blocks let the rescheduling happen even if the tasks throw.
 */
package com.elrara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundReceiver extends BroadcastReceiver 
{
	  @Override
	  public void onReceive(final Context ctxt, Intent intent) 
	  {
		  try
		  {
			BackgroundService.ejecutaTodasLasTareasEnBackground(ctxt);
		  }
		  catch(Exception e)
		  {  }
		  
		 try
		 {
			BackgroundHelper.initAlarm(ctxt); 
		 }
		 catch(Exception e)
		 {  }
	  }
}

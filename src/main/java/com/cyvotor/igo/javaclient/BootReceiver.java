/*
 * On a boot broadcast, records the boot time and, when start_on_boot is enabled, starts the main
 * service and hands the rest of the setup to a background thread. That thread reloads the config,
 * waits once for the SD card, reinitialises the application and starts the server after the media
 * scan. It stops early if the card is still missing.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver
{
	private static final String logname = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{	
		Application.D5(logname, "onReceive");		
				
		Application.setBootTime(SystemClock.elapsedRealtime());

		if (Config.getBool("android", "start_on_boot",
				Config.def_start_on_boot))
		{
			final ServiceRunner serviceRunner = new ServiceRunner(Application.anApplication);	

			serviceRunner.startMainService();

			// The work runs off the broadcast's thread. The finally block unbinds the service
			// whether the thread starts the server, returns for a missing card or throws.
			final Thread monitorThread = new Thread(logname)
			{
				public void run()
				{
					try
					{
						Config.reload(2);
						// give the SD card time to become available
						if(!(Application.checkForSDCard(false)))
						{
							try 
							{
								// Waits a fixed time instead of polling: wait_for_sdcard_on_boot
								// milliseconds, 30000 by default; an interrupt just ends the wait
								// early.
								Thread.sleep(Config.getInt("android", "wait_for_sdcard_on_boot", 30000));
							} catch (InterruptedException e) 
							{
								//do nothing
							}		                   
						}
		                Application.reInit();
		                if(!Application.checkForSDCard(false))
		                {
		                	return; 
		                }
						ServerRunner.startServerAfterMediaScan(true);
					}
					finally
					{
						serviceRunner
								.unbindMainService(false);
					}
				}
			};	
			monitorThread.start();
		}
		else
		{
			Application.D3(logname, "start_on_boot is disabled in sys.txt");
		}

		Application.D5(logname, "onReceive completed");
	}
}

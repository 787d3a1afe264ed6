/*
 * Starts, binds, unbinds and stops two services of this app's own package, addressed by action
 * strings with the package set on each intent. Binding optionally starts both services first and
 * binds the main one with BIND_AUTO_CREATE. On connection it makes one Service1.function1 call
 * with a fixed text and logs the two reply slots.
 */
package com.cyvotor.igo.javaclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class ServiceRunner {
    private final Context context;
    private ServiceConnection serviceconnection = null;
    private Intent mainServiceIntent = null;
    private Intent slapiServiceIntent = null;
    private static final String logname = "ServiceRunner";

    public ServiceRunner(Context ctx) {
        context = ctx;
        mainServiceIntent = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE");
        mainServiceIntent.setPackage(Application.anApplication.getPackageName());
        slapiServiceIntent = new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVER");
        slapiServiceIntent.setPackage(Application.anApplication.getPackageName());
    }

    public final synchronized void startMainService() {
        if (null != mainServiceIntent) {
            context.startService(mainServiceIntent);
        } else {
            Application.D3(logname, "Could not start MAINSERVICE");
        }

        if (null != slapiServiceIntent) {
            context.startService(slapiServiceIntent);
        } else {
            Application.D3(logname, "Could not start SLAPI_SERVER");
        }
    }

	public final synchronized void bindMainService(boolean explicitStart) {
		if (explicitStart) {
			startMainService();
		}

		// Each bind creates a new connection object, replacing the reference to any earlier one.
		serviceconnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Application.D5(logname, "onServiceConnected");
				// Its length of two is what the stub allocates and returns.
				String reply[] = new String[2];
                try {
					Service1.Stub.asInterface(service).function1("apple", reply);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
				Application.D5(logname, "function1 returned:(" + reply[0] + "," + reply[1] + ")");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Application.D5(logname, "onServiceDisconnected");
				// Clearing the reference makes a later unbindMainService skip unbindService.
				serviceconnection = null;
			}
		};
        boolean bOk = context.bindService(mainServiceIntent, serviceconnection,
				Context.BIND_AUTO_CREATE);
        Application.D5(logname, "bindService " + (bOk ? "OK" : "problem"));
    }

    public final synchronized void unbindMainService(boolean mayBeStop) {
        if (null != serviceconnection) {
            try {
                context.unbindService(serviceconnection);
            } catch (java.lang.IllegalArgumentException e) {
                Application.D1(logname, "ignoring: ", e);
            }
        }

		if (mayBeStop) {
            context.stopService(mainServiceIntent);
			context.stopService(slapiServiceIntent);
        }
    }

	/**
	 * Copies the main intent so the shared one isn't modified, then sends a start request carrying
	 * the startForeground flag.
	 */
	public void showBGNotification(boolean igo_running) {
		Intent bgstart = new Intent(mainServiceIntent);
		bgstart.putExtra("startForeground", igo_running);
		context.startService(bgstart);
	}
}

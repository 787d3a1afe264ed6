/*
 * Turns Android connectivity into a three-value status (0 none, 1 carrier, 2 wifi) and pushes it
 * to the Go side through AndroidGo under the name android.network.set_status. The shared instance
 * is registered once for connectivity broadcasts. Registration also sends the current status right
 * away and exposes two functors, so the Go side can ask for a push or read the value directly.
 * Each broadcast recomputes the status from the active network instead of reading the intent.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

// android.permission.ACCESS_NETWORK_STATE is required

public class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver
{
    private static final String logname = "NetworkStatusReceiver";
    
    private static final int CONNECTION_TYPE_NONE = 0;
    private static final int CONNECTION_TYPE_CARRIER = 1;
    private static final int CONNECTION_TYPE_WIFI = 2;
    
    /**
     * Static flag checked inside the synchronized register and unregister, so repeated calls do
     * nothing; unregister leaves the functors registered.
     */
    private static boolean registered = false;
    public final static NetworkStatusReceiver instance = new NetworkStatusReceiver();
    
    /**
     * register receiver
     */
    @Override
    public synchronized void register()
    {
        if (!registered)
        {
            Application.anApplication.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
            
            // Sends an initial status so the Go side does not have to wait for the first
            // connectivity change; it runs after the receiver is registered, so a change in
            // between is not missed.
            requestCurrentStatus();
            
            AndroidGo androidGo  = AndroidGo.getInstance();
            // Sits inside the registered check, so the functors are registered again after an
            // unregister followed by a new register.
            androidGo.registerFunctor("android.network.requestCurrentStatus", this, "requestCurrentStatus");
            androidGo.registerFunctor("android.network.getCurrentStatus", this, "getCurrentStatus");
        }        
    }

    @Override
    public synchronized void unregister()
    {
        if (registered)
        {
            Application.anApplication.unregisterReceiver(this);
            registered = false;
        }        
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's extras are not read; the status comes from ConnectivityManager again, so a
        // broadcast reports the same value that getCurrentStatus would return.
        int status = getCurrentStatusImpl(context);
        Application.D3(logname, "network staus changed: "+status);
        AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
    }
    
    public /* from functor */ int getCurrentStatus()
    {
        // Uses the application context because a functor call has no broadcast context to pass.
        return getCurrentStatusImpl(Application.anApplication);
    }
    
    public /* from functor */ void requestCurrentStatus()
    {
        Application.D4(logname, "requestCurrentStatus");
        int status = getCurrentStatus();
        AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
    }
    
    private int getCurrentStatusImpl(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no default network is active, which is reported as NONE below.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int rv;
        if (networkInfo==null)
        {
            rv = CONNECTION_TYPE_NONE;
            Application.D3(logname, "getCurrentStatus: No active network");
        }
        else
        {
            Application.D3(logname, "getCurrentStatus, status="+networkInfo.getState()+ " type="+networkInfo.getTypeName());
            
            // A network that exists but is not CONNECTED reports NONE, just like having no
            // network; for example a WIFI network in state CONNECTING yields 0, and yields 2 once
            // CONNECTED.
            if (networkInfo.getState()==NetworkInfo.State.CONNECTED)
            {
                // Bluetooth counts as carrier; WiMAX and Ethernet count as wifi. Any other
                // connected type reports NONE.
                switch (networkInfo.getType())
                {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_BLUETOOTH:
                    rv = CONNECTION_TYPE_CARRIER;
                    break;
                    
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    rv = CONNECTION_TYPE_WIFI;
                    break;
                    
                default:
                    rv = CONNECTION_TYPE_NONE;
                    break;
                }
            }
            else
            {
                rv = CONNECTION_TYPE_NONE;
            }
        }
        return rv;
    }
}

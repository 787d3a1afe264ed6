package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that turns an address or a position into an engine call. The call runs DELAY ms later
 * on a Timer thread, not on the caller's thread.
 */
public class AddressResolver {
    private static final String logname = AddressResolver.class.getSimpleName();
        
    private static AddressResolver mResolver = null;
    
    private Timer mTimer;
    
    /**
     * Delay in milliseconds before each scheduled command runs. All public entry points use it.
     */
    final static int DELAY = 100;
    
    /**
     * Passes the whole free-text address to the engine, which resolves it itself.
     */
    private static class UnstructuredSearchCommand implements Runnable {
        private String mAddress;

        public UnstructuredSearchCommand(String address) {
            mAddress = address;
        }
        
        @Override
        public void run() {
            doUnstructuredSearch(mAddress);
        }

        private void doUnstructuredSearch(String address)
        {
            Application.D5(logname, "UnstructuredSearchCommand::doUnstructuredSearch()");
            AndroidGo igo = AndroidGo.getInstance();
            igo.callIgo("other.android_utils.goto_location", null, address);
        }
    }

    /**
     * Sends each address field separately, plus the free-text form, to the engine.
     */
    private static class StructuredSearchCommand implements Runnable {
        private StructuredAddress mAddr;
        private String mAddressStr;

        public StructuredSearchCommand(StructuredAddress addr, String addressStr) {
            mAddr = addr;
            mAddressStr = addressStr;
        }
        
        @Override
        public void run() {
            doStructuredSearch(mAddr, mAddressStr);
        }
        
        private void doStructuredSearch(StructuredAddress addr, String addressStr) {
            Application.D5(logname, "StructuredSearchCommand::doStructuredSearch()");
            AndroidGo igo = AndroidGo.getInstance();            
            igo.callIgo("other.android_utils.start_structured_address_resolving", null, addr.country,
                addr.state, addr.city, addr.street,
                addr.zip, addressStr);
        }
    }

    private static class JumpToPositionCommand implements Runnable {
        private GCoor mPos;

        public JumpToPositionCommand(GCoor pos) {
            mPos = pos;
        }        
        
        @Override
        public void run() {
            AndroidGo igo = AndroidGo.getInstance();
            igo.callIgo("other.android_utils.goto_location_pos", null, mPos);
        }
    }
    
    /**
     * One Timer is created on first use and then reused. Its single background thread runs the
     * commands one at a time.
     */
    private void scheduleCommand(Runnable command, int delay) {
        CommandRunnerTask task = new CommandRunnerTask(command);
        if (null == mTimer) {
            mTimer = new Timer();
        }
        mTimer.schedule(task, delay);        
    }
    
	private AddressResolver() {
	    Application.D5(logname, "AddressResolver::AddressResolver()");
	}
	
	/**
	 * Created on first call, without locking.
	 */
	public static AddressResolver getResolver() {
	    if (null == mResolver) {
	        mResolver = new AddressResolver(); 
	    }
	    
	    return mResolver;
	}
	
    public void jumpToPosition(GCoor pos) {

        Application.D5(logname, "AddressResolver::jumpToPosition()");
        
        scheduleCommand(new JumpToPositionCommand(pos), DELAY);
    }	
	
    /**
     * This method decides if the non-structured or the structured address search is to be used depending on
     * address argument and configuration settings.
     * If the address argument is null or lacks a city or a street, the non-structured address string
     * is used for position resolving, provided it is not null.
     * If the address argument contains a city and a street, the non-structured method is used if the
     * 'old_view_contact_address' configuration setting is set to 'true' and the address string is not null,
     * otherwise the structured method is used.
     * 
     * @param addr a StructuredAddress object. It may be empty
     * @param addressStr a non-structured address string used for position resolving
     */
    public void jumpToAddressSelective(StructuredAddress addr, String addressStr) {
        Application.D5(logname, "AddressResolver::jumpToAddressSelective()");
        
        // Fields of a StructuredAddress are never null, so length() can be called directly. A
        // missing city or street counts as incomplete even when country, state and zip are set.
        if (addr == null || addr.city.length() <= 0 || addr.street.length() <= 0) {
            if (addressStr != null) { // unstructured address can be empty!
                // An empty string is still scheduled. Only null skips the search.
                scheduleCommand(new UnstructuredSearchCommand(addressStr), DELAY);
            } else {
                // Addr structures is invalid and addressStr is null : do nothing!
                Application.D2(logname, "AddressResolver::jumpToAddressSelective() - uncompleted structured address");
            }
        } else if (Config.getBool("android", "old_view_contact_address", false) && addressStr != null) {
            // The old method ignores addr and searches the addressStr given by the caller.
            Application.D3(logname, "AddressResolver::jumpToAddressSelective() - using old view contact method");
            scheduleCommand(new UnstructuredSearchCommand(addressStr), DELAY);
        } else {
            Application.D3(logname, "AddressResolver::jumpToAddressSelective() - using structured address");
            scheduleCommand(new StructuredSearchCommand(addr, addressStr), DELAY);
        }
    }

    // Return:
    // address is known : true
    // address is not known: false (address is null, or city or street is empty)
    public boolean jumpToAddress(StructuredAddress addr) {
        Application.D5(logname, "AddressResolver::jumpToAddress()");
        // Stays false only for an incomplete address. True means a search was scheduled, not that
        // the address was resolved.
        boolean ok = false;
        
        if (addr == null || addr.city.length() <= 0 || addr.street.length() <= 0) {
            Application.D2(logname, "AddressResolver::jumpToAddress() - uncompleted structured address");
        } else if (Config.getBool("android", "old_view_contact_address", false)) {
            Application.D3(logname, "AddressResolver::jumpToAddress() - using old view contact method");
            // The free text is built from addr itself, e.g. "country, state, city, street".
            scheduleCommand(new UnstructuredSearchCommand(addr.toString()), DELAY);
            ok = true;
        } else {
            Application.D3(logname, "AddressResolver::jumpToAddress() - using structured address");
            scheduleCommand(new StructuredSearchCommand(addr, addr.toString()), DELAY);
            ok = true;
        }
        
        return ok; 
    }   
    
    /**
     * Timer.schedule accepts only a TimerTask, so each Runnable command is wrapped in one.
     */
    private static class CommandRunnerTask extends TimerTask {
        private Runnable mCommand;

        public CommandRunnerTask(Runnable command) {
            mCommand = command;
        }
        
        @Override
        public void run() {
            mCommand.run();
        }
    }
   
}

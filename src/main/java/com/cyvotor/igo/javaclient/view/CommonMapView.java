/*
 * Holds the input and surface handling shared by map views; the owner object is both the Android
 * View and the IMapView. init registers the owner with Application and takes focus, and
 * onDetachedFromWindow unregisters it. Surface size and destruction are passed on to Application.
 * Touch points are converted with mapMousePoints and sent through ServerRunner.SendTouch with
 * pointer ids. Key events go first to an optional KeyHandler, then are mapped to engine key codes
 * or Unicode characters, using tracked Alt and Shift state; volume keys are left to Android or
 * adjust the sound stream, depending on a config value.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.ServerRunner.KeyState;
import com.cyvotor.igo.javaclient.ServerRunner.TouchAction;

public class CommonMapView {
	private final View mVOwner;
	private final IMapView mIOwner;
	
	/**
	 * Set true on surfaceChanged and false on surfaceDestroyed; volatile so other threads see the
	 * latest value.
	 */
	volatile boolean paintTaskActive = false;
	private static final String logname = "CommonMapView";

    public static final int IGO_KEYCODE_UP = 38;
    public static final int IGO_KEYCODE_DOWN = 40;
    public static final int IGO_KEYCODE_ENTER = 13;
    public static final int IGO_KEYCODE_MENU = 200;
    public static final int IGO_KEYCODE_BACKSPACE = 8;
    public static final int IGO_KEYCODE_PREVSCREEN = 4;
    public static final int IGO_KEYCODE_RIGHT = 39;
    public static final int IGO_KEYCODE_LEFT = 37;
    /**
     * Bit 16, above every 16-bit char value; ORed with a character so the code carries the
     * character, e.g. 'a' (97) becomes 65633.
     */
    public static final int IGO_KEYCODE_UNICODE = 65536;
    private KeyHandler mKeyHandler;
    public void setKeyHandler(KeyHandler h) {
        mKeyHandler = h;
    }
    public KeyHandler getKeyHandler() {
        return mKeyHandler;
    }
	/**
	 * The owner must implement both IMapView and View, otherwise one of the casts throws
	 * ClassCastException.
	 */
	CommonMapView(Object owner) {
    	mIOwner = (IMapView)owner;
    	mVOwner = (View)owner;
    	mVOwner.setId(1234);
    }
	void init() {
		Application.D3(logname, "init()");
		Application.setMapView(mIOwner);
		requestFocus();
	}
	public void requestFocus() {
	    mVOwner.setFocusable(true);
	    mVOwner.setFocusableInTouchMode(true);
	    mVOwner.requestFocus();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		Application.D3(logname, "surfaceCreated()");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Application.D3(logname, String.format("SurfaceChanged. w,h = (%d, %d) format = %d",w,h,format));
		paintTaskActive = true;
		
		Application.anApplication.surfaceSizeChanged(w, h);

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Application.D3(logname, "surfaceDestroyed()");
		Application.anApplication.surfaceDestroyed();
		paintTaskActive = false;
	}
	public synchronized void onDetachedFromWindow() {
		Application.D4(logname, "onDetachedFromWindow");
		Application.setMapView(null);
	}
	
    /* time of the last drag event, used to throttle drag processing */
    private long last_drag;

    public boolean onTouchEvent (MotionEvent event)
    {	
        PointF p = mIOwner.mapMousePoints(event.getX(0), event.getY(0));
        boolean send = false;

        switch(event.getActionMasked()) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        // A secondary pointer going up is sent as ACTION_UP by the send block below.
	        case MotionEvent.ACTION_POINTER_UP:
	        	send = true;
	        	break;
	            
	        case MotionEvent.ACTION_UP:
	        	send = true;
	        	break;		            
	            
		case MotionEvent.ACTION_MOVE:

			int pcid = 0;
			// Each pointer in a move is sent separately with its own id and mapped coordinates.
			for (; pcid < event.getPointerCount(); ++pcid) {
				p = mIOwner.mapMousePoints(event.getX(pcid), event.getY(pcid));
				ServerRunner.SendTouch(event.getPointerId(pcid), TouchAction.ACTION_MOVE, (int) p.x, (int) p.y, event.getEventTime());
			}

			// give the engine time to process the previous drag
			long now = SystemClock.elapsedRealtime();
			// Example: with a drag process time of 50 ms and the last drag 30 ms ago, the handler
			// sleeps 20 ms; negative values and values of 1000 ms or more cause no sleep.
			long sleepTime = last_drag + Config.dragprocesstime - now;
			if (sleepTime > 0 && sleepTime < 1000)
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			// now is read before the sleep, so the spacing is measured between the starts of drag
			// handling.
			last_drag = now;
			break; /* End move */

		case MotionEvent.ACTION_CANCEL: {
			pcid = 0;
			for (; pcid < event.getPointerCount(); ++pcid) {
				p = mIOwner.mapMousePoints(event.getX(pcid), event.getY(pcid));
				ServerRunner.SendTouch(event.getPointerId(pcid), TouchAction.ACTION_CANCEL, (int) p.x, (int) p.y, event.getEventTime());
			}
		}
			break;

	        default:
	        	break;
        }
        if(send) {
        	// The action index names the pointer that went down or up; for ACTION_DOWN and
        	// ACTION_UP it is 0.
        	int pcid = event.getActionIndex();
        	TouchAction ta = (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) ? TouchAction.ACTION_DOWN : TouchAction.ACTION_UP;
        	p = mIOwner.mapMousePoints(event.getX(pcid), event.getY(pcid));
        	ServerRunner.SendTouch(event.getPointerId(pcid), ta, (int)p.x, (int)p.y, event.getEventTime());
        }
        
	    // Every touch event is reported as consumed.
	    return true;            
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Application.D4(logname, "onKeyUp: " + keyCode + "," + event);
        return onKeyEvent(keyCode, event, KeyState.UP);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Application.D4(logname, "onKeyDown: " + keyCode + "," + event);
        return onKeyEvent(keyCode, event, KeyState.DOWN);
    }
    
    boolean onKeyEvent(int keyCode, KeyEvent event, KeyState action)
    {
        // With preventDefault the handler's eventHandled is returned at once; otherwise an
        // unhandled result returns false, and only a handled one goes on to the default mapping.
        // The default KeyHandler returns (false, true), so processing continues.
        if(mKeyHandler != null) {
            KeyHandler.Result res = action == KeyState.DOWN 
                    ? mKeyHandler.handleKeyDown(keyCode, event) 
                    : mKeyHandler.handleKeyUp(keyCode, event);
            if(res.preventDefault) return res.eventHandled;
            if(!res.eventHandled) return res.eventHandled;
            
        }

        boolean res = true;
        // Key events without FLAG_FROM_SYSTEM skip the engine mapping and go to the owner's
        // superclass handlers.
        if((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == 0) {
            return action == KeyState.DOWN 
                    ? mIOwner.superonKeyDown(keyCode, event) 
                    : mIOwner.superonKeyUp(keyCode, event);
        }
        
        switch(keyCode) {
        
       	case KeyEvent.KEYCODE_BACK:
       		ServerRunner.Key(IGO_KEYCODE_PREVSCREEN, action);
       		break;

    	case KeyEvent.KEYCODE_MENU:
    		ServerRunner.Key(IGO_KEYCODE_MENU, action);
    		break;

    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		ServerRunner.Key(IGO_KEYCODE_RIGHT, action);
    		break;

    	case KeyEvent.KEYCODE_DPAD_LEFT:
			ServerRunner.Key(IGO_KEYCODE_LEFT, action);
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_UP:
    		ServerRunner.Key(IGO_KEYCODE_UP, action);
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_DOWN:
			ServerRunner.Key(IGO_KEYCODE_DOWN, action);
    		break;
    		
	    case KeyEvent.KEYCODE_DEL:
	    	ServerRunner.Key(IGO_KEYCODE_BACKSPACE, action);
	    	break;
	    	
    	case KeyEvent.KEYCODE_ENTER:
    		ServerRunner.Key(IGO_KEYCODE_ENTER, action);
    		break;
    	// Shift and Alt update the meta state used by charToSend and are also passed to the
    	// superclass handlers.
    	case KeyEvent.KEYCODE_SHIFT_LEFT:
    	case KeyEvent.KEYCODE_SHIFT_RIGHT:
    	case KeyEvent.KEYCODE_ALT_LEFT:
    	case KeyEvent.KEYCODE_ALT_RIGHT:
    		handleMetaKeys(keyCode, action);
            return action == KeyState.DOWN 
                    ? mIOwner.superonKeyDown(keyCode, event) 
                    : mIOwner.superonKeyUp(keyCode, event);
		default:

			// System keys go to the superclass handlers instead of the engine.
			if(event.isSystem()) {
			    
                return action == KeyState.DOWN 
                        ? mIOwner.superonKeyDown(keyCode, event) 
                        : mIOwner.superonKeyUp(keyCode, event);
			} else {
			    
				// A result of 0 means the key has no character, so the raw Android key code is
				// sent instead.
				int unicodeChar =  charToSend(keyCode, event);
				if (unicodeChar != 0)
					ServerRunner.Key(IGO_KEYCODE_UNICODE | unicodeChar, action);
				else
					ServerRunner.Key(keyCode, action);				
			}
            
			break;
			
        // These cases follow default in the source, but a switch matches by value, so volume keys
        // still reach them.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        	// a muting setting of 2 leaves the volume keys to Android
        	if (Config.getInt("sound", "android_muting_device", 2) == 2) {
        		Application.D3("CommonMapView", "Let android handle to volume keys." );
        		res = false;
        		break;
        	}
        	else {
        	Application.D3("CommonMapView", "Handling volume keys from igo." );
        	handleVolumeKeys(keyCode, action);
        	}
        	res = true;
        	break;
        }
        
        return res;
    }
    private void handleMetaKeys(int keyCode, KeyState action) {
		if(action == KeyState.DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				// With no break, pressing Alt also sets shiftPressed.
				altPressed = true;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				shiftPressed = true;
			}
		} else if(action == KeyState.UP) {
			// Releasing any of these keys clears both flags, even if another meta key is still
			// held.
			altPressed = shiftPressed = false;
		}
	}
    public boolean altPressed = false;
    public boolean shiftPressed = false;
    private KeyCharacterMap km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
	/**
	 * Alt takes precedence over Shift; with neither, the event's own Unicode character is used;
	 * KeyCharacterMap.get returns 0 when the key has no character.
	 */
	private int charToSend(int keyCode, KeyEvent event) {
		return 
		   altPressed ?
		    km.get(keyCode, KeyEvent.META_ALT_ON)
		    :
		    shiftPressed ?
		    	km.get(keyCode, KeyEvent.META_SHIFT_ON)
		    	: 
		    	event.getUnicodeChar();
	}
	/**
	 * Only key-down changes the volume, so one press and release gives one step.
	 */
	private void handleVolumeKeys(int keyCode, KeyState action) {
		if(action == KeyState.DOWN) {
			// Any other key code leaves the volume as it is.
			int direction = AudioManager.ADJUST_SAME;
			switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: direction = AudioManager.ADJUST_RAISE; break;
			case KeyEvent.KEYCODE_VOLUME_DOWN: direction = AudioManager.ADJUST_LOWER; break;
			}
			adjustVolume( direction );
		}
	}
	private void adjustVolume(int direction) {
		AudioManager audioManager = (AudioManager) mVOwner.getContext().getSystemService(Context.AUDIO_SERVICE);
		// The volume of the stream chosen by Application.getSoundStream changes, with a feedback
		// sound and the system volume panel shown.
		audioManager.adjustStreamVolume(Application.getSoundStream(), direction, AudioManager.FLAG_PLAY_SOUND |  AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * The base handler returns (false, true) for every key, so the default processing runs;
	 * subclasses override it to intercept keys.
	 */
	public static class KeyHandler {
        public static class Result {
            public final boolean preventDefault;
            public final boolean eventHandled;
            
            /**
             * The arguments are in the order preventDefault then eventHandled, the reverse of the
             * order they are assigned.
             */
            public Result(boolean preventDefault, boolean eventHandled) {
                this.eventHandled = eventHandled;
                this.preventDefault = preventDefault;
            }
        }
        public Result handleKeyDown(int keyCode, KeyEvent event) {
            return new Result(false, true);
        }

        public Result handleKeyUp(int keyCode, KeyEvent event) {
            return new Result(false, true);
        }
    }
}

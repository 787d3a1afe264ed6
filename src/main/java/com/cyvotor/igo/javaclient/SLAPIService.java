/*
 * Runs a bound Android service that relays messages between Messenger clients and the rest of the
 * app. IncomingHandler registers a client on message 1 under the hash code of its replyTo
 * Messenger and removes it on message 3. It forwards other known message ids outward with their
 * arguments and Bundle fields. The static send*2SLAPIClient methods work in the other direction:
 * they look up the client by that same key and pack their arguments into a Message. The static
 * instance field is set in onCreate and cleared in onDestroy, and it is how those static methods
 * reach the running service.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A later onCreate overwrites the static instance, so static callers always reach the most
 * recently created service object.
 */
public class SLAPIService extends Service {
	private static final String logname = "SLAPIService";

	/**
	 * Actions broadcast to the fixed id -1330787753 when no single client is registered under it:
	 * hello for message 2 and bye for message 4. No other message may be broadcast.
	 */
	private static final String BYE_INTENT   = "com.cyvotor.igo.javaclient.SLAPI_SERVER_BYE";
	private static final String HELLO_INTENT = "com.cyvotor.igo.javaclient.SLAPI_SERVER_HELLO";
	/**
	 * This action is registered for in onCreate and is also passed to alert for message 220, so a
	 * button press can return through MsgBoxBroadcastReceiver carrying the ClientId and Button
	 * extras.
	 */
	private static final String MSGBOX_INTENT = "com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED";

	/**
	 * Client table keyed by replyTo.hashCode(). IncomingHandler writes it on messages 1 and 3,
	 * sendMessage removes dead clients from it, and every outgoing path reads it. A key holds at
	 * most one Messenger.
	 */
	Map<Integer, Messenger> mClients = new HashMap<Integer, Messenger>();

	/**
	 * Its binder is returned from onBind, so every Message a client sends arrives at
	 * IncomingHandler.handleMessage.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * The static send methods check this for null and return false while no service is running.
	 */
	public static SLAPIService instance;

	@Override
	public void onCreate() {
		Application.D5(logname,"SLAPIService.onCreate()");
		instance = this;
		msgBoxBroadcastReceiver = new MsgBoxBroadcastReceiver();
		// From API 33 (TIRAMISU) on, a receiver registered at runtime must declare whether it is
		// exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions
		// have only the flagless overload.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(msgBoxBroadcastReceiver, new IntentFilter(MSGBOX_INTENT), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(msgBoxBroadcastReceiver, new IntentFilter(MSGBOX_INTENT));
		}
	}

	@Override
	public void onDestroy() {
		Application.D5(logname,"SLAPIService.onDestroy()");
		// Cleared before unregistering, so any static send that comes in afterward reports the
		// service as down instead of using a destroyed object.
		instance = null;
		if ( msgBoxBroadcastReceiver != null ) {
			unregisterReceiver(msgBoxBroadcastReceiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Application.D5(logname,"SLAPIService.onBind()");
		return mMessenger.getBinder();
	}


	/**
	 * Returns null for an unknown key; every send path treats null as "not registered" before it
	 * checks for the broadcast id.
	 */
	private Messenger getClient(Integer clientKey) {
		return mClients.get(clientKey);
	}

	/**
	 * Returns true if the send succeeds. A RemoteException means the receiving side is gone, so
	 * the entry is removed and false is returned. Later sends to that key then take the
	 * unknown-client path.
	 */
	private boolean sendMessage(Integer clientKey, Messenger client, Message msg ) {
		boolean result = true;
		Application.D5(logname, "Sending message to " + clientKey);
		try {
			client.send(msg);
		} catch (RemoteException e) {
			// The client is dead.
			Application.D5(logname, "Removing dead client with Id " + clientKey);
			mClients.remove(clientKey);
			result = false;
		}
		return result;
	}

	/**
	 * Static entry point. Like every static send method here, it delegates to the live instance
	 * and returns false when the service is not running.
	 */
	public static boolean sendSimpleMessage2SLAPIClient( int clientId, int messageId, int status, int subStatus ){
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendSimpleMessage2SLAPIClient(clientId, messageId, status, subStatus );
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * For an unregistered key, only the broadcast id with message 2 or 4 succeeds, and it sends an
	 * intent. For a registered client, the message id decides how the two ints are packed. Any
	 * other id builds a Message but never sends it and returns false.
	 */
	private boolean _sendSimpleMessage2SLAPIClient( int clientId, int messageId, int status, int subStatus ){

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendSimpleMessage2SLAPIClient()");

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		if ( client == null ) {
			// The fixed id -1330787753 selects broadcast handling instead of delivery to one
			// Messenger.
			if ( clientKey == -1330787753 ) {
				Intent broadcastIntent = null;
				if ( messageId == 2 ) {
					broadcastIntent = new Intent(HELLO_INTENT);
					result = true;
				}
				else if ( messageId == 4 ) {
					broadcastIntent = new Intent(BYE_INTENT);
					result = true;
				}
				else {
					Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(messageId) );
				}
				if ( broadcastIntent != null ) {
					Application.D5(logname, "Broadcasting " + SLAPIMessageIds.MessageName(messageId) );
				    sendBroadcast(broadcastIntent);
				}
			}
			else {
				Application.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else {
			// The Message is created before the id is validated. An unsupported id leaves result
			// false, so nothing is sent.
			Message msg = Message.obtain(null, messageId);
			switch (messageId) {
			case 2:
			case 4:
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
			case 305:
			case 306:
			case 309:
			case 310:
			case 311:
			case 312:
			case 313:
				// Status values travel in arg1 and arg2 with no Bundle; for example, status 5 and
				// subStatus 0 arrive as arg1=5 and arg2=0.
				msg.arg1 = status;
				msg.arg2 = subStatus;

				result = true;
				break;

			// The ints are reinterpreted bit for bit, not converted. Status 0x3F800000 becomes
			// latitude 1.0f, whereas a numeric cast of the same int would give about 1.065e9.
			case 307:
			case 308:
				// Coordinates arrive as raw float bits
				msg.getData().putFloat("Latitude", Float.intBitsToFloat(status));
				msg.getData().putFloat("Longitude", Float.intBitsToFloat(subStatus));
				result = true;
				break;

			default:
				Application.D5(logname,"(int,int) is wrong signature for message " + SLAPIMessageIds.MessageName(messageId));
			}

			// The return value becomes the outcome of the actual send, so a dead client yields
			// false even when the message id was valid.
			if ( result ) {
				result = sendMessage( clientKey, client, msg );
			}
		}
		return result;
	}

	public static boolean sendStringMessage2SLAPIClient( int clientId, int messageId, String text ){
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendStringMessage2SLAPIClient(clientId, messageId, text );
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * Broadcasting is never allowed here. Message 325 stores text under Version, 314 and 315 store
	 * it under Address, and every other id returns false unsent.
	 */
	private boolean _sendStringMessage2SLAPIClient( int clientId, int messageId, String text ){

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendStringMessage2SLAPIClient()");

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		if ( client == null ) {
			if ( clientKey == -1330787753 ) {
				Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(messageId) );
			}
			else {
				Application.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else {
		    Message msg = Message.obtain(null, messageId);

			switch (messageId) {
				case 325:
					msg.getData().putString("Version", text);
					result = true;
					break;
				case 314:
				case 315:
					msg.getData().putString("Address", text);
					result = true;
					break;

				default:
					Application.D5(logname,"(String) is wrong signature for message " + SLAPIMessageIds.MessageName(messageId));
			}

		    if ( result ) {
		    	result = sendMessage( clientKey, client, msg );
		    }
		}
		return result;
	}


	public static boolean sendUTCTimeMessage2SLAPIClient(int clientId, int messageId, int year, int month,
			 int  dayOfWeek,
			 int day,
			 int hour,
			 int minute,
			 int second,
			 int milliseconds) {
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendUTCTimeMessage2SLAPIClient(clientId, messageId, year, month,
					 dayOfWeek,
					 day,
					 hour,
					 minute,
					 second,
					 milliseconds);
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * Only message 320 with a registered client reaches sendMessage. The date and time fields are
	 * copied into the Bundle under fixed keys, unchecked and unconverted.
	 */
	private boolean _sendUTCTimeMessage2SLAPIClient(int clientId, int messageId, int year, int month,
			 int dayOfWeek,
			 int day,
			 int hour,
			 int minute,
			 int second,
			 int milliseconds) {

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendUTCTimeMessage2SLAPIClient()");


			Integer clientKey = clientId;
			Messenger client = getClient(clientKey);


			// Unlike the simple and string variants, result starts as true and each failure branch
			// clears it; the return value is the same either way.
			result = true;

			if ( client == null ) {
				if ( clientKey == -1330787753 ) {

					Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(messageId) );
					result = false;
				}
				else {
					Application.D5(logname, "Invalid client id:" + clientKey);
					result = false;
				}
			}
			else {
				Message msg = Message.obtain(null, messageId);
				// getData returns the Message's own Bundle, so the puts below need no setData
				// call.
				Bundle data = msg.getData();
				switch (messageId) {
				case 320:
					data.putInt("Year", year);
					data.putInt("Month", month);
					data.putInt("DayOfWeek", dayOfWeek);
					data.putInt("Day", day);
					data.putInt("Hour", hour);
					data.putInt("Minute", minute);
					data.putInt("Second", second);
					data.putInt("Milliseconds", milliseconds);
					break;
				default:
					result = false;
					Application.D5(logname,"(UTCTime) is wrong signature for message " + SLAPIMessageIds.MessageName(messageId));
				}


			    if ( result ) {
			    	result = sendMessage( clientKey, client, msg );
			    }
			}

		return result;
	}

	public static boolean sendGPSStatusMessage2SLAPIClient( int clientId, int messageId,
			 int gpsFix,
			 int satellitesTracked,
			 int satellitesInView,
			 float dHop,

			 int year,
			 int month,
			 int  dayOfWeek,
			 int day,
			 int hour,
			 int minute,
			 int second,
			 int milliseconds,

			 float latitude,
			 float longitude,
			 int altitude,
			 int course,
			 int speed) {
		Application.D5(logname, "sendGPSStatusMessage2SLAPIClient");
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendGPSStatusMessage2SLAPIClient(clientId, messageId,
					 gpsFix,
					 satellitesTracked,
					 satellitesInView,
					 dHop,


					 year,
					 month,
					 dayOfWeek,
					 day,
					 hour,
					 minute,
					 second,
					 milliseconds,

					 latitude,
					 longitude,
					 altitude,
					 course,
					 speed);
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}


	/**
	 * Only message 319 is accepted. It bundles the same time fields as message 320 plus fix,
	 * satellite counts, HDOP and position. Latitude and longitude arrive here as real floats,
	 * unlike the bit patterns used for 307 and 308.
	 */
	private boolean _sendGPSStatusMessage2SLAPIClient(int clientId, int messageId,
			int gpsFix,
			int satellitesTracked,
			int satellitesInView,
			float dHop,

			int year,
			int month,
			int  dayOfWeek,
			int day,
			int hour,
			int minute,
			int second,
			int milliseconds,

			float latitude,
			float longitude,
			int altitude,
			int course,
			int speed) {

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendGPSStatusMessage2SLAPIClient()");

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		result = true;

		if ( client == null ) {
			if ( clientKey == -1330787753 ) {

				Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(messageId) );
				result = false;
			}
			else {
				Application.D5(logname, "Invalid client id:" + clientKey);
				result = false;
			}
		}
		else {
			Message msg = Message.obtain(null, messageId);
			Bundle data = msg.getData();
			switch (messageId) {
			case 319:
				data.putInt("Year", year);
				data.putInt("Month", month);
				data.putInt("DayOfWeek", dayOfWeek);
				data.putInt("Day", day);
				data.putInt("Hour", hour);
				data.putInt("Minute", minute);
				data.putInt("Second", second);
				data.putInt("Milliseconds", milliseconds);

				data.putInt("GPSFix", gpsFix);
				data.putInt("NofSatellitesTracked", satellitesTracked);
				data.putInt("NofSatellitesinView", satellitesInView);

				data.putFloat("HDOP", dHop);
				data.putFloat("Latitude", latitude);
				data.putFloat("Longitude", longitude);
				data.putInt("Altitude", altitude);
				data.putInt("Course", course);
				data.putInt("Speed", speed);

				break;

			default:
				result = false;
				Application.D5(logname,"(UTCTime) is wrong signature for message " + SLAPIMessageIds.MessageName(messageId));
			}


		    if ( result ) {
		    	result = sendMessage( clientKey, client, msg );
		    }
		}

		return result;
	}

	public static boolean sendErrorMessage2SLAPIClient( int clientId, int messageId,
			 int origId, int errorCode, String errorMessage ){
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendErrorMessage2SLAPIClient(clientId, messageId, origId, errorCode, errorMessage );
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * Only message 318 is accepted. It carries the id of the message being answered, an error code
	 * and a text. Broadcasting is refused.
	 */
	private boolean _sendErrorMessage2SLAPIClient( int clientId, int messageId, int origId, int errorCode, String errorMessage ){

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendErrorMessage2SLAPIClient()");

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		if ( client == null ) {
			if ( clientKey == -1330787753 ) {
				Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(messageId) );
			}
			else {
				Application.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else {
		    Message msg = Message.obtain(null, messageId);
		    Bundle data = msg.getData();

			switch (messageId) {
			case 318:
				data.putInt("OriginalMessage", origId);
			    data.putInt("ErrorCode", errorCode);
			    data.putString("ErrorMessage", errorMessage);
			    result = true;
			    break;

			default:
				Application.D5(logname,"(int, int, String) is wrong signature for message " + SLAPIMessageIds.MessageName(messageId));

			}


		    if ( result ) {
		    	result = sendMessage( clientKey, client, msg );
		    }
		}
		return result;
	}



	public static boolean sendBytesMessage2SLAPIClient( int clientId, int messageId, byte[] message, int length){
		Application.D5(logname,"sendBytesMessage2SLAPIClient(" + clientId + "," + messageId + ",," + length + ")");
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendBytesMessage2SLAPIClient(clientId, messageId, message);
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * Message 323 is first tried as a local callback through processASRCallback. It falls through
	 * to normal delivery only if that returns false. With no registered Messenger, client id 777
	 * gets special handling: 324 counts as success with nothing sent, and an unrecognised 323
	 * fails.
	 */
	private boolean _sendBytesMessage2SLAPIClient( int clientId, int messageId, byte[] message ){

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendBytesMessage2SLAPIClient()");

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		// Because of short-circuit evaluation, processASRCallback runs only for message 323, never
		// for other ids.
		if ( messageId == 323 &&
			 processASRCallback(message)) {
			result = true;
		}
		else {
			if ( client == null ) {
				if ( clientKey == -1330787753 ) {
					Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(messageId) );
				}
				else if ( clientId == 777 ) {
					switch (messageId) {
					case 323:
						   Application.D5(logname, "ASR client received invalid callback ");
						   break;
					case 324:
						   result = true;
						   break;

					default:
						Application.D5(logname, "ASR client mustn't receive message " + SLAPIMessageIds.MessageName(messageId) );
					}
				}
				else {
					Application.D5(logname, "Invalid client id:" + clientKey);
				}
			}
			else {
			    Message msg = Message.obtain(null, messageId);
			    Bundle data = msg.getData();

				// Both ids hand the array over unchanged under the Bytes key.
				switch (messageId) {
				case 323:
					data.putByteArray("Bytes", message );
					result = true;
					break;
				case 324:
					data.putByteArray("Bytes", message );
					result = true;
					break;
				default:
					Application.D5(logname,"(byte[]) is wrong signature for message " + SLAPIMessageIds.MessageName(messageId));
				}


			    if ( result ) {
			    	Application.D5(logname,"sendMessage(" + clientKey + ")");
			    	sendMessage( clientKey, client, msg );
			    }
			}
		}
		return result;
	}

	/**
	 * Accepts only 11- or 21-byte arrays and matches them against two fixed layouts, reading
	 * sequentially so that each get advances one position. Byte 0 must be 1 or 2, and byte 1
	 * selects the layout. Each && chain stops at its first mismatch. The method returns true only
	 * when a layout matches and getASRRecognizer() is non-null; otherwise the caller treats the
	 * bytes as an ordinary message.
	 */
	private boolean processASRCallback(byte[] message) {
		boolean result = false;
		ByteBuffer bb = ByteBuffer.wrap(message);
		if (  bb.capacity() == 11 ||
			  bb.capacity() == 21 ) {
			byte reqType = bb.get();
			if ( reqType == 1 || reqType == 2 ) {
				// Check id and arguments
				int cbId = bb.get();
				// Layout 1 reads 8 bytes: 1 or 2, 1, 1, 1, 1, 0, 6, 0. Trailing bytes are ignored,
				// so {2,1,1,1,1,0,6,0,9,9,9} still triggers listen().
				if ( cbId == 1 ) { // cb_ASRListen
					if ( bb.get() == 1 && bb.get() == 1 && bb.get() == 1 ) {
						if ( bb.get() == 0 ) {
							if ( bb.get() == 6 && bb.get() == 0 ) {
								Application.D5(logname, "cb_ASRListen recognized");
								ASRRecognizer asrRecognizer = Application.getASRRecognizer();
								if ( asrRecognizer != null ) {
									asrRecognizer.listen();
									result = true;
								}
							}
							else {
								Application.D5(logname, "Invalid num of args: it cannot be cb_ASRListen()");
							}
						}
						else {
							Application.D5(logname, "Missing empty byte: it cannot be cb_ASRListen()");
						}
					}
					else {
						Application.D5(logname, "Invalid req id: it cannot be cb_ASRListen()");
					}
				}
				else if ( cbId == 2 ) { // cb_messageProcessed
					if ( bb.get() == 2 && bb.get() == 2 && bb.get() == 2 ) {
						if ( bb.get() == 0 ) {
							if ( bb.get() == 6 && bb.get() == 2 && bb.get() == 0 && bb.get() == 0 && bb.get() == 0 ) {
								// get() returns a signed byte widened to int; only the tag values
								// 1 and 2 pass, so sign extension never matters here.
								int currentByte = bb.get();
								if ( currentByte == 1 || currentByte == 2 ) {
									// m and cmdType are each the single byte after their tag, and
									// they are passed to messageProcessed as bytes.
									byte m = bb.get();
									if ( bb.get() == 0 && bb.get() == 0  && bb.get() == 0 ) {
										currentByte = bb.get();
										if ( currentByte == 1 || currentByte == 2 ) {
											byte cmdType = bb.get();
											if ( bb.get() == 0  && bb.get() == 0  && bb.get() == 0 ) {
												Application.D5(logname, "cb_messageProcessed recognized");
												ASRRecognizer asrRecognizer = Application.getASRRecognizer();
												if ( asrRecognizer != null ) {
													asrRecognizer.messageProcessed(m, cmdType);
													result = true;
												}
											}
											else {
												Application.D5(logname, "Arg 2 is too big: it cannot be cb_messageProcessed()");
											}
										}
										else {
											Application.D5(logname, "Invalid arg type 2: it cannot be cb_messageProcessed()");
										}
									}
									else {
										Application.D5(logname, "Arg 1 is too big: it cannot be cb_messageProcessed()");
									}
								}
								else {
									Application.D5(logname, "Invalid arg type 1: it cannot be cb_messageProcessed() " + currentByte);
								}
							}
							else {
								Application.D5(logname, "Invalid num of args: it cannot be cb_messageProcessed()");
							}
						}
						else {
							Application.D5(logname, "Missing empty byte: it cannot be cb_messageProcessed()");
						}
					}
					else {
						Application.D5(logname, "Invalid req id: it cannot be cb_messageProcessed()");
					}
				}
			}
			else {
				Application.D5(logname, "Incorrect req type " + reqType );
			}
		}
		else {
			Application.D5(logname, "Incorrect capacity: it cannot be ASR callback " + bb.capacity() );
		}
		return result;
	}

	public static boolean sendRouteInfo2SLAPIClient(int clientId, int planMode, int pointCount, float[] pointsCoordinateArray ){
		Application.D5(logname,"sendRouteInfo2SLAPIClient(" + clientId + "," + planMode + "," + pointCount + ")");
		boolean result = false;
		if ( instance != null ) {
			result = instance._sendRouteInfo2SLAPIClient(clientId, planMode, pointCount,pointsCoordinateArray );
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * Always sends message 322, with no broadcast. pointsCoordinateArray must be non-null, because
	 * its length is read before anything else.
	 */
	private boolean _sendRouteInfo2SLAPIClient(int clientId, int planMode, int pointCount, float[] pointsCoordinateArray ) {

		boolean result = false;

		Application.D5(logname,"SLAPIService.sendRouteInfo2SLAPIClient()");

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		if ( client == null ) {
			if ( clientKey == -1330787753 ) {
				Application.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(322) );
			}
			else {
				Application.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else {
			// Four floats per waypoint
			if ( pointsCoordinateArray.length != pointCount*4 ) {
				// Reached when the sizes disagree. For example, pointCount 3 requires exactly 12
				// floats, so 10 or 13 is rejected with nothing sent and false returned.
				Application.D5(logname, "Invalid number of waypoints: " + pointsCoordinateArray.length + " vs. " + pointCount );
			}
			else {
				Message msg = Message.obtain(null, 322);
				Bundle data = msg.getData();
				data.putInt("PlanMode", planMode);
				data.putFloatArray("WayPoints", pointsCoordinateArray);

				Application.D5(logname,"sendMessage(" + clientKey + ")");
				sendMessage( clientKey, client, msg );
				result = true;
			}
		}

		return result;
	}


	public static boolean showHMI(boolean isShown ){
		boolean result = false;
		if ( instance != null ) {
			result = instance._showHMI(isShown);
		}
		else {
			Application.D5(logname, "SLAPIService is down");
		}
		return result;
	}

	/**
	 * true calls IgoActivity.startInForeground(0). false moves the whole task behind other apps,
	 * which needs Application.getIgoActivity() to be non-null. Either way the method returns true.
	 */
	private boolean _showHMI(boolean isShown ){

		Application.D5(logname,"SLAPIService.showHMI()");
		if ( isShown ) {
			IgoActivity.startInForeground(0);
		}
		else {
			// Move main activity to background
			Application.getIgoActivity().moveTaskToBack(true);
		}

		return true;
	}




	/**
	 * An inner class, so onReceive can call sendMessageBoxPressed on the owning service and reach
	 * its client table.
	 */
	private class MsgBoxBroadcastReceiver extends BroadcastReceiver {

		public MsgBoxBroadcastReceiver() {

		}

		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Application.D5(logname,"onReceive");
			 int clientId = 0;
			 // Intents without ClientId are ignored. Once ClientId is present, getExtras() is
			 // non-null, and a missing Button defaults to 1.
			 if (intent.hasExtra("ClientId") ){
				clientId = intent.getExtras().getInt("ClientId", 0);
				int buttonId = intent.getExtras().getInt("Button", 1);
				Application.D5(logname,"clientId=" + clientId + " buttonId=" + buttonId);
				sendMessageBoxPressed(clientId, buttonId);
			 }
		 }
	}


	/**
	 * Sends message 326 with the pressed button to the client that opened the box. Broadcasting is
	 * refused, and an unknown or dead client gets nothing, with no result reported to the caller.
	 */
	public void sendMessageBoxPressed(int clientId, int buttonId ) {

		Integer clientKey = clientId;
		Messenger client = getClient(clientKey);

		if (client == null) {
			if (clientKey == -1330787753) {
				Application
						.D5(logname, "Broadcast is not allowed for "
								+ SLAPIMessageIds
										.MessageName(326));
			} else {
				Application.D5(logname, "Invalid client id:" + clientKey);
			}
		} else {
			Message msg = Message.obtain(null,
					326);
			Bundle data = msg.getData();

			data.putInt("Button", buttonId);

			Application.D5(logname, "sendMessage(" + SLAPIMessageIds.MessageName(326) + "," + clientKey + ")");
			sendMessage(clientKey, client, msg);
		}

	}


	/**
	 * Created during field initialization with the no-argument Handler constructor, so it uses the
	 * looper of the thread that constructs the service. For an Android service that is the main
	 * thread, and every incoming message is handled there in order.
	 */
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// Clients are keyed by the hash code of their replyTo Messenger, so every message must
        	// carry replyTo; one without it is dropped. A client reusing the same Messenger maps to
        	// the same entry.
        	if (msg.replyTo == null) {
        		return;
        	}
        	Integer clientKey = msg.replyTo.hashCode();
        	Application.D5(logname,"SLAPIService.handleMessage(" + msg.replyTo.hashCode() + "," + SLAPIMessageIds.MessageName(msg.what) + ")");

        	Bundle data = msg.getData();
        	Messenger client = getClient(clientKey);

        	// Registration happens only for an unknown key. A repeated 1 from the same Messenger
        	// is neither stored again nor forwarded. Message 3 is likewise forwarded only if the
        	// key was registered.
        	if ( msg.what == 1 ) {
        		if ( client == null ) {
        			Messenger replyTo = msg.replyTo;
        			Application.D5(logname, "Register client with Id " + clientKey);
        			mClients.put(clientKey, replyTo);
    				NNG.sendSimpleSLAPIMessage2iGO(clientKey, msg.what, msg.arg1, msg.arg2);
        		}
        	}
        	else if ( msg.what == 3 ) {
        		if ( client != null ) {
        			Application.D5(logname, "Disconnect client with Id " + clientKey);
        			mClients.remove(clientKey);
    				NNG.sendSimpleSLAPIMessage2iGO(clientKey, msg.what, msg.arg1, msg.arg2);
        		}
        	}
        	else {
        		// Apart from 1 and 3, messages from unregistered clients are dropped silently.
        		if (client != null) {
        			switch (msg.what) {
        			// Ids 100-120 pass arg1 and arg2 on unchanged, with no Bundle.
        			case 100:
        			case 101:
        			case 102:
        			case 103:
        			case 104:
        			case 105:
        			case 106:
        			case 107:
        			case 108:
        			case 109:
        			case 110:
        			case 111:
        			case 112:
        			case 113:
        			case 114:
        			case 115:
        			case 116:
        			case 117:
        			case 118:
        			case 119:
        			case 120:
        				NNG.sendSimpleSLAPIMessage2iGO(clientKey, msg.what, msg.arg1, msg.arg2);
        				break;

        			// The complex call takes three ints, two floats and two strings. Slots a
        			// message does not use get 0, 0.0f or "". Missing Bundle keys read as null, 0
        			// or 0.0f.
        			case 201:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, 0, 0, 0, 0.0f, 0.0f,
        					data.getString("Name"),
        					data.getString("Address") ) ;
                        break;

        			case 202:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, 0, 0, 0,
        					data.getFloat("Latitude"), data.getFloat("Longitude"),
        					data.getString("Name"),
        					"") ;
        				break;

        			case 203:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, 0, 0, 0, 0.0f, 0.0f,
        					data.getString("Address"),
        					"");
        				break;
        			case 204:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, 0, 0, 0, 0.0f, 0.0f,
                            data.getString("Path"),
        					"");
        				break;
        			case 205:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, data.getInt("PlanMode"), 0, 0, 0.0f, 0.0f,
        					data.getString("Address"),
        					"");
        				break;
        			case 206:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, data.getInt("PlanMode"), 0, 0,
        					data.getFloat("Latitude"), data.getFloat("Longitude"),
        					"",
        					"");
        				break;
        			case 207:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what,
        						data.getInt("MarkerId"), 0, 0,
        						data.getFloat("Latitude"), data.getFloat("Longitude"),
        						data.getString("Category"), data.getString("Label") );
        				break;
        			case 208:
        				NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, 0, 0, 0, 0.0f, 0.0f,
        					data.getString("Address"),
        					"");
        				break;
        			case 209:
        			case 210:
                        // A missing or non-array Bytes entry yields null, and the forward is
                        // skipped rather than passing null.
                        byte[] bytes = data.getByteArray("Bytes");
                        if ( bytes != null ) {
                            NNG.sendBytesSLAPIMessage2iGO(clientKey, msg.what, bytes, bytes.length);
                        }
                        else {
                        	Application.D5(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + ": 'Bytes' entry is not set");
                        }
    					break;
                    // Order defaults to -1 when absent, whereas PlanMode, MarkerId and ZoomLevel
                    // fall back to 0.
                    case 211:
                    	    NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, data.getInt("Order", -1), 0, 0, 0.0f, 0.0f,
                                    data.getString("Address"),
                                    "");
                            break;

                    case 212:
                    		NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what, data.getInt("Order", -1), 0, 0,
                    			data.getFloat("Latitude"), data.getFloat("Longitude"),
                    			"",
                    			"");
                            break;

                    case 213:
                    			NNG.sendComplexSLAPIMessage2iGO(clientKey, msg.what,
                    					data.getInt("ZoomLevel"), 0, 0,
                    					data.getFloat("Latitude"), data.getFloat("Longitude"), "", "");
                    			break;
                	case 214:
                	case 215:
                	case 216:
                	case 217:
                	case 218:
                	case 219:
                        byte[] b1 = data.getByteArray("Bytes");
                        if ( b1 != null ) {
                            NNG.sendBytesSLAPIMessage2iGO(clientKey, msg.what, b1, b1.length);
                        }
                        else {
                        	Application.D5(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + ": 'Bytes' entry is not set");
                        }
                	    break;
                	// A missing Timeout reads as 0. The client key and MSGBOX_INTENT go to alert
                	// so that a press can be routed back to this client through the registered
                	// receiver.
                	case 220:
                		String button1 = data.getString("Button1");
                		int timeout = data.getInt("Timeout", 0);
                		String button2 = null;
                		String button3 = null;
                		// button2 is read only if button1 is present, and button3 only if button2
                		// is present. The buttons passed on are therefore always a contiguous
                		// prefix.
                		if ( button1 != null ) {
                			button2 = data.getString("Button2");
                			if ( button2 != null )
                				button3 = data.getString("Button3");
                		}

                		Application.anApplication.alert(
                				data.getString("Message"),
                				clientKey, MSGBOX_INTENT, timeout,
                				button1,button2,button3
                		  );

                		break;

        			// The base Handler.handleMessage does nothing, so unknown ids have no effect
        			// beyond this branch.
        			default:
                    	Application.D5(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + " is invalid or not implemented");
                        super.handleMessage(msg);
        			}
        		}
        	}
        }
    }

	private void showNotification() {

    }

	/**
	 * Null until onCreate assigns it, which is why onDestroy checks it before unregistering.
	 */
	MsgBoxBroadcastReceiver msgBoxBroadcastReceiver = null;
}

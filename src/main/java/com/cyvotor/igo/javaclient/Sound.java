/*
 * Streams PCM buffers handed in by the native engine to an Android AudioTrack on a dedicated
 * player thread. It also converts between the engine's 0–255 volume scale and the platform stream
 * volume. Callers queue buffers with playBuffer under playerLock. PlayerThread takes them one at a
 * time, writes each to the track, flushes when needed and reports each finished buffer, with its
 * linked control ids, through NNG.Sound_Finished. start creates the track and sets the buffer
 * count that the free-slot figures use. Volume-change broadcasts for the navigation stream are
 * forwarded to the engine, except the one broadcast caused by this class's own setVolume.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class Sound extends BroadcastReceiver 
	implements IReceiver, IFunctorCollection {

	private final static String logname = "Sound"; 
	
	/**
	 * Top of the engine's volume scale; getVolume and setVolume convert between it and the
	 * stream's own maximum.
	 */
	private static final int OS_MAX_VOLUME = 255;
	
	/**
	 * Set just before setVolume changes the stream volume, so the next onReceive skips that
	 * broadcast and clears the flag.
	 */
	private boolean mIgnoreVolumeChangedEvent = false;
	
	public static Sound instance;
	
	private AudioTrack track = null;
	private int numberOfBuffers;
	
	/**
	 * One chunk of queued audio: the bytes to write, the engine handle pbuf that is passed back on
	 * completion, and the control ids that linkControlBuffer attached to it.
	 */
	class Buffer {
		final byte[] buf;
		final int pbuf;
		final List<Integer> pctrl = new ArrayList<Integer>(); 
		
		Buffer(byte[] buf, int pbuf) {
			this.buf = buf;
			this.pbuf = pbuf;
		}
	}
	
	private final LinkedList<Buffer> queuedBuffers = new LinkedList<Buffer>();
	private Buffer playingBuffer = null;
	
	/**
	 * A distinct String object, so locking and waiting on it cannot collide with an interned
	 * literal. It guards the queue, playingBuffer, mMuted and the thread's flush flags.
	 */
	private final String playerLock = new String("Sound.playerLock");
	
	private final PlayerThread playerThread;
	private boolean mMuted = false;

	public final int mSoundStream; 
	
	private final AudioManager mAudioManager;
	private final int mMaxVolume;

	/**
	 * The player thread starts at once and blocks on playerLock until a buffer is queued or a
	 * flush is requested.
	 */
	protected Sound() {
		instance = this;
		
		mSoundStream = Config.navigation_audio_stream;
		mAudioManager = Application.getAudioManager();
		mMaxVolume = mAudioManager.getStreamMaxVolume(mSoundStream);
		
		this.playerThread = new PlayerThread();
		this.playerThread.start();
	}
	
	public static Sound getInstance() {
		return instance != null ? instance : new Sound();
	}

	@Override
	public void registerFunctors() {
		AndroidGo go = AndroidGo.getInstance();

		Application.D4(logname, "registering getVolume and setVolume");

		go.registerFunctor("android.getVolume", this, "getVolume");
		go.registerFunctor("android.setVolume", this, "setVolume");
	}
	
	public void init(Activity iActivity) {
		if (iActivity != null) {
			iActivity.setVolumeControlStream(mSoundStream);
		}
	}

	/**
	 * stopPlaying first waits until the thread is idle with nothing queued, then the old track is
	 * released. Any channel count other than 1 maps to stereo, and any bps other than 8 maps to
	 * 16-bit. The stream track holds bufferSize * numberOfBuffers bytes.
	 */
	public void start(int rate, int channels, int bps, int bufferSize, int numberOfBuffers) {
		Application.D4(logname, "start " + rate + " " + channels + " " + bps + " " + bufferSize + " " + numberOfBuffers);
		
		this.numberOfBuffers = numberOfBuffers;
		this.playerThread.stopPlaying();

		if (this.track != null)
			this.track.release();
		this.track = new AudioTrack(mSoundStream, rate,
				channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
				bps ==  8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
				bufferSize * numberOfBuffers, AudioTrack.MODE_STREAM);

		Application.D4(logname, "created AudioTrack, state: " + this.track.getState());
		
		this.playerThread.startPlaying();
	}

	/**
	 * Returns the free slots left after queuing, never below 0. For example, with 4 buffers, 2
	 * queued (including this one) and 1 playing, it returns 4 - 2 - 1 = 1.
	 */
	public int playBuffer(byte[] buf, int pbuf) {
		synchronized (this.playerLock) {
			this.queuedBuffers.add(new Buffer(buf, pbuf));
			this.playerLock.notify();

			return Math.max(0, this.numberOfBuffers - this.queuedBuffers.size() - (this.playingBuffer == null ? 0 : 1));
		}
	}
	
	/**
	 * The id goes on the most recently queued buffer, or on the playing one when the queue is
	 * empty, so it is reported together with that buffer's completion.
	 */
	public void linkControlBuffer(int sfx) {
		Buffer buf = null;

		synchronized (this.playerLock) {
			if (!this.queuedBuffers.isEmpty())
				buf = this.queuedBuffers.getLast();
			else if (this.playingBuffer != null)
				buf = this.playingBuffer;
			
			if (buf != null) {
				buf.pctrl.add(sfx);
			}
		}
		
		if (buf == null) {
			// No buffer to attach the control to: report it as finished right away.
			this.playerThread.flush();
			NNG.Sound_Finished(0, new int[] {sfx, 0});
		}
	}
	
	/**
	 * Uses the same free-slot count that playBuffer returns; true while at least one slot is left.
	 */
	public boolean canPlayBuffer() {
		synchronized (this.playerLock) {
			return this.numberOfBuffers - this.queuedBuffers.size() - (this.playingBuffer == null ? 0 : 1) > 0;
		}
	}
	
	public boolean isPlaying() {
		synchronized (this.playerLock) {
			return this.playingBuffer != null || !this.queuedBuffers.isEmpty();
		}
	}
	
	/**
	 * notify wakes the player thread, and playPlayingBuffer checks mMuted on every write, so
	 * muting stops writing the rest of the current buffer.
	 */
	public void setMuted(boolean mute) {
		Application.D4(logname, "setMuted: "+mute);
		
		synchronized (this.playerLock) {
			if (mMuted != mute) {
				mMuted = mute;
				this.playerLock.notify();
			}
		}
	}
	

	/**
	 * Integer scaling that rounds down: with a stream maximum of 15 and a stream volume of 7, this
	 * gives 7 * 255 / 15 = 119.
	 */
	public int getVolume() {
		int androidVolume = mAudioManager.getStreamVolume(mSoundStream);
		Application.D4(logname, String.format("Volume get: %d / %d on Sound Stream: %d",
								androidVolume, mMaxVolume, mSoundStream));
		int igoVolume = (androidVolume * OS_MAX_VOLUME) / mMaxVolume;
		return igoVolume;
	}

	public void setVolume(int iVolume) {
		// Rounds up, so any nonzero engine volume gives at least 1, and values survive a round
		// trip: 119 with maximum 15 gives (1785 + 254) / 255 = 7.
		int newAndroidVolume = ((iVolume * mMaxVolume) + OS_MAX_VOLUME-1 ) / OS_MAX_VOLUME;
		int oldAndroidVolume = mAudioManager.getStreamVolume(mSoundStream);
		
		if (oldAndroidVolume != newAndroidVolume){
			Application.D4(logname, String.format("Volume set to: %d / %d on Sound Stream: %d",
									 newAndroidVolume, mMaxVolume, mSoundStream));
			// The volume change event caused by this call is ignored once.
			mIgnoreVolumeChangedEvent = true; 
			mAudioManager.setStreamVolume(mSoundStream, newAndroidVolume, 0);
			
			// TTS is muted only for an engine volume of exactly 0, and only when the platform
			// volume actually changed.
			Application.getTTSSpeaker().setMuted(iVolume == 0);
		}
	}
	
	@Override
	public synchronized void register() {
		// register and unregister test the same config flag, so they skip the platform call in the
		// same cases.
		if(!Config.getBool("sound", "disable_volume_changed_action", false))
			Application.anApplication.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
	}

	@Override
	public synchronized void unregister() {
		if(!Config.getBool("sound", "disable_volume_changed_action", false))
			Application.anApplication.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(mIgnoreVolumeChangedEvent)
		{
			Application.D4(logname, "onReceive - IgnoreVolumeChangedEvent");
			mIgnoreVolumeChangedEvent = false;
		}
		else
		{
			Bundle bundle = intent.getExtras();
			// Missing extras read as 0. Broadcasts for other streams are only logged.
			int streamType =  bundle.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
	
			if (streamType == mSoundStream)
			{
				Application.D4(logname, "android.media.VOLUME_CHANGED_ACTION received");
				int ringerMode = mAudioManager.getRingerMode();
				
				int streamVolume = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
				
				// Raising the navigation stream above zero while the ringer is silent or on
				// vibrate switches the ringer back to normal.
				if(streamVolume > 0 &&
						( ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE )) {
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				
				NotifyIGONativeCodeOfStreamVolume();
			}
			else
			{
				Application.D4(logname, 
						String.format("android.media.VOLUME_CHANGED_ACTION received" 
								+ " on other stream type: %d (igo uses: %d)", 
								streamType, mSoundStream));
			}
		}
	}

	public void OnResume() {
		NotifyIGONativeCodeOfStreamVolume();
	}
	
	
	/**
	 * Reads the stream volume on the engine's 0–255 scale and passes it to the engine under both
	 * of these call names.
	 */
	private void NotifyIGONativeCodeOfStreamVolume() {
		AndroidGo go = AndroidGo.getInstance();
		int igovolume = getVolume();
		
		// notify iGO of the current volume
		go.callIgo("android.external_set_volume", null, igovolume);
		go.callIgo("android.external_volume_changed", null, igovolume);
	}
	
	/*
	 * Plays the queued buffers and reports them back to NNG when done.
	 */	
	final class PlayerThread extends Thread {
		/**
		 * mFlushRequested is set by flush() under the lock. mHasUnflushed is set once audio has
		 * been written since the last flush. mInloop is true while one pass runs outside the wait.
		 */
		private boolean mFlushRequested = false;
		private boolean mHasUnflushed = false;
		private boolean mInloop = false;
		
		PlayerThread() {
			super("Sound.PlayerThread");
		}
		
		@Override
		public void run() {
			try {
				while (true) {
					synchronized (playerLock) {
						// poll yields null on an empty queue. With no flush pending, the thread
						// waits, and continue polls again after any notify.
						playingBuffer = queuedBuffers.poll();
						if (playingBuffer == null
								&& !mFlushRequested) {
							playerLock.wait();
							continue;
						}
					}
					
					mInloop = true;
					
					if (playingBuffer != null)
						playPlayingBuffer();
					
					boolean mustFlush = false;
					synchronized (playerLock) {
						// A pending flush request is consumed here whether or not it leads to a
						// track flush.
						mustFlush = (mFlushRequested && mHasUnflushed)
							|| (playingBuffer != null && !playingBuffer.pctrl.isEmpty()); 
						
						mFlushRequested = false;
					}
					if (mustFlush)
						flushTrack();
					
					this.mHasUnflushed = false;
					
					if (playingBuffer != null)
						reportPlayingBufferPlayed();
					
					boolean isEmpty;
					synchronized (playerLock) {
						isEmpty = queuedBuffers.isEmpty();
					}
					// Stopping once the queue is empty keeps the track from staying in the playing
					// state; startTrack restarts it on the next write.
					if (isEmpty) {
						stopTrack();
					}
					
					mInloop = false;
				}
			} catch (InterruptedException e) {
			}
		}
		
		public void startPlaying() {
		}
		
		/**
		 * Keeps requesting flushes and sleeping 100 ms until the thread is outside its loop body
		 * and nothing is playing or queued. It does not discard queued buffers, so it waits for
		 * them to drain.
		 */
		public void stopPlaying() {
			while (true) {
				flush();
				
				synchronized (playerLock) {
					if (!this.mInloop
							&& playingBuffer == null
							&& queuedBuffers.isEmpty())
						break;
				}
				// The player thread needs the lock to go on, so the wait is outside it.
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		
		public void flush() {
			synchronized (playerLock) {
				this.mFlushRequested = true;
				playerLock.notify();
			}
		}
		
		private void startTrack() {
			if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				track.play();
		}
		
		private void flushTrack() {
			if (track != null)
				track.flush();
		}
		
		private void stopTrack() {
			if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				track.stop();
		}
		
		/**
		 * In stream mode, write may accept fewer bytes than offered, so pos advances by the
		 * returned count. Playback is started after the first successful write.
		 */
		private void playPlayingBuffer() {
			final int length = playingBuffer.buf.length;
			int pos = 0;
			
			while (pos < length && !mMuted) {
				int wrote = track.write(playingBuffer.buf, pos, length - pos);
				if (wrote == AudioTrack.ERROR_INVALID_OPERATION
						|| wrote == AudioTrack.ERROR_BAD_VALUE) {
					
					Application.D2(logname, "cant write audio: " + wrote);
					break;
				}
				
				pos += wrote;
				this.mHasUnflushed = true;
				startTrack();
			}
		}
		
		/**
		 * A 0 is appended as a terminator, so controls [5] are sent as {5, 0}, the same shape
		 * linkControlBuffer sends with pbuf 0. playingBuffer is cleared under the lock before the
		 * NNG call, so isPlaying and the slot counts already see the buffer as done.
		 */
		private void reportPlayingBufferPlayed() {
			final int pbuf;
			final int ctrl[];
			
			synchronized (playerLock) {
				pbuf = playingBuffer.pbuf;
				playingBuffer.pctrl.add(0);
				ctrl = new int[playingBuffer.pctrl.size()];
				
				int i = 0;
				for (int k: playingBuffer.pctrl) ctrl[i++] = k;
				
				playingBuffer = null;
			}
			
			NNG.Sound_Finished(pbuf, ctrl);
		}
	}

}

/*
 * Mixes several AAC stem files of one song into live audio with per-stem volume, mute, pan and
 * pitch, and can loop a section with or without a crossfade. Each stem has a decoder thread in
 * each of two sets (set 1 and set 2), and each set has its own extractors, codecs and ring of 1000
 * chunk slots. The thread whose delivery brings a slot's count up to the number of stems mixes
 * that slot: pitched stems go through that set's SoundTouch and the rest are kept as plain
 * samples. A play loop on its own thread reads SoundTouch output and the plain samples slot by
 * slot, adds and clamps them, and writes them to an AudioTrack, while decoders pause once they are
 * 50 chunks ahead of it. loadPlayers must run first, because it opens the decoders, learns the
 * sample rate and builds the tracks and SoundTouch objects that later calls use; section changes
 * then reseek the idle set, and the two sets take turns as the playing one.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smp.soundtouchandroid.SoundTouch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class Player{
	
	
	/**
	 * Output track of set 1 in crossfade mode; without crossfade both sets write to it, and
	 * getCurrentTimeA reads its frame position.
	 */
	AudioTrack audioTrack1;
	/**
	 * Created only when isCrossfade is set; the code that touches it checks isCrossfade or null
	 * first, or runs only on crossfade paths.
	 */
	AudioTrack audioTrack2;
	public boolean isCrossfade;
	/**
	 * Bytes per mixed chunk, set to 4096 by AACDecoderAndPlay1: 2048 interleaved 16-bit samples,
	 * or 1024 stereo frames. Merges, play loops and the byte counters all step by this size.
	 */
	int audioTrackBuffsize;
	/**
	 * Wait in microseconds for each dequeue call, so a decoder loop comes back quickly to test its
	 * stop flag.
	 */
	private static final int TIMEOUT_US = 1000;
	
	private MediaExtractor[] arrmMediaExtractor1;
	private MediaCodec[] arrmMediaCodec1;
	private MediaExtractor[] arrmMediaExtractor2;
	private MediaCodec[] arrmMediaCodec2;
	/**
	 * Slot count of every ring: the per-stem chunk rings, the merged plain-sample rings and the
	 * per-slot delivery counters. Decoders and play loops both wrap their index at this value.
	 */
	int bufferValue=1000;
	
	/**
	 * Per-slot count of stems that have delivered a chunk to set 1; it is changed only under lock
	 * and set back to zero after the merge.
	 */
	int[] arrWrittenOffset1;
	int[] arrWrittenOffset2;

	
	/**
	 * A decoder stops reading while it is this many chunks ahead of its play loop: 50 × 4096 =
	 * 204800 bytes, which keeps the writer well inside the 1000-slot ring.
	 */
	int bufferMultiplier=50;
	
	/**
	 * Per-stem, per-slot peak levels from calculateRms, read by meterAlert; left null on
	 * low-memory devices.
	 */
	double[][] mArrayAvgPower1;
	double[][] mArrayAvgPower2;


	/**
	 * Static, so it is shared by all Player objects. When set, loadPlayers leaves set 1's decoders
	 * unstarted and the from-start play loops count from jumpTimerA instead of zero.
	 */
	public static boolean isSectionRearranged;
	public float startTimeForSectionRearranged=0;
	/**
	 * Per-stem stop flags of set 1's decoder loops, raised at end of stream or by stopPlayer;
	 * raising one is how another thread ends a decoder loop.
	 */
	boolean[] arrEosReceived1;
	boolean[] arrEosReceived2;
	/**
	 * Only entry 0 is read, by the crossfade play loops, which end when it rises; stopPlayer
	 * raises it and opening or restarting a set clears it.
	 */
	boolean[] arrEosReceivedForAudioTrack1;
	boolean[] arrEosReceivedForAudioTrack2;
	
	public boolean isPlaylistDataLoaded=false;
	
	/**
	 * Per-stem count of decoded bytes, advanced by audioTrackBuffsize per chunk whatever the
	 * chunk's real size, and compared with writtenbytes1 to throttle decoding.
	 */
	float[] arrWrittenbytes1;
	float[] arrWrittenbytes2;
	/**
	 * [stem][slot] decoded chunks of set 1; the merge nulls a slot's chunks once it has mixed
	 * them.
	 */
	short[][][] marraychunk1;
	short[][][] marraychunk2;
	/**
	 * Merged plain samples per slot of set 1: the stems kept out of SoundTouch, or on low-memory
	 * devices all stems. The play loop reads a slot and then nulls it.
	 */
	short[][] marraychunkNonPitch1;
	short[][] marraychunkNonPitch2;
	
	/**
	 * Guards arrWrittenOffset1 and the merge it triggers, so only one decoder thread mixes a given
	 * slot of set 1 and SoundTouch input comes from one thread at a time.
	 */
	private final Object lock = new Object();
	/**
	 * Same role for set 2, so the two sets merge without blocking each other.
	 */
	private final Object lock2 = new Object();
	
	SoundTouch soundTouch1;
	SoundTouch soundTouch2;
	
	
	/**
	 * Per-stem gain multiplied into each sample by the merges, 1 by default.
	 */
	float[] volume;
	
	/**
	 * Per-stem factor of 1 or 0 in the merges; loadPlayers sets 0 for stems marked "true" in
	 * strSongsMuted when not in a playlist.
	 */
	int[] mute;
	/**
	 * Per-stem pan read by the merges, 0 for centered; positive values scale the left samples,
	 * negative ones the right.
	 */
	float[] pan;
	Activity cntx;
	/**
	 * Pitch table used only on low-memory devices: setPitch reads entry value+6, so values -6 to 6
	 * reach the 13 filled entries, with entry 6 equal to 1.
	 */
	float[] arrPitch=new float[15];
	
	
	public boolean cancelPreviousLoading=false;
	/**
	 * Set by stopPlayers just before it reloads, telling loadPlayers to keep the existing volume,
	 * mute and pan arrays; loadPlayers clears it again.
	 */
	public boolean isOncePlayed=false;
	/**
	 * False for 3 s after each loadPlayers, while the progress bar is shown.
	 */
	public boolean shouldPlay=false;
	
	Integer latency;
	
	
	/**
	 * Only low-memory devices pitch through arrPitch, so the table is filled only there; elsewhere
	 * pitch goes through SoundTouch and the table stays zero.
	 */
	public Player(Activity cntx1){
		cntx=cntx1;
		
		if(Global.getInstance().isLowMemoryDevice)
		{
			 setPitchValues();
		}
		
	}
	
	/**
	 * Each entry is about 1.059 times the one before, from 0.707 at index 0 through 1 at index 6
	 * to 1.414 at index 12, one entry per setPitch step.
	 */
	public void setPitchValues()
	{
		arrPitch[0]=0.707f;
		arrPitch[1]=0.749f;
		arrPitch[2]=0.793f;
		arrPitch[3]=0.840f;
		arrPitch[4]=0.890f;
		arrPitch[5]=0.943f;
		arrPitch[6]=1f;
		arrPitch[7]=1.059f;
		arrPitch[8]=1.122f;
		arrPitch[9]=1.189f;
		arrPitch[10]=1.259f;
		arrPitch[11]=1.334f;
		arrPitch[12]=1.414f;
	}
	
    /**
     * Replaces the activity that is later cast to PlayActivity or PlayTabletActivity for progress,
     * playlist and section callbacks.
     */
    public void changeCOntext(Activity cntx1) {
		 cntx=cntx1;
	}

	/**
	 * Sets the offset that getCurrentTimeA adds to set 1's track position; for a rearranged
	 * section it is also where set 1's play loops start counting.
	 */
	public void changeJumptimeToTime(float timev)
    {
        	jumpTimerA=timev;
    }
	
	/**
	 * Order matters here: the startDecoding calls set mSampleRate, which the tracks and SoundTouch
	 * need, and SoundTouch must exist before resetMergeState1 clears it. Set 1's decoders start on
	 * one thread per stem; set 2 is only opened here and is decoded later by changeStartTimer.
	 * Both sets are opened even without crossfade, because then they take turns on audioTrack1.
	 */
	public void loadPlayers()
	{
		strSongsPitch=Global.getInstance().strSongsPitch;
		strSongs=Global.getInstance().strSongs;
		 isCrossfade = Global.getInstance().isCrossfade;
		 
		// A reload runs after the last load's threads have wound down, so its decoders and tracks
		// are released before new ones are made.
		releasePlayers();
		
		arrmMediaExtractor1= new MediaExtractor[strSongs.length];
		arrmMediaCodec1= new MediaCodec[strSongs.length];
		arrEosReceived1=new boolean[strSongs.length];
		arrEosReceivedForAudioTrack1=new boolean[strSongs.length];
		arrWrittenbytes1=new float[strSongs.length];
		marraychunk1 = new short[strSongs.length][][];
		if(!Global.getInstance().isLowMemoryDevice)
		{
			mArrayAvgPower1=new double[strSongs.length][];
		}
		
		
		arrmMediaExtractor2= new MediaExtractor[strSongs.length];
		arrmMediaCodec2= new MediaCodec[strSongs.length];
		arrEosReceived2=new boolean[strSongs.length];
		arrEosReceivedForAudioTrack2=new boolean[strSongs.length];
		arrWrittenbytes2=new float[strSongs.length];
		marraychunk2 = new short[strSongs.length][][];
		if(!Global.getInstance().isLowMemoryDevice)
		{
			mArrayAvgPower2=new double[strSongs.length][];
		}
		
		
		//volume
		if(isOncePlayed){
			isOncePlayed=false;
		}else
		{
			volume=new float[strSongs.length];
			mute=new int[strSongs.length];
			pan=new float[strSongs.length];
			for (int i = 0; i < strSongs.length; i++)
			{
				volume[i]=1;
				mute[i]=1;
				pan[i]=0;
				if(!Global.getInstance().isPlaylist)
				{
					if(Global.getInstance().strSongsMuted[i].equals("true"))
					{
						mute[i]=0;
					}
				}
			}
		}
		
		
		// Each startDecoding call overwrites mSampleRate with its file's rate, so the tracks built
		// next use the rate of the last file opened.
		for (int i = 0; i < strSongs.length; i++)
		{
			startDecoding1(i);
		}
		
		for (int i = 0; i < strSongs.length; i++)
		{
			 startDecoding2(i);
		}
		
		AACDecoderAndPlay1();
		
		// The second track exists only for crossfade; without it set 2 also plays through
		// audioTrack1.
		if(isCrossfade)
		{
			AACDecoderAndPlay2();
		}
		
		// Playlist data is handed to the activity only on the first load of this Player.
		if(!isPlaylistDataLoaded)
		{
			if(Global.getInstance().isPlaylist)
			{
				if(Global.getInstance().isDeviceTablet)
				{
					((PlayTabletActivity)cntx).setPlaylistData();
				}else
				{
					((PlayActivity)cntx).setPlaylistData();
				}
			}
			isPlaylistDataLoaded=true;
		}
		
		// Normal devices pitch-shift through one SoundTouch per set at the sample rate just found;
		// low-memory devices apply the Global pitch to the AudioTracks through setPitch.
		if(!Global.getInstance().isLowMemoryDevice)
		{
			soundTouch1 = new SoundTouch(0,2,mSampleRate,2,1f,Global.getInstance().pitch);
		    soundTouch2 = new SoundTouch(1,2,mSampleRate,2,1f,Global.getInstance().pitch);
		}else
		{
			
			setPitch(Global.getInstance().pitch);
		}
		
		
		// Has to follow the track creation above, since it sets speed on audioTrack1 and, with
		// crossfade, audioTrack2.
		changePlayBackValue(Global.getInstance().playback);
       
		
		//load player 1
		if(!isSectionRearranged)
		{
			// For a rearranged section the merge reset and these threads are left to
			// changeStartTimerFirstPlayer, which seeks first. Each thread gets its stem index
			// through pass() because the anonymous Runnable cannot capture the changing loop
			// variable i.
			resetMergeState1();
		     for (int i = 0; i < strSongs.length; i++)
			 {
				Runnable r = new Runnable()
				{
				    public Runnable pass(int n) {
				        this.n = n;
				        return this;
				    }
				    int n;
				    @Override
				    public void run()
				    {
				    	loadPlayer1(n);
				    }
				}.pass(i);
				
				final Thread thread = new Thread(r);
				thread.start();
			 }
	     }
		
		//play is allowed again after a delay of 3 s
	    shouldPlay=false;
	    
		if(Global.getInstance().isDeviceTablet)
		{
			((PlayTabletActivity)cntx).showProgressBar();
		}
		else
		{
			((PlayActivity)cntx).showProgressBar();
		}
	    
	    
		Handler handler;
	    handler = new Handler(Looper.getMainLooper());
	    // Three seconds later, on the main thread, shouldPlay is raised and the progress bar
	    // hidden; the delay is fixed and does not wait on the decoders.
	    final Runnable runnable = new Runnable() {
	    
	      @Override
	      public void run() {
	    	shouldPlay=true;
	    	 if(Global.getInstance().isDeviceTablet)
				{
					((PlayTabletActivity)cntx).hideProgressBar();
				}
				else
				{
					((PlayActivity)cntx).hideProgressBar();
				}
	      }
	    };
	    handler.postDelayed(runnable, 3000);
	}
	
	
	/**
	 * Toggles playback: while playing it starts a fade-out that ends in a stop; otherwise it
	 * starts one play loop on a new thread, chosen by device memory and crossfade mode.
	 */
	public void onPlayPause(boolean isFromActivity)
	{
		if(isPlaying)
		{
			btnFadeOutClicked();
		}else
		{
			// Set before the thread starts, since every play loop runs only while isPlaying is
			// true.
			isPlaying=true;
			Runnable r = new Runnable()
			{
			    public Runnable pass(int n) {
			        this.n = n;
			        return this;
			    }
			    
			    int n;
			    @Override
			    public void run()
			    {
			    	if(Global.getInstance().isLowMemoryDevice)
					{
						if(isCrossfade)
						{
							 playAudioTrackNew1LowMemory(true);
							 
						}else
						{
							 playAudioTrackNonCrossfadeLowMemory();
						}
						
					}else
					{
						if(isCrossfade)
						{
							 playAudioTrackNew1(true);
							 
						}else
						{
							 playAudioTrackNonCrossfade();
						}
					}
			    }
			}.pass(0);
			
			final Thread thread = new Thread(r); 
			thread.start();
		}
	
	}
	
	/**
	 * Default fade of 3 s, which fadeOutPlayers covers in steps of 100 ms.
	 */
	public void btnFadeOutClicked()
	{
		btnFadeOutClicked(3);
	}
	
	/**
	 * If a fade is already running it is cancelled first; the 200 ms delay is longer than the
	 * fade's 100 ms tick, so the old fade sees boolFadeOut false, restores full volume and stops
	 * reposting before the new one begins.
	 */
	public void btnFadeOutClicked(final int time)
	{
		if(boolFadeOut)
		{
			boolFadeOut=false;
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				 @Override
			      public void run() {
					fadeOutPlayers(time);
				 }
			}, 200);
		}else
		{
			fadeOutPlayers(time);
		}	

	}
	
	
	/**
	 * Runs a crossfade handover on its own thread after a play loop reports the start of its
	 * fade-out. It polls the playing set's position: once past switchTimer it starts the idle
	 * set's play loop, which fades in, then waits until switchTimer + ValueSubtract before
	 * flipping isPlayerAPlaying and stopping the old set's decoders. Example with
	 * changeSwitchTimer(20000): switchTimer is 19000, the outgoing fade runs from 19025 to 20025,
	 * the incoming loop starts at once, and the handover ends at position 20000.
	 */
	public void startCheckPos()
	{
	
		Runnable r = new Runnable()
		{
		    public Runnable pass() {
		        return this;
		    }
		    
		    @Override
		    public void run()
		    {
		    	float pos;
		    	do
		    	{
		    		 pos=getCurrentTime();
		    		
		    		// startedCrossfading makes this fire once per handover; pos still comes from
		    		// the outgoing set because isPlayerAPlaying is flipped only after the loop
		    		// ends.
		    		if(pos>=switchTimer && !startedCrossfading)
		    		{
		    			switchTimerOld=switchTimer;
		    			
		    			
		    			// The set started is the idle one: set 2 while set 1 plays, else set 1
		    			// with fromStart false so it fades in from startTimer.
		    			if(isPlayerAPlaying)
		    			{
		    				
		    				Runnable r = new Runnable()
		    				{
		    				    @Override
		    				    public void run()
		    				    {
		    				    	 if(Global.getInstance().isLowMemoryDevice)
		    							{
		    				    		 playAudioTrackNew2LowMemory();
		    				    		 
		    							}else
		    							{
		    								playAudioTrackNew2();
		    							}
		    				    }
		    				};
		    				
		    				final Thread newPlayerAudioTrack = new Thread(r); 
		    				newPlayerAudioTrack.start();
		    				
		    			}else
		    			{
		    				Runnable r = new Runnable()
		    				{
		    				    @Override
		    				    public void run()
		    				    {
		    				    	 if(Global.getInstance().isLowMemoryDevice)
		    							{
		    				    		 playAudioTrackNew1LowMemory(false);
		    				    		 
		    							}else
		    							{
		    								playAudioTrackNew1(false);
		    							}
		    				    }
		    				};
		    				
		    				final Thread newPlayerAudioTrack = new Thread(r); 
		    				newPlayerAudioTrack.start();
		    				
		    			}
		    			
		    			startedCrossfading=true;
		    			Log.d("wbt1", "startedCrossfading");
		    			
		    			// After the incoming loop starts, polling pauses for most of the 1000 ms
		    			// overlap; after the sleep the loop polls without pausing until the exit
		    			// test holds.
		    			try {
							Thread.sleep(980L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    		}
		    	}while(!(pos>=switchTimer + ValueSubtract && startedCrossfading));
		    	
		    	//crossfade finished
		    	isPlayerAPlaying=!isPlayerAPlaying;
		    	
		    	// The flag now names the incoming set, so each thread stops the other one: set 2
		    	// if set 1 now plays, set 1 otherwise. Each thread reads the flag when it runs,
		    	// not when it is created.
		    	for (int i = 0; i < strSongs.length; i++)
		    	{
		    		Runnable r = new Runnable()
		    		{
		    		    public Runnable pass(int n) {
		    		        this.n = n;
		    		        return this;
		    		    }
		    		    
		    		    int n;
		    		    @Override
		    		    public void run()
		    		    {
		    		    	if(isPlayerAPlaying)
		    				{
		    			    	stopPlayer2(n);
		    			    	
		    				}else
		    				{
		    					stopPlayer(n);
		    				}
		    		    }
		    		}.pass(i);
		    		
		    		final Thread thread = new Thread(r); 
		    		thread.start();
		    	}
		    	
		    	// With loop on, the finished set is reseeked for the next pass; changeStartTimer
		    	// adds 160 - ValueSubtract back, so passing startTimer + 1000 - 160 gives the same
		    	// startTimer again, e.g. 4160 goes in as 5000 and comes out as 4160.
		    	if(isLoop)
		    	{
		    		 Handler handler = new Handler(Looper.getMainLooper()); 
		    		    handler.postDelayed(new Runnable() { 
		    		         public void run() { 
		    		        	 changeStartTimer(startTimer + ValueSubtract -160);
		    		         } 
		    		    }, 100); 	
		    	}
		    	
		    	
		    	// Without loop, switchTimer is pushed out of reach so no further handover fires.
		    	// With loop, repeatToogle flips once per pass and isRepeat flips it back, so with
		    	// both on it ends unchanged.
		    	if(!isLoop)
		    	{
		    		switchTimer=1000000000;
		    	}else
		    	{
		    		repeatToogle=!repeatToogle;
		    	}
		    	
		    	if(isRepeat)
		    	{
		    		repeatToogle=!repeatToogle;
		    	}
		    	// Cleared last so the next play loop can post startCheckPos again.
		    	startedCrossfading=false;
		    	startCrossfading=false;
		    }
		}.pass();
		
		final Thread newPlayerAudioTrack = new Thread(r); 
		newPlayerAudioTrack.start();
	}
	
	/**
	 * Resets a set's shared merge state (non-pitched ring, SoundTouch buffer, written offsets).
	 * It is called before that set's threads start, so no thread merges into stale or missing
	 * buffers.
	 */
	public void resetMergeState1()
	{
		marraychunkNonPitch1 = new short[bufferValue][];
		// On low-memory devices soundTouch1 is never created, so it is skipped here.
		if(!Global.getInstance().isLowMemoryDevice)
		{
			soundTouch1.clearBuffer();
		}
		arrWrittenOffset1 = new int[bufferValue];
	}
	
	/**
	 * Set 2 counterpart of resetMergeState1, called before set 2's decoders restart.
	 */
	public void resetMergeState2()
	{
		marraychunkNonPitch2 = new short[bufferValue][];
		if(!Global.getInstance().isLowMemoryDevice)
		{
			soundTouch2.clearBuffer();
		}
		arrWrittenOffset2 = new int[bufferValue];
	}
	
	/**
	 * Restarts set 1 at timerValue ms with no crossfade offset; both branches do the same work.
	 * For each stem it raises the stop flags so a running decoder loop exits, seeks the extractor
	 * (ms × 1000 gives the microseconds seekTo takes, landing on the nearest sync sample), and
	 * starts a thread that clears the flags after 100 ms and decodes from slot 0.
	 */
	public void changeStartTimerFirstPlayer(final double timerValue)
	{
		resetMergeState1();
		if(isCrossfade)
		{
			startTimer=(long) timerValue;
			for (int i = 0; i < strSongs.length; i++)
			{
				arrEosReceived1[i] = true;
      		  	arrEosReceivedForAudioTrack1[i] = true;
				  
				arrmMediaExtractor1[i].seekTo(startTimer*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				
		       
		              Runnable r = new Runnable() {
		            public Runnable pass(int n) {
		                this.n = n;
		                return this;
		            }
		            int n;
		            @Override
		            public void run() {
		            	try {
							// The 100 ms pause matches the sleep step of a decoder loop waiting on
							// its buffer, giving the old loop for this stem time to see its raised
							// flag and exit before the flags are cleared.
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		            	arrEosReceived1[n] = false;
		  	   	   		arrEosReceivedForAudioTrack1[n] = false;
		            	loadPlayer1(n);
		            }
		        }.pass(i);

		        final Thread thread = new Thread(r);
		        thread.start();
	         }
		}else
		{
			startTimer=(long) timerValue;
			 for (int i = 0; i < strSongs.length; i++)
			 {
				arrEosReceived1[i] = true;
      		  	arrEosReceivedForAudioTrack1[i] = true;
				  
				arrmMediaExtractor1[i].seekTo(startTimer*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				
		       
		              Runnable r = new Runnable() {
		            public Runnable pass(int n) {
		                this.n = n;
		                return this;
		            }
		            int n;
		            @Override
		            public void run() {
		            	try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		            	arrEosReceived1[n] = false;
		  	   	   		arrEosReceivedForAudioTrack1[n] = false;
		            	loadPlayer1(n);
		            }
		        }.pass(i);

		        final Thread thread = new Thread(r);
		        thread.start();
	         }
		}
	}
	
	
	
	/**
	 * Reseeks and redecodes the idle set at a new start so it is ready to take over at the next
	 * switch. With crossfade the start becomes timerValue + 160 - ValueSubtract: for 5000 ms the
	 * set starts at 4160, and since its play loop fades in over its first 1000 ms, the fade ends
	 * at 5160. Without crossfade it starts exactly at timerValue.
	 */
	public void changeStartTimer(final double timerValue)
	{
		Log.d("wbt1", String.valueOf(timerValue));
		// Only the set that is not playing is restarted.
		if(isPlayerAPlayingNow())
		{
			resetMergeState2();
		}else
		{
			resetMergeState1();
		}
		if(isCrossfade)
		{
			startTimer=(long) (timerValue+160-ValueSubtract);
			// A start within 840 ms of the song's beginning would be negative, e.g. 500 gives
			// -340, so it is clamped to 0 before seeking.
			if(startTimer<0) startTimer=0;
				
				for (int i = 0; i < strSongs.length; i++)
				{
					if(isPlayerAPlayingNow())
					{
						arrEosReceived2[i] = true;
        			  	arrEosReceivedForAudioTrack2[i] = true;
						  
						arrmMediaExtractor2[i].seekTo(startTimer*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						
				       
				              Runnable r = new Runnable() {
				            public Runnable pass(int n) {
				                this.n = n;
				                return this;
				            }
				            int n;
				            @Override
				            public void run() {
				            	try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				            	arrEosReceived2[n] = false;
				  	   	   		arrEosReceivedForAudioTrack2[n] = false;
				            	loadPlayer2(n);
				            }
				        }.pass(i);

				        final Thread thread = new Thread(r);
				        thread.start();
					}else
					{
						arrEosReceived1[i] = true;
      		  	        arrEosReceivedForAudioTrack1[i] = true;
      		  			
						arrmMediaExtractor1[i].seekTo(startTimer*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						
				       
				              Runnable r = new Runnable() {
				            public Runnable pass(int n) {
				                this.n = n;
				                return this;
				            }
				            int n;
				            @Override
				            public void run() {
				            	try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				            	arrEosReceived1[n] = false;
			     	   	   		arrEosReceivedForAudioTrack1[n] = false;
				            	loadPlayer1(n);
				            }
				        }.pass(i);

				        final Thread thread = new Thread(r);
				        thread.start();
					}
		         }
		}else
		{
			
			startTimer=(long) (timerValue);
			
				for (int i = 0; i < strSongs.length; i++)
				{
					if(isPlayerAPlayingNow())
					{
						arrEosReceived2[i] = true;
      				  	arrEosReceivedForAudioTrack2[i] = true;
						  
						arrmMediaExtractor2[i].seekTo(startTimer*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						
				       
				              Runnable r = new Runnable() {
				            public Runnable pass(int n) {
				                this.n = n;
				                return this;
				            }
				            int n;
				            @Override
				            public void run() {
				            	try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				            	arrEosReceived2[n] = false;
				  	   	   		arrEosReceivedForAudioTrack2[n] = false;
				            	loadPlayer2(n);
				            }
				        }.pass(i);

				        final Thread thread = new Thread(r);
				        thread.start();
					}else
					{
						arrEosReceived1[i] = true;
      				  	arrEosReceivedForAudioTrack1[i] = true;
      				  	
						arrmMediaExtractor1[i].seekTo(startTimer*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						
				       
				              Runnable r = new Runnable() {
				            public Runnable pass(int n) {
				                this.n = n;
				                return this;
				            }
				            int n;
				            @Override
				            public void run() {
				            	try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				            	arrEosReceived1[n] = false;
				  	   	   		arrEosReceivedForAudioTrack1[n] = false;
				            	loadPlayer1(n);
				            }
				        }.pass(i);

				        final Thread thread = new Thread(r);
				        thread.start();
					}
		         }
		}
	}
	
	boolean isFirstPlayerSwitchTime;
	/**
	 * Position in ms where set 1's crossfade loops start fading, and where both sets switch in
	 * non-crossfade mode; changeSwitchTimer puts it 25 ms past switchTimer, and a play start may
	 * push it to 1000000000 to disable it.
	 */
	long switchTimerLocal1;
	/**
	 * Same role for set 2's crossfade play loop.
	 */
	long switchTimerLocal2;
	public boolean isLastSecondOfSection;
	
	public boolean isRepeat()
	{
		return isRepeat;
	}

	public boolean isLoop()
	{
		return isLoop;
	}
	
	public boolean isPlayerPlaying()
	{
		return isPlaying;
	}
	
	public boolean isRepeatToogle()
	{
		return repeatToogle;
	}
	
	public void setIsRepeat(boolean isRepeat1)
	{
		isRepeat=isRepeat1;
	}
	
	public void setIsLoop(boolean isLoop1)
	{
		isLoop=isLoop1;
	}
	
	/**
	 * Sets the section end in ms. With crossfade it is moved 1000 ms earlier, so the fade-out,
	 * which starts at switchTimer + 25, reaches zero at timerValue + 25: for 20000 the fade runs
	 * from 19025 to 20025. Without crossfade the switch lands at timerValue + 25.
	 */
	public void changeSwitchTimer(double timerValue)
	{
		if(isCrossfade)
		{
			switchTimer=(long) (timerValue-1000);
		}else
		{
			switchTimer=(long) timerValue;
		}
		
		
		switchTimerLocal1=switchTimer+25;
		switchTimerLocal2=switchTimer+25;
		Log.d("wbt1", "switch timer change " + timerValue);
		isFirstPlayerSwitchTime=isPlayerAPlaying;
	}
	
	/**
	 * Position in ms of whichever set is audible; without crossfade both sets share audioTrack1,
	 * so set A's clock serves both.
	 */
	public float getCurrentTime()
	{
		float sec;
		if(isCrossfade)
		{
			if(isPlayerAPlaying)
			{
				sec= getCurrentTimeA();
			}else
			{
				sec= getCurrentTimeB();
			}
		}else
		{
			sec= getCurrentTimeA();
		}
		return sec;
	}
	
	/**
	 * Frames played divided by frames per ms, using integer division: at 44100 Hz the divisor is
	 * 44, so 44000 frames read as 1000 ms. jumpTimerA then maps track time onto song time.
	 */
	public float getCurrentTimeA()
	{
		AudioTimestamp audiodts = new AudioTimestamp();
	    audioTrack1.getTimestamp(audiodts);
	    float sec= audiodts.framePosition/(mSampleRate/1000)+jumpTimerA;
	    return sec;
	}
	
	/**
	 * Set 2 counterpart on audioTrack2, reached only with crossfade, since that track exists only
	 * then.
	 */
	public float getCurrentTimeB()
	{
		AudioTimestamp audiodts = new AudioTimestamp();
	    audioTrack2.getTimestamp(audiodts);
	    float sec= audiodts.framePosition/(mSampleRate/1000)+jumpTimerB;
	    return sec;
	}
	
	/**
	 * True while set 1 is the audible set; flipped at each handover and reset to true by
	 * stopPlayers.
	 */
	boolean isPlayerAPlaying=true;
	
	public boolean isPlayerAPlayingNow()
	{
		return isPlayerAPlaying;
	}
	

	
	public void cancelFadeoutClicked()
	{
		cancelFade();
	}
	
	
	
	/**
	 * Clearing the flag makes the running fade's next 100 ms tick restore full volume and stop
	 * reposting.
	 */
	public void cancelFade()
	{
		boolFadeOut=false;
	}
	
	
	// peak level of the buffer, scaled to 0..1
	public static double calculateRms(short[] buffer) {
        // A chunk whose largest magnitude is 16384 gives about 0.5; an all-zero or empty chunk
        // gives 0.
        double max=0.0;
       
        for (int i = 0; i < buffer.length; i++) {
        	int val=Math.abs(buffer[i]);
        	if(val> max)
        	{
        		max=val;
        	}
        }
        double db = max/32767.0;
        
        return db;
    }
	  
	/**
	 * Decode loop for one stem of set 1, run on its own thread until its stop flag rises or the
	 * stream ends. It starts a new chunk ring at slot 0 and flushes the codec, dropping output
	 * left from before a seek. Like the play loops it starts at slot 0, which is what lines up a
	 * slot's chunks across stems and with the reader.
	 */
	public void loadPlayer1(final int index)
	{
		// Array-based codec buffers; the output array is fetched again when the codec reports
		// INFO_OUTPUT_BUFFERS_CHANGED.
		ByteBuffer[] codecInputBuffers  = arrmMediaCodec1[index].getInputBuffers();
		ByteBuffer[] codecOutputBuffers = arrmMediaCodec1[index].getOutputBuffers();
		
		
		// start decode loop
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		short[][] chunkBuffer = new short[bufferValue][];
		marraychunk1[index] = chunkBuffer;
		
		double[] arrAverage=null;
		
		int arrListIndex=0;
		
		arrWrittenbytes1[index]=0;
		arrmMediaCodec1[index].flush();
		
		if(!Global.getInstance().isLowMemoryDevice)
		{
			arrAverage=new double[bufferValue];
			mArrayAvgPower1[index]=arrAverage;
		}
		
		while (!arrEosReceived1[index])
		{
			// wait while enough data is buffered ahead of the audio track
			if(!(arrWrittenbytes1[index]-writtenbytes1< audioTrackBuffsize*bufferMultiplier))
			{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// Feeds one compressed sample per pass; when the extractor has none left, an empty
			// buffer flagged end-of-stream makes the codec drain and flag its last output.
			int inputIndex = arrmMediaCodec1[index].dequeueInputBuffer(TIMEOUT_US);

			if (inputIndex >= 0)
			{
				ByteBuffer buffer = codecInputBuffers[inputIndex];

				int sampleSize = arrmMediaExtractor1[index].readSampleData(buffer, 0);
				if (sampleSize < 0)
				{
					arrmMediaCodec1[index].queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
				else
				{
					arrmMediaCodec1[index].queueInputBuffer(inputIndex, 0, sampleSize,arrmMediaExtractor1[index].getSampleTime(), 0);
					arrmMediaExtractor1[index].advance();
				}
			}

			int outIndex = arrmMediaCodec1[index].dequeueOutputBuffer(info, TIMEOUT_US);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				codecOutputBuffers = arrmMediaCodec1[index].getOutputBuffers();
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat outFormat = arrmMediaCodec1[index].getOutputFormat();
				
				// Retunes audioTrack1 to the rate the decoder reports.
				audioTrack1.setPlaybackRate(outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				// The samples are copied out before the codec buffer is released, since the codec
				// reuses it. A chunk holds info.size / 2 samples while the merge reads 2048; a
				// shorter chunk makes the merge throw, which it catches, so that slot is then
				// neither mixed nor cleared.
				ShortBuffer decdoced = codecOutputBuffers[outIndex].asShortBuffer();
				
				short shortarrMovie[] = new short[info.size/2];
				decdoced.get(shortarrMovie);
				decdoced.clear();
				
					// Counts a full chunk whatever the real size, matching the play loop, which
					// adds audioTrackBuffsize per chunk written, so the gap between the counters
					// is in whole chunks.
					arrWrittenbytes1[index] = arrWrittenbytes1[index] + audioTrackBuffsize;
					
					chunkBuffer[arrListIndex] = shortarrMovie;
					
					synchronized (lock) {
						arrWrittenOffset1[arrListIndex]++;
						// merge once every song has delivered this chunk
						if(arrWrittenOffset1[arrListIndex]==strSongs.length)
						{
							if(Global.getInstance().isLowMemoryDevice)
							{
								mergeAudio1LowMemory(arrListIndex);
							}else
							{
								mergeAudio1(arrListIndex);								 
							}
							
							arrWrittenOffset1[arrListIndex]=0;
						}
					}
					 if(!Global.getInstance().isLowMemoryDevice)
					 {
						// Stored per slot so meterAlert can show each stem's level for the slot
						// the play loop has just written.
						arrAverage[arrListIndex] = calculateRms(shortarrMovie);
					 }

					arrListIndex++;
					
					if(arrListIndex==bufferValue)
						arrListIndex=0;
					
					// Released without rendering, since the samples now live in shortarrMovie.
					arrmMediaCodec1[index].releaseOutputBuffer(outIndex, false);
			}

			// end of stream reached, stop decoding
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				arrEosReceived1[index] = true;
				
				break;
			}
		}
		
	}
	
	
	/**
	 * Mixes slot buffer of all stems in set 1 into two sums per sample, weighted by volume, mute
	 * and pan. Stems whose strSongsPitch entry is not "false" go into b, packed little-endian for
	 * soundTouch1; the rest go into shrt, kept in marraychunkNonPitch1 for the play loop to add
	 * after pitch shifting. It runs inside lock on the decoder thread that completed the slot.
	 */
	public void mergeAudio1(int buffer){
		
		try
		{
			
			
			byte[] b=new byte[audioTrackBuffsize];
			
			short[] shrt=new short[audioTrackBuffsize/2];
			        
			for (int j = 0; j < audioTrackBuffsize/2; j++)
			{
				{
				   float sampledoub=0f;
				   float sampledoub2=0f;
				   
				   for (int i = 0; i < marraychunk1.length; i++)
				    {
					   // A null chunk adds nothing to either sum.
					   if(marraychunk1[i][buffer]!=null)
					   {
						   if(pan[i]==0)
						   {
							   
							   if(!strSongsPitch[i].equals("false"))
							   { 
								   sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i]);
							   }
							    else
							    {
							    	sampledoub2=sampledoub2 + (marraychunk1[i][buffer][j] *volume[i] * mute[i]);
							    }
							   
							   
						   }else
						   {
							   if(pan[i] >0)
							   {
								  // Even j is the left sample of an interleaved stereo pair. Pan
								  // 0.25 gives |0.25 - 1| = 0.75 on the left while the right stays
								  // at full level.
								  float removePan=pan[i]-1;
								  removePan=Math.abs(removePan);
								  
								  //for left
								  if(j % 2 ==0)
								  {
									  if(!strSongsPitch[i].equals("false"))
									   { 
										       sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] * removePan);
										   }
										    else
										    {
										    	sampledoub2=sampledoub2 + (marraychunk1[i][buffer][j] *volume[i] * mute[i] * removePan);
										    }
								    
								  }else
								  {
									  if(!strSongsPitch[i].equals("false"))
									   { 
										   sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] );
									   }
									    else
									    {
									    	sampledoub2=sampledoub2 + (marraychunk1[i][buffer][j] *volume[i] * mute[i] );
									    }
								  }
								   
							   }else
							   {
								   // Negative pan scales the right (odd) sample instead: pan -0.5
								   // gives |-0.5 + 1| = 0.5 on the right, left unchanged.
								   float removePan=pan[i]+1;
								   removePan=Math.abs(removePan);
								   
								   //for right
								   if(j % 2 !=0)
								   {
								    if(!strSongsPitch[i].equals("false"))
								   { 
					    				 sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] * removePan);
					    			   }else
					    			   {
					    				   sampledoub2=sampledoub2 + (marraychunk1[i][buffer][j] *volume[i] * mute[i] * removePan);
					    			   }
								   }else
								   {
									   if(!strSongsPitch[i].equals("false"))
									   { 
					    				 sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] );
					    			   }else
					    			   {
					    				   sampledoub2=sampledoub2 + (marraychunk1[i][buffer][j] *volume[i] * mute[i] );
					    			   }
								   }
								   
							    } 
   						   }
						   
					   }
					   
				    }

				   // Each sum is clamped to ±32767 before narrowing, so loud overlaps saturate
				   // instead of wrapping: 40000 becomes 32767.
				   if(sampledoub > 32767f)
			        	sampledoub=32767f;
			    	if(sampledoub < -32767f)
			        	sampledoub=-32767f;
				   
				   if(sampledoub2 > 32767f)
			        	sampledoub2=32767f;
			    	if(sampledoub2 < -32767f)
			    		sampledoub2=-32767f;
				   
				 // Little-endian packing, low byte first, which is how the play loops unpack it:
				 // -2 becomes 0xFE, 0xFF.
				 short finsl = (short) sampledoub;
				 b[j*2] = (byte) (finsl & 0xff);
			     b[j*2+1] = (byte) ((finsl >>8 ) & 0xff);
			     
			     shrt[j]=(short) sampledoub2;
				}
				
			 }
			
			// The plain part is stored by slot, while the pitched part enters SoundTouch as a
			// stream; the play loop pairs each SoundTouch read with the slot at its own index.
			marraychunkNonPitch1[buffer] = shrt;
			soundTouch1.putBytes(b);
			
			// Nulling the stems' chunks frees them for refilling; the caller resets the slot's
			// delivery count after this returns.
			for (int i = 0; i < marraychunk1.length; i++)
			{
				marraychunk1[i][buffer]=null;
			}
			
		}catch(ArrayIndexOutOfBoundsException e)
		{
			System.out.println("Error "+e.getMessage());
		}
	}
	
	/**
	 * Set 2 counterpart of mergeAudio1, feeding soundTouch2 and marraychunkNonPitch2 under lock2.
	 */
	public void mergeAudio2(int buffer){
		
		try
		{
			byte[] b=new byte[audioTrackBuffsize];
			short[] shrt=new short[audioTrackBuffsize/2];
			
			for (int j = 0; j < audioTrackBuffsize/2; j++)
			{
				{
				   float sampledoub=0f;
				   float sampledoub2=0f;
				   
				   for (int i = 0; i < marraychunk2.length; i++)
				    {
					   if(marraychunk2[i][buffer]!=null)
					   {
						   if(pan[i]==0)
						   {
							   
							   if(!strSongsPitch[i].equals("false"))
							   { 
								   sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i]);
							   }
							    else
							    {
							    	sampledoub2=sampledoub2 + (marraychunk2[i][buffer][j] *volume[i] * mute[i]);
							    }
							   
							   
						   }else
						   {
							   if(pan[i] >0)
							   {
								  float removePan=pan[i]-1;
								  removePan=Math.abs(removePan);
								  
								  //for left
								  if(j % 2 ==0)
								  {
									  if(!strSongsPitch[i].equals("false"))
									   { 
										       sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] * removePan);
										   }
										    else
										    {
										    	sampledoub2=sampledoub2 + (marraychunk2[i][buffer][j] *volume[i] * mute[i] * removePan);
										    }
								    
								  }else
								  {
									  if(!strSongsPitch[i].equals("false"))
									   { 
										   sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] );
									   }
									    else
									    {
									    	sampledoub2=sampledoub2 + (marraychunk2[i][buffer][j] *volume[i] * mute[i] );
									    }
								  }
								   
							   }else
							   {
								   float removePan=pan[i]+1;
								   removePan=Math.abs(removePan);
								   
								   //for right
								   if(j % 2 !=0)
								   {
								    if(!strSongsPitch[i].equals("false"))
								   { 
					    				 sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] * removePan);
					    			   }else
					    			   {
					    				   sampledoub2=sampledoub2 + (marraychunk2[i][buffer][j] *volume[i] * mute[i] * removePan);
					    			   }
								   }else
								   {
									   if(!strSongsPitch[i].equals("false"))
									   { 
					    				 sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] );
					    			   }else
					    			   {
					    				   sampledoub2=sampledoub2 + (marraychunk2[i][buffer][j] *volume[i] * mute[i] );
					    			   }
								   }
								   
							    } 
   						   }
						   
					   }
					   
				    }

				   if(sampledoub > 32767f)
			        	sampledoub=32767f;
			    	if(sampledoub < -32767f)
			        	sampledoub=-32767f;
				   
				   if(sampledoub2 > 32767f)
			        	sampledoub2=32767f;
			    	if(sampledoub2 < -32767f)
			    		sampledoub2=-32767f;
				   
				 short finsl = (short) sampledoub;
				 b[j*2] = (byte) (finsl & 0xff);
			     b[j*2+1] = (byte) ((finsl >>8 ) & 0xff);
			     
			     shrt[j]=(short) sampledoub2;
				}
				
			 }
			
			marraychunkNonPitch2[buffer] = shrt;
			soundTouch2.putBytes(b);
			
			for (int i = 0; i < marraychunk2.length; i++)
			{
				marraychunk2[i][buffer]=null;
			}
			
		}catch(ArrayIndexOutOfBoundsException e)
		{
			System.out.println("Error "+e.getMessage());
		}
	}
	
	
	/**
	 * Posts the per-stem levels of the slot just played, with pan, to the activity's meter on the
	 * main thread. Slots whose index is a multiple of 16 are skipped, and nothing is posted when
	 * meters are disabled, or when the tablet play screen or the phone mixer is not shown. Only
	 * the normal-memory play loops call it, since the level arrays exist only there.
	 */
	public void meterAlert(final int index, final  double[][] mArrayAvgPower)
	{
		if(Global.isMeterDisabled)
		{
			return;
		}else
		{
			if(index % 16==0)
			{
				return;
			}
			
			if(Global.getInstance().isDeviceTablet)
			{
				if(!Global.isPlayScreenVisible)
				{
					return;
				}
			}else
			{
				if(Global.objMixerViewActivity==null)
				return;
					
				
				if(!Global.isMixerShown)
				{
					return;
				}
			}
			
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		    public void run() 
		    {
		    	double[] arrVal=new double[strSongs.length];
				 for (int i = 0; i < strSongs.length; i++)
				 {
					 arrVal[i]=mArrayAvgPower[i][index];
				 }
				 
				 if(Global.getInstance().isDeviceTablet)
				 {
					 Global.objPlayTabletActivity.setMeter(arrVal,pan);
				 }else 
				{
					 Global.objPlayActivity.setMeter(arrVal,pan);
				}
				   
		    }
		});
		
	}
	
	/**
	 * Single-track play loop: both sets write to audioTrack1 and take turns. Each pass takes a
	 * chunk from the active set's SoundTouch, adds the plain samples of slot i, clamps and writes
	 * it. At switchTimerLocal1 it writes only the samples before the switch, flips
	 * isPlayerAPlaying so the other set, already seeked to startTimer by changeStartTimer, plays
	 * on, and stops the finished set's decoders.
	 */
	public void playAudioTrackNonCrossfade()
	{
		// A rearranged song starts at its first section, so the written position starts there too.
		double size = isSectionRearranged ? jumpTimerA*(mSampleRate*2/1000) : 0;
		audioTrack1.play();
		
		// A pending next click keeps the switch point once; otherwise, with loop off, the switch
		// point is moved to 1000000000 ms so this play never switches.
		if(isNextClicked)
		{
			isNextClicked=false;
		}else{
			if(!isLoop)
			{
			 switchTimerLocal1=1000000000;
			}
		}
		
		byte[] b;
		short[] s;
		short[] shrt;
		
		int i=0;
		while(isPlaying)
		{
			if(isPlayerAPlaying)
			{
				b = new byte[audioTrackBuffsize];
				shrt = new short[audioTrackBuffsize/2];
				
				s = marraychunkNonPitch1[i];
				
				// b is freshly zeroed each pass, so any part getBytes leaves unwritten is silence.
				soundTouch1.getBytes(b);
				
				
				// Samples left before the switch: ms × samples per ms minus samples already
				// written. At 44100 Hz samples per ms is 44100*2/1000 = 88; with switchTimerLocal1
				// = 10025 that is 882200, so at size 880640 (430 chunks) maxLength2 is 1560 and
				// only those samples are written. Values below 0 or from 2048 up never match j,
				// and the chunk is written whole.
				int maxLength2 = (int) (switchTimerLocal1*(mSampleRate*2/1000)-size);
				boolean shouldChangePlayer=false;
				
				//loop for break if it meet switch
				for (int j = 0; j < b.length/2; j++)
				{
					if(maxLength2==j)
					{
						shouldChangePlayer=true;
						break;
					}
					
					
					// Reassembles the little-endian sample: low byte unsigned, high byte
					// sign-extended, so 0x34, 0x12 gives 4660.
					int first = b[j*2] & 0xff;
				    int second= b[j*2+1];

				    float sampleOff = (short) ((second <<8) | first);
				    
				    // A slot not yet merged contributes no plain samples; the pitched part is
				    // still written.
				    if(s!=null)
				    {
				    	sampleOff=sampleOff + s[j];
				    }
				   
				    if(sampleOff > 32767f)
			        	sampleOff=32767f;
			    	if(sampleOff < -32767f)
			        	sampleOff=-32767f;

					shrt[j] = (short) sampleOff;
				}
				
				size=size+(audioTrackBuffsize/2);
				
				
				if(shouldChangePlayer)
				{
					audioTrack1.write(shrt, 0, maxLength2);
				}else
				{
					audioTrack1.write(shrt, 0, shrt.length);
				}
				writtenbytes1 = writtenbytes1 + audioTrackBuffsize;
				marraychunkNonPitch1[i] = null;
				
				meterAlert(i,mArrayAvgPower1);
				
				i++;
				if(i==bufferValue)
				{
					i=0;
				}
				
				if(shouldChangePlayer)
				{
					// The incoming set starts at startTimer, so counting restarts there, and
					// jumpTimerA is set so getCurrentTimeA reads startTimer at this frame
					// position.
					size = startTimer*(mSampleRate*2/1000);
					isPlayerAPlaying=!isPlayerAPlaying;
					
					AudioTimestamp audiodts = new AudioTimestamp();
				    audioTrack1.getTimestamp(audiodts);
				    jumpTimerA=startTimer-audiodts.framePosition/(mSampleRate/1000);
					
					
					//start again
					if(isLoop)
		    		{
		    			 // The finished set is reseeked after 100 ms on the main thread, so the
		    			 // next switch finds a set already decoding from startTimer.
		    			 Handler handler = new Handler(Looper.getMainLooper()); 
		    			    handler.postDelayed(new Runnable() { 
		    			         public void run() { 
		    			        	 changeStartTimer(startTimer);
		    			         } 
		    			    }, 100); 	
		    		}
					
					if(!isLoop)
		    		{
						switchTimerLocal1=1000000000;
		    		}else
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
		    		
		    		if(isRepeat)
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
					// The finished set's counter and SoundTouch queue are emptied for its next
					// turn; i returns to 0 because the incoming set's decoders filled from slot 0.
					writtenbytes1=0;
					soundTouch1.clearBuffer();
					
					for (int m = 0; m < strSongs.length; m++)
					{
						stopPlayer(m);
		    		}
				
					i=0;
				}
				
			}else
			{
				// Set 2's turn: the same steps with soundTouch2 and set 2's rings, still on
				// audioTrack1 and still measured against switchTimerLocal1 and jumpTimerA.
				b = new byte[audioTrackBuffsize];
				shrt = new short[audioTrackBuffsize/2];
				
				s = marraychunkNonPitch2[i];
				
				soundTouch2.getBytes(b);
				
				
				int maxLength2 = (int) (switchTimerLocal1*(mSampleRate*2/1000)-size);
				boolean shouldChangePlayer=false;
				
				//loop for break if it meet switch
				for (int j = 0; j < b.length/2; j++)
				{
					if(maxLength2==j)
					{
						shouldChangePlayer=true;
						break;
					}
					
					
					int first = b[j*2] & 0xff;
				    int second= b[j*2+1];

				    float sampleOff = (short) ((second <<8) | first);
				    
				    if(s!=null)
				    {
				    	sampleOff=sampleOff + s[j];
				    }
				   
				    if(sampleOff > 32767f)
			        	sampleOff=32767f;
			    	if(sampleOff < -32767f)
			        	sampleOff=-32767f;

					shrt[j] = (short) sampleOff;
				}
				
				size=size+(audioTrackBuffsize/2);
				
				
				if(shouldChangePlayer)
				{
					audioTrack1.write(shrt, 0, maxLength2);
				}else
				{
					audioTrack1.write(shrt, 0, shrt.length);
				}
				writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
				marraychunkNonPitch2[i] = null;
				
				meterAlert(i,mArrayAvgPower2);
				
				i++;
				if(i==bufferValue)
				{
					i=0;
				}
				
				if(shouldChangePlayer)
				{
					size = startTimer*(mSampleRate*2/1000);
					isPlayerAPlaying=!isPlayerAPlaying;
					
					AudioTimestamp audiodts = new AudioTimestamp();
				    audioTrack1.getTimestamp(audiodts);
				    jumpTimerA=startTimer-audiodts.framePosition/(mSampleRate/1000);
					
					
					//start again
					if(isLoop)
		    		{
		    			 Handler handler = new Handler(Looper.getMainLooper()); 
		    			    handler.postDelayed(new Runnable() { 
		    			         public void run() { 
		    			        	 changeStartTimer(startTimer);
		    			         } 
		    			    }, 100); 	
		    		}
					
					if(!isLoop)
		    		{
						switchTimerLocal1=1000000000;
		    		}else
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
					
		    		if(isRepeat)
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
					writtenbytes2=0;
					soundTouch2.clearBuffer();
					
					for (int m = 0; m < strSongs.length; m++)
					{
						stopPlayer2(m);
		    		}
				
					i=0;
				}
				
			}
		
		}
		
		// On exit both counters and both SoundTouch queues are cleared for the next play.
		writtenbytes1=0;
		writtenbytes2=0;
		
		soundTouch1.clearBuffer();
		soundTouch2.clearBuffer();
		
	}
	
	
	long timeInMillisec;
	boolean isPlaying;
	
	
	/**
	 * Crossfade play loop of set 1 on audioTrack1. From the start it plays at full volume from 0,
	 * or from jumpTimerA for a rearranged section; as the incoming set it starts at startTimer and
	 * fades in. Past switchTimerLocal1 it fades out over 1000 ms and posts startCheckPos once, and
	 * it ends after writing up to switchTimerLocal1 + ValueSubtract + 100 ms, 100 ms after the
	 * fade reaches zero, or when stopped.
	 */
	public void playAudioTrackNew1(Boolean fromStart)
	{
		if(fromStart)
		{
			if(!isSectionRearranged)
			{
				jumpTimerA=0;
			}
		}else
		{
			
			// Makes getCurrentTimeA read startTimer right now, whatever the track has played
			// before: 30000 frames at 44100 Hz is 681 ms, giving startTimer - 681.
			AudioTimestamp audiodts = new AudioTimestamp();
		    audioTrack1.getTimestamp(audiodts);
		    jumpTimerA=startTimer-audiodts.framePosition/(mSampleRate/1000);
		}
		
		audioTrack1.play();
		
		if(isNextClicked)
		{
			isNextClicked=false;
		}else{
			if(!isLoop)
			{
			
				switchTimerLocal1=1000000000;
			}
		}
		
		double start;
		
		if(fromStart)
		{
			if(!isSectionRearranged)
			{
				start=0;
			}else
			{
				// jumpTimerA ms converted to samples, e.g. 2000 ms × 88 = 176000 at 44100 Hz.
				start=jumpTimerA*(mSampleRate*2/1000);
			}
		}else
		{
			start=startTimer*(mSampleRate*2/1000);
		}
		
		double size = start;
		
		byte[] b;
		short[] s;
		short[] shrt;
		int i=0;
		// Silent for a fade-in, full volume for a start from the beginning.
		float volume1=0;
		if(fromStart)
		{
			volume1=1;
		}
		while(!arrEosReceivedForAudioTrack1[0] && isPlaying)
		{
			b = new byte[audioTrackBuffsize];
			shrt = new short[audioTrackBuffsize/2];
			
			s = marraychunkNonPitch1[i];
			
			soundTouch1.getBytes(b);
			
			//fade in when not playing from start
			if(!fromStart)
			{
				// Fade-in gain is ms since start / 1000, so 250 ms in gives 0.25; once 1000 ms
				// have passed the last gain set stays in use.
				if(size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000)<1000)
				{
					volume1 = (float) ((size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000))/1000); 
				}
			}
			
			//fade out starting from here
			if(size/(mSampleRate*2/1000)>switchTimerLocal1)
			{
				// Fade-out gain is 1 minus ms past switchTimerLocal1 / 1000, so 400 ms past gives
				// 0.6, reaching 0 at 1000 ms.
				volume1 = (float) (1 - (size/(mSampleRate*2/1000)-switchTimerLocal1)/1000);
				
				// startCrossfading keeps this to one post per handover; startCheckPos is posted to
				// the main thread and starts its own thread there.
				if(!startCrossfading)
				{
					 new Handler(Looper.getMainLooper()).post(new Runnable() {
						    public void run() {
						    	startCheckPos();
						    }
						});
					
					
					startCrossfading=true;
					
					
				}
				
			}
			
			// Samples left until switchTimerLocal1 + 1100 ms, where this loop ends; the cut works
			// as in playAudioTrackNonCrossfade.
			int maxLength2 = (int) ((switchTimerLocal1+ValueSubtract+100)*(mSampleRate*2/1000)-size);
			boolean shouldChangePlayer=false;
			
			//loop for break if it meet switch
			for (int j = 0; j < b.length/2; j++)
			{
				if(maxLength2==j)
				{
					shouldChangePlayer=true;
					break;
				}
				
				int first = b[j*2] & 0xff;
			    int second= b[j*2+1];

			    float sampleOff = (short) ((second <<8) | first);
			    
			    if(s!=null)
			    {
			    	sampleOff=sampleOff + s[j];
			    }
			    
			    sampleOff=sampleOff * volume1;
			   
			    if(sampleOff > 32767f)
		        	sampleOff=32767f;
		    	if(sampleOff < -32767f)
		        	sampleOff=-32767f;

				shrt[j] = (short) sampleOff;
			}
			
			size=size+(audioTrackBuffsize/2);
			
			
			// At the end point only the part before it is written, and the slot is neither counted
			// nor cleared, since the loop is over.
			if(shouldChangePlayer)
			{
				audioTrack1.write(shrt, 0, maxLength2);
				break;
			}else
			{
				audioTrack1.write(shrt, 0, shrt.length);
				writtenbytes1 = writtenbytes1 + audioTrackBuffsize;
				marraychunkNonPitch1[i] = null;
				
				meterAlert(i,mArrayAvgPower1);
			}
			
			i++;
			if(i==bufferValue)
			{
				i=0;
			}
			
		}
		
		
		writtenbytes1=0;
		soundTouch1.clearBuffer();
		
	}
	
	
	/**
	 * Crossfade play loop of set 2 on audioTrack2, started only as the incoming set: it begins at
	 * startTimer with jumpTimerB set so getCurrentTimeB reads startTimer, fades in over 1000 ms,
	 * and when it later becomes the outgoing set fades out past switchTimerLocal2 like
	 * playAudioTrackNew1.
	 */
	public void playAudioTrackNew2()
	{
		AudioTimestamp audiodts = new AudioTimestamp();
	    audioTrack2.getTimestamp(audiodts);
		
	    jumpTimerB=startTimer-audiodts.framePosition/(mSampleRate/1000);
		
		audioTrack2.play();
		
		// With loop off the switch point is disabled for this pass; isNextClicked is not consulted
		// here.
		if(!isLoop)
   		{
			switchTimerLocal2=1000000000;
   		}
		
		double start=startTimer*(mSampleRate*2/1000);
		double size = start;
		
		byte[] b;
		short[] s;
		short[] shrt;
		int i=0;
		float volume1=0;
		while(!arrEosReceivedForAudioTrack2[0] && isPlaying)
		{
			b = new byte[audioTrackBuffsize];
			shrt = new short[audioTrackBuffsize/2];
			
			s = marraychunkNonPitch2[i];
			
			soundTouch2.getBytes(b);
			
			//fade in
			if(size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000)<1000)
			{
				volume1 = (float) ((size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000))/1000); 
			}
			
			
			//fade out starting from here
			if(size/(mSampleRate*2/1000)>switchTimerLocal2)
			{
				volume1 = (float) (1.0 - (size/(mSampleRate*2/1000)-switchTimerLocal2)/1000);
				
				if(!startCrossfading)
				{
					 new Handler(Looper.getMainLooper()).post(new Runnable() {
						    public void run() {
						    	startCheckPos();
						    }
						});
					
					
					startCrossfading=true;
					
				}
			}
			
			int maxLength2 = (int) ((switchTimerLocal2+ValueSubtract+100)*(mSampleRate*2/1000)-size);
			boolean shouldChangePlayer=false;
			
			//loop for break if it meet switch
			for (int j = 0; j < b.length/2; j++)
			{
				if(maxLength2==j)
				{
					shouldChangePlayer=true;
					break;
				}
				
				int first = b[j*2] & 0xff;
			    int second= b[j*2+1];

			    float sampleOff = (short) ((second <<8) | first);
			    
			    if(s!=null)
			    {
			    	sampleOff=sampleOff + s[j];
			    }
			    
			    sampleOff=sampleOff * volume1;
			   
			    if(sampleOff > 32767f)
		        	sampleOff=32767f;
		    	if(sampleOff < -32767f)
		        	sampleOff=-32767f;

				shrt[j] = (short) sampleOff;
			}
			
			size=size+(audioTrackBuffsize/2);
			
			
			if(shouldChangePlayer)
			{
				audioTrack2.write(shrt, 0, maxLength2);
				break;
			}else
			{
				audioTrack2.write(shrt, 0, shrt.length);
				writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
				marraychunkNonPitch2[i] = null;
				
				meterAlert(i,mArrayAvgPower2);
			}
			
			i++;
			if(i==bufferValue)
			{
				i=0;
			}
			
		}
		
		writtenbytes2=0;
		soundTouch2.clearBuffer();
		
	}
	
	
	/**
	 * Low-memory merge: all stems, pitched or not, go into one weighted, clamped sum stored in
	 * marraychunkNonPitch1, since pitch is applied on the AudioTrack instead of through
	 * SoundTouch.
	 */
	public void mergeAudio1LowMemory(int buffer){
		
		try
		{
			
			short[] shrt=new short[audioTrackBuffsize/2];
			
			for (int j = 0; j < audioTrackBuffsize/2; j++)
			{
				{
				   float sampledoub=0f;
				   
				   for (int i = 0; i < marraychunk1.length; i++)
				    {
					   if(marraychunk1[i][buffer]!=null)
					   {
						   if(pan[i]==0)
						   {
							    {
							    	sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i]);
							    }
							   
						   }else
						   {
							   if(pan[i] >0)
							   {
								  float removePan=pan[i]-1;
								  removePan=Math.abs(removePan);
								  
								  //for left
								  if(j % 2 ==0)
								  {
										       sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] * removePan);
								  }else
								  {
										   sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] );
								  }
								   
							   }else
							   {
								   float removePan=pan[i]+1;
								   removePan=Math.abs(removePan);
								   
								   //for right
								   if(j % 2 !=0)
								   {
					    				 sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] * removePan);
								   }else
								   {
					    				 sampledoub=sampledoub + (marraychunk1[i][buffer][j] *volume[i] * mute[i] );
								   }
								   
							    } 
   						   }
						   
					   }
					   
				    }

				   if(sampledoub > 32767f)
			        	sampledoub=32767f;
			    	if(sampledoub < -32767f)
			        	sampledoub=-32767f;
			     
			     shrt[j]= (short) sampledoub;
		   
				}
				
			 }
			
			marraychunkNonPitch1[buffer] = shrt;
			
			for (int i = 0; i < marraychunk1.length; i++)
			{
				marraychunk1[i][buffer]=null;
			}
			
		}catch(ArrayIndexOutOfBoundsException e)
		{
			System.out.println("Error "+e.getMessage());
		}
	}
	
	/**
	 * Set 2 counterpart, filling marraychunkNonPitch2.
	 */
	public void mergeAudio2LowMemory(int buffer){
		
		try
		{
			
			short[] shrt=new short[audioTrackBuffsize/2];
			
			for (int j = 0; j < audioTrackBuffsize/2; j++)
			{
				{
				   float sampledoub=0f;
				   
				   for (int i = 0; i < marraychunk2.length; i++)
				    {
					   if(marraychunk2[i][buffer]!=null)
					   {
						   if(pan[i]==0)
						   {
							    {
							    	sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i]);
							    }
							   
						   }else
						   {
							   if(pan[i] >0)
							   {
								  float removePan=pan[i]-1;
								  removePan=Math.abs(removePan);
								  
								  //for left
								  if(j % 2 ==0)
								  {
										       sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] * removePan);
								  }else
								  {
										   sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] );
								  }
								   
							   }else
							   {
								   float removePan=pan[i]+1;
								   removePan=Math.abs(removePan);
								   
								   //for right
								   if(j % 2 !=0)
								   {
					    				 sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] * removePan);
								   }else
								   {
					    				 sampledoub=sampledoub + (marraychunk2[i][buffer][j] *volume[i] * mute[i] );
								   }
								   
							    } 
   						   }
						   
					   }
					   
				    }

				   if(sampledoub > 32767f)
			        	sampledoub=32767f;
			    	if(sampledoub < -32767f)
			        	sampledoub=-32767f;
			     
			     shrt[j]= (short) sampledoub;
		   
				}
				
			 }
			
			marraychunkNonPitch2[buffer] = shrt;
			
			for (int i = 0; i < marraychunk2.length; i++)
			{
				marraychunk2[i][buffer]=null;
			}
			
		}catch(ArrayIndexOutOfBoundsException e)
		{
			System.out.println("Error "+e.getMessage());
		}
	}
	
	
	/**
	 * Low-memory form of playAudioTrackNonCrossfade: the same turn-taking and switch cut on
	 * audioTrack1, but each chunk is just the merged slot, with no SoundTouch read and no meter
	 * update. A slot not yet merged is written as 2048 samples of silence rather than waited for.
	 */
	public void playAudioTrackNonCrossfadeLowMemory()
	{
		double size = isSectionRearranged ? jumpTimerA*(mSampleRate*2/1000) : 0;
		audioTrack1.play();
		
		if(isNextClicked)
		{
			isNextClicked=false;
		}else{
			if(!isLoop)
			{
			 switchTimerLocal1=1000000000;
			}
		}
		
		short[] s;
		short[] shrt;
		
		int i=0;
		while(isPlaying)
		{
			if(isPlayerAPlaying)
			{
				shrt = new short[audioTrackBuffsize/2];
				
				s = marraychunkNonPitch1[i];
				
				int maxLength2 = (int) (switchTimerLocal1*(mSampleRate*2/1000)-size);
				boolean shouldChangePlayer=false;
				
				//loop for break if it meet switch
				for (int j = 0; j < audioTrackBuffsize/2; j++)
				{
					if(maxLength2==j)
					{
						shouldChangePlayer=true;
						break;
					}
					
					
					float sampleOff =0f;
				    if(s!=null)
				    {
				    	sampleOff= s[j];
				    }
				    
				    
				    if(sampleOff > 32767f)
			        	sampleOff=32767f;
			    	if(sampleOff < -32767f)
			        	sampleOff=-32767f;

					shrt[j] = (short) sampleOff;
				}
				
				size=size+(audioTrackBuffsize/2);
				
				
				if(shouldChangePlayer)
				{
					audioTrack1.write(shrt, 0, maxLength2);
				}else
				{
					audioTrack1.write(shrt, 0, shrt.length);
				}
				writtenbytes1 = writtenbytes1 + audioTrackBuffsize;
				marraychunkNonPitch1[i] = null;
				
				i++;
				if(i==bufferValue)
				{
					i=0;
				}
				
				if(shouldChangePlayer)
				{
					size = startTimer*(mSampleRate*2/1000);
					isPlayerAPlaying=!isPlayerAPlaying;
					
					AudioTimestamp audiodts = new AudioTimestamp();
				    audioTrack1.getTimestamp(audiodts);
				    jumpTimerA=startTimer-audiodts.framePosition/(mSampleRate/1000);
					
					
					//start again
					if(isLoop)
		    		{
		    			 Handler handler = new Handler(Looper.getMainLooper()); 
		    			    handler.postDelayed(new Runnable() { 
		    			         public void run() { 
		    			        	 changeStartTimer(startTimer);
		    			         } 
		    			    }, 100); 	
		    		}
					
					if(!isLoop)
		    		{
						switchTimerLocal1=1000000000;
		    		}else
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
		    		
		    		if(isRepeat)
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
					writtenbytes1=0;
					
					for (int m = 0; m < strSongs.length; m++)
					{
						stopPlayer(m);
		    		}
				
					i=0;
				}
				
			}else
			{
				shrt = new short[audioTrackBuffsize/2];
				
				s = marraychunkNonPitch2[i];
				
				
				int maxLength2 = (int) (switchTimerLocal1*(mSampleRate*2/1000)-size);
				boolean shouldChangePlayer=false;
				
				//loop for break if it meet switch
				for (int j = 0; j < audioTrackBuffsize/2; j++)
				{
					if(maxLength2==j)
					{
						shouldChangePlayer=true;
						break;
					}
					
					
					float sampleOff =0f;
				    if(s!=null)
				    {
				    	sampleOff= s[j];
				    }
				    
				    
				    if(sampleOff > 32767f)
			        	sampleOff=32767f;
			    	if(sampleOff < -32767f)
			        	sampleOff=-32767f;

					shrt[j] = (short) sampleOff;
				}
				
				size=size+(audioTrackBuffsize/2);
				
				
				if(shouldChangePlayer)
				{
					audioTrack1.write(shrt, 0, maxLength2);
				}else
				{
					audioTrack1.write(shrt, 0, shrt.length);
				}
				writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
				marraychunkNonPitch2[i] = null;
				
				i++;
				if(i==bufferValue)
				{
					i=0;
				}
				
				if(shouldChangePlayer)
				{
					size = startTimer*(mSampleRate*2/1000);
					isPlayerAPlaying=!isPlayerAPlaying;
					
					AudioTimestamp audiodts = new AudioTimestamp();
				    audioTrack1.getTimestamp(audiodts);
				    jumpTimerA=startTimer-audiodts.framePosition/(mSampleRate/1000);
					
					
					//start again
					if(isLoop)
		    		{
		    			 Handler handler = new Handler(Looper.getMainLooper()); 
		    			    handler.postDelayed(new Runnable() { 
		    			         public void run() { 
		    			        	 changeStartTimer(startTimer);
		    			         } 
		    			    }, 100); 	
		    		}
					
					if(!isLoop)
		    		{
						switchTimerLocal1=1000000000;
		    		}else
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
					
		    		if(isRepeat)
		    		{
		    			repeatToogle=!repeatToogle;
		    		}
					writtenbytes2=0;
					
					for (int m = 0; m < strSongs.length; m++)
					{
						stopPlayer2(m);
		    		}
				
					i=0;
				}
				
			}
		
		}
		
		writtenbytes1=0;
		writtenbytes2=0;
		
	}
	

	/**
	 * Low-memory form of playAudioTrackNew1: the same start, fade and end rules, with samples
	 * taken only from the merged slot.
	 */
	public void playAudioTrackNew1LowMemory(Boolean fromStart)
	{
		if(fromStart)
		{
			if(!isSectionRearranged)
			{
				jumpTimerA=0;
			}
		}else
		{
			
			AudioTimestamp audiodts = new AudioTimestamp();
		    audioTrack1.getTimestamp(audiodts);
		    jumpTimerA=startTimer-audiodts.framePosition/(mSampleRate/1000);
		}
		
		audioTrack1.play();
		
		if(isNextClicked)
		{
			isNextClicked=false;
		}else{
			if(!isLoop)
			{
			
				switchTimerLocal1=1000000000;
			}
		}
		
		double start;
		
		if(fromStart)
		{
			if(!isSectionRearranged)
			{
				start=0;
			}else
			{
				start=jumpTimerA*(mSampleRate*2/1000);
			}
		}else
		{
			start=startTimer*(mSampleRate*2/1000);
		}
		
		double size = start;
		
		short[] s;
		short[] shrt;
		int i=0;
		float volume1=0;
		if(fromStart)
		{
			volume1=1;
		}
		while(!arrEosReceivedForAudioTrack1[0] && isPlaying)
		{
			shrt = new short[audioTrackBuffsize/2];
			
			s = marraychunkNonPitch1[i];
			
			//fade in when not playing from start
			if(!fromStart)
			{
				if(size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000)<1000)
				{
					volume1 = (float) ((size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000))/1000); 
				}
			}
			
			//fade out starting from here
			if(size/(mSampleRate*2/1000)>switchTimerLocal1)
			{
				volume1 = (float) (1 - (size/(mSampleRate*2/1000)-switchTimerLocal1)/1000);
				
				if(!startCrossfading)
				{
					 new Handler(Looper.getMainLooper()).post(new Runnable() {
						    public void run() {
						    	startCheckPos();
						    }
						});
					
					
					startCrossfading=true;
					
					
				}
				
			}
			
			int maxLength2 = (int) ((switchTimerLocal1+ValueSubtract+100)*(mSampleRate*2/1000)-size);
			boolean shouldChangePlayer=false;
			
			//loop for break if it meet switch
			for (int j = 0; j < audioTrackBuffsize/2; j++)
			{
				if(maxLength2==j)
				{
					shouldChangePlayer=true;
					break;
				}
				
				float sampleOff =0f;
			    if(s!=null)
			    {
			    	sampleOff= s[j];
			    }
			    
			    sampleOff=sampleOff * volume1;
			   
			    if(sampleOff > 32767f)
		        	sampleOff=32767f;
		    	if(sampleOff < -32767f)
		        	sampleOff=-32767f;

				shrt[j] = (short) sampleOff;
			}
			
			size=size+(audioTrackBuffsize/2);
			
			
			if(shouldChangePlayer)
			{
				audioTrack1.write(shrt, 0, maxLength2);
				break;
			}else
			{
				audioTrack1.write(shrt, 0, shrt.length);
				writtenbytes1 = writtenbytes1 + audioTrackBuffsize;
				marraychunkNonPitch1[i] = null;
			}
			
			i++;
			if(i==bufferValue)
			{
				i=0;
			}
			
		}
		
		
		writtenbytes1=0;
		
	}
	
	
	/**
	 * Low-memory form of playAudioTrackNew2, reading only set 2's merged slots.
	 */
	public void playAudioTrackNew2LowMemory()
	{
		AudioTimestamp audiodts = new AudioTimestamp();
	    audioTrack2.getTimestamp(audiodts);
		
	    jumpTimerB=startTimer-audiodts.framePosition/(mSampleRate/1000);
		
		audioTrack2.play();
		
		if(!isLoop)
   		{
			switchTimerLocal2=1000000000;
   		}
		
		double start=startTimer*(mSampleRate*2/1000);
		double size = start;
		
		short[] s;
		short[] shrt;
		int i=0;
		float volume1=0;
		while(!arrEosReceivedForAudioTrack2[0] && isPlaying)
		{
			shrt = new short[audioTrackBuffsize/2];
			
			s = marraychunkNonPitch2[i];
			
			//fade in
			if(size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000)<1000)
			{
				volume1 = (float) ((size/(mSampleRate*2/1000)-start/(mSampleRate*2/1000))/1000); 
			}
			
			
			//fade out starting from here
			if(size/(mSampleRate*2/1000)>switchTimerLocal2)
			{
				volume1 = (float) (1.0 - (size/(mSampleRate*2/1000)-switchTimerLocal2)/1000);
				
				if(!startCrossfading)
				{
					 new Handler(Looper.getMainLooper()).post(new Runnable() {
						    public void run() {
						    	startCheckPos();
						    }
						});
					
					
					startCrossfading=true;
					
				}
			}
			
			int maxLength2 = (int) ((switchTimerLocal2+ValueSubtract+100)*(mSampleRate*2/1000)-size);
			boolean shouldChangePlayer=false;
			
			//loop for break if it meet switch
			for (int j = 0; j < audioTrackBuffsize/2; j++)
			{
				if(maxLength2==j)
				{
					shouldChangePlayer=true;
					break;
				}
				
				float sampleOff =0f;
			    if(s!=null)
			    {
			    	sampleOff= s[j];
			    }
			    
			    sampleOff=sampleOff * volume1;
			   
			    if(sampleOff > 32767f)
		        	sampleOff=32767f;
		    	if(sampleOff < -32767f)
		        	sampleOff=-32767f;

				shrt[j] = (short) sampleOff;
			}
			
			size=size+(audioTrackBuffsize/2);
			
			
			if(shouldChangePlayer)
			{
				audioTrack2.write(shrt, 0, maxLength2);
				break;
			}else
			{
				audioTrack2.write(shrt, 0, shrt.length);
				writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
				marraychunkNonPitch2[i] = null;
			}
			
			i++;
			if(i==bufferValue)
			{
				i=0;
			}
			
		}
		
		writtenbytes2=0;
		
	}
	
	
	/**
	 * Set 2 decode loop, the same as loadPlayer1 except that it throttles against writtenbytes2
	 * and merges under lock2.
	 */
	public void loadPlayer2(final int index)
	{
		ByteBuffer[] codecInputBuffers  = arrmMediaCodec2[index].getInputBuffers();
		ByteBuffer[] codecOutputBuffers = arrmMediaCodec2[index].getOutputBuffers();
		
		
		// start decode loop
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		short[][] chunkBuffer = new short[bufferValue][];
		marraychunk2[index] = chunkBuffer;
		
		double[] arrAverage=null;
		
		int arrListIndex=0;
		
		arrWrittenbytes2[index]=0;
		arrmMediaCodec2[index].flush();
		
		if(!Global.getInstance().isLowMemoryDevice)
		{
			arrAverage=new double[bufferValue];
			mArrayAvgPower2[index]=arrAverage;
		}
		
		
		while (!arrEosReceived2[index])
		{
			// wait while enough data is buffered ahead of the audio track
			if(!(arrWrittenbytes2[index]-writtenbytes2< audioTrackBuffsize*bufferMultiplier))
			{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			int inputIndex = arrmMediaCodec2[index].dequeueInputBuffer(TIMEOUT_US);

			if (inputIndex >= 0)
			{
				ByteBuffer buffer = codecInputBuffers[inputIndex];

				int sampleSize = arrmMediaExtractor2[index].readSampleData(buffer, 0);
				if (sampleSize < 0)
				{
					arrmMediaCodec2[index].queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
				else
				{
					arrmMediaCodec2[index].queueInputBuffer(inputIndex, 0, sampleSize,arrmMediaExtractor2[index].getSampleTime(), 0);
					arrmMediaExtractor2[index].advance();
				}
			}

			int outIndex = arrmMediaCodec2[index].dequeueOutputBuffer(info, TIMEOUT_US);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				codecOutputBuffers = arrmMediaCodec2[index].getOutputBuffers();
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat outFormat = arrmMediaCodec2[index].getOutputFormat();
				
				
				// audioTrack2 exists only with crossfade; without it set 2 plays on audioTrack1,
				// whose rate is left unchanged here.
				if(isCrossfade){
					audioTrack2.setPlaybackRate(outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
				}
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				ShortBuffer decdoced = codecOutputBuffers[outIndex].asShortBuffer();
				
				short shortarrMovie[] = new short[info.size/2];
				decdoced.get(shortarrMovie);
				decdoced.clear();
				
					arrWrittenbytes2[index] = arrWrittenbytes2[index] + audioTrackBuffsize;
					
					chunkBuffer[arrListIndex] = shortarrMovie;
					
					synchronized (lock2) {
						arrWrittenOffset2[arrListIndex]++;
						// merge once every song has delivered this chunk
						if(arrWrittenOffset2[arrListIndex]==strSongs.length)
						{
							if(Global.getInstance().isLowMemoryDevice)
							{
								mergeAudio2LowMemory(arrListIndex);
							}else
							{
								mergeAudio2(arrListIndex);								 
							}
							
							arrWrittenOffset2[arrListIndex]=0;
						}
					}
					
					 if(!Global.getInstance().isLowMemoryDevice)
					 {
						arrAverage[arrListIndex] = calculateRms(shortarrMovie);
					 }

					arrListIndex++;
					
					if(arrListIndex==bufferValue)
						arrListIndex=0;
					
					arrmMediaCodec2[index].releaseOutputBuffer(outIndex, false);
			}

			// end of stream reached, stop decoding
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				arrEosReceived2[index] = true;
				
				break;
			}
			
			
		}
		
	}
	
	
	/**
	 * Stem file names under Global's selectedSongPath, copied from Global by loadPlayers; their
	 * order defines the stem index of all per-stem arrays.
	 */
	public String[] strSongs;
	/**
	 * Per-stem flag read by the normal merges: "false" keeps a stem out of SoundTouch.
	 */
	public String[] strSongsPitch;
	
	/**
	 * Opens stem index for set 1: an extractor on the file with its first audio track selected,
	 * and a started AAC decoder configured from a rebuilt codec config. It overwrites the shared
	 * mSampleRate with this file's rate. For index 0 it also reads the file duration. If the rate
	 * is not an AAC table rate, it returns early and the arrays keep null for this stem.
	 */
	public void startDecoding1(final int index)
	{
		// Cleared so loadPlayer1 and the crossfade play loop can run once this stem is opened.
		arrEosReceived1[index] = false;
		arrEosReceivedForAudioTrack1[index] = false;
		
		MediaExtractor arrmMediaExtractor = new MediaExtractor();

		FileDescriptor fd=null;
		File file = new File(Global.getInstance().selectedSongPath +"/" + strSongs[index]);
		FileInputStream inputStream = null;
		
		try
		{
		 inputStream = new FileInputStream(file);
		 fd = inputStream.getFD();
        }
		catch (IOException e)
        {
         e.printStackTrace();
        }
		
		
	    try 
	    {
	    	arrmMediaExtractor.setDataSource(fd);
	    	// The extractor holds its own reference, so the stream is closed at once.
	    	inputStream.close();
		} 
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (java.lang.IllegalArgumentException e) 
	    {
			e.printStackTrace();
		} 

	    if(index==0){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(cntx, Uri.fromFile(file));
		String timeT = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Duration in ms from the file's metadata; Long.parseLong throws if the file reports none.
		timeInMillisec = Long.parseLong( timeT );
		// release() declares IOException from API 29 on.
		try {
		retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    }
	
		int channelCount=0;
		for (int i = 0; i < arrmMediaExtractor.getTrackCount(); i++) 
		{
			 MediaFormat format = arrmMediaExtractor.getTrackFormat( i );
	         String mime = format.getString( MediaFormat.KEY_MIME );
	         
	         format.getLong( MediaFormat.KEY_DURATION );
	         
	         if( mime.startsWith( "audio/" ) )
	         {
	        	 arrmMediaExtractor.selectTrack( i );
	        	 ByteBuffer csd0 = format.getByteBuffer( "csd-0" );

	        	 for( int k = 0; k < csd0.capacity(); ++k )
	        	 {
	        	 }

	        	// Each stem overwrites this shared field, so later users get the last stem's rate.
	        	mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

	 		    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT );
	 		    break;
	         }
		  
		}
		
		// The codec is configured from a two-byte AAC-LC config built from rate and channels; the
		// file's own csd-0 is not passed on.
		MediaFormat mMediaFormat = makeAACCodecSpecificData( MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channelCount );
	    if( mMediaFormat == null )
	        return;
		
		MediaCodec mMediaCodec = null;
		try 
	    {
		    mMediaCodec = MediaCodec.createDecoderByType( "audio/mp4a-latm" );
	    } 
	    catch( IOException e ) 
	    {
		    e.printStackTrace();
	    }
		
		mMediaCodec.configure( mMediaFormat, null, null, 0 );

	    if( mMediaCodec == null )
	    {
	    	return;
	    }	
	    
	    mMediaCodec.start();
	    
	    // Stored only after start(), so a stem that failed earlier keeps its null entry.
	    arrmMediaCodec1[index]=mMediaCodec;
	    arrmMediaExtractor1[index]=arrmMediaExtractor;
	}
	
	
	/**
	 * Set 2 counterpart of startDecoding1, without the duration read.
	 */
	public void startDecoding2(final int index1)
	{
		final int index=index1;
		
		arrEosReceived2[index] = false;
		arrEosReceivedForAudioTrack2[index] = false;
		
		MediaExtractor mMediaExtractor2 = new MediaExtractor();

		File file = new File(Global.getInstance().selectedSongPath +"/" + strSongs[index]);
		FileDescriptor fd=null;
		FileInputStream inputStream = null;
		
		try
		{
		 inputStream = new FileInputStream(file);
		 fd = inputStream.getFD();
        }
		catch (IOException e)
        {
         e.printStackTrace();
        }
		
		
	    try 
	    {
	    	mMediaExtractor2.setDataSource(fd);
	    	inputStream.close();
		} 
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    } 
	
		int channelCount=0;
		for (int i = 0; i < mMediaExtractor2.getTrackCount(); i++) 
		{
			 MediaFormat format = mMediaExtractor2.getTrackFormat( i );
	         String mime = format.getString( MediaFormat.KEY_MIME );
	         

	         if( mime.startsWith( "audio/" ) )
	         {
	        	 mMediaExtractor2.selectTrack( i );
	        	 ByteBuffer csd0 = format.getByteBuffer( "csd-0" );

	        	 for( int k = 0; k < csd0.capacity(); ++k )
	        	 {
	        	 }

	        	mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

	 		    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT );
	 		    break;
	         }
		  
		}
		
		MediaFormat mMediaFormat = makeAACCodecSpecificData( MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channelCount );
	    if( mMediaFormat == null )
	        return;
		
		MediaCodec mMediaCodec2 = null;
		try 
	    {
		    mMediaCodec2 = MediaCodec.createDecoderByType( "audio/mp4a-latm" );
	    } 
	    catch( IOException e ) 
	    {
		    e.printStackTrace();
	    }
		
		mMediaCodec2.configure( mMediaFormat, null, null, 0 );

	    if( mMediaCodec2 == null )
	    {
	    	return;
	    }	
	    
	    mMediaCodec2.start();
	    
	    arrmMediaCodec2[index]=mMediaCodec2;
	    arrmMediaExtractor2[index]=mMediaExtractor2;
	}
	
	
	
	
	/**
	 * Builds a MediaFormat for the AAC decoder with a two-byte AudioSpecificConfig as csd-0: 5
	 * bits of object type, 4 bits of sampling-frequency index into the table below, 4 bits of
	 * channel count and three zero bits. Returns null for a rate missing from the table, such as
	 * 50000.
	 */
	private MediaFormat makeAACCodecSpecificData( int audioProfile, int sampleRate, int channelCount )
	{
	    MediaFormat format = new MediaFormat();
	    format.setString( MediaFormat.KEY_MIME, "audio/mp4a-latm" );
	    format.setInteger( MediaFormat.KEY_SAMPLE_RATE, sampleRate );
	    format.setInteger( MediaFormat.KEY_CHANNEL_COUNT, channelCount );
	    
	    // Table order follows the AAC sampling-frequency index, so 44100 is index 4.
	    int samplingFreq[] = {
	        96000, 88200, 64000, 48000, 44100,
	        32000, 24000, 22050, 16000, 12000,
	        11025, 8000
	    };
	
	    // Search the Sampling Frequencies
	    int sampleIndex = -1;
	    for( int i = 0; i < samplingFreq.length; ++i )
	    {
	        if( samplingFreq[i] == sampleRate ) 
	        {
	            sampleIndex = i;
	        }
	    }
	
	    if( sampleIndex == -1 ) 
	    {
	        return null;
	    }
	    
	    ByteBuffer csd = ByteBuffer.allocate( 2 );
	    // First byte is the profile shifted into the top five bits plus the high three bits of the
	    // index. For LC (2) at 44100, index 4, the byte is (2<<3)|(4>>1) = 0x12.
	    csd.put( (byte) ((audioProfile << 3) | (sampleIndex >> 1)) );
	    
	    csd.position( 1 );
	    // Second byte: the low bit of the index in the top bit, then the channel count. For index
	    // 4 and 2 channels, (4<<7)&0x80 = 0 and 2<<3 = 0x10, so csd-0 is 0x12 0x10.
	    csd.put( (byte) ((byte) ((sampleIndex << 7) & 0x80) | (channelCount << 3)) );
	    // flip sets the limit to the two bytes written and rewinds, so the codec reads the config
	    // from position 0.
	    csd.flip();
	    format.setByteBuffer( "csd-0", csd ); // add csd-0
	
	    for( int k = 0; k < csd.capacity(); ++k ) 
	    {
	    }
	    
	    return format;    
	}
	
	
	/** Releases the decoders, extractors and audio tracks of the last load, if there was one. */
	public void releasePlayers()
	{
		// Reads the arrays of the last load before loadPlayers replaces them; on the first load
		// they are null and the loop does nothing.
		for (int i = 0; arrmMediaCodec1 != null && i < arrmMediaCodec1.length; i++)
		{
			if(arrmMediaCodec1[i] != null)
			{
				arrmMediaCodec1[i].release();
				arrmMediaExtractor1[i].release();
			}
			// arrmMediaCodec2 has the same length as arrmMediaCodec1, since both were sized from
			// one strSongs.
			if(arrmMediaCodec2[i] != null)
			{
				arrmMediaCodec2[i].release();
				arrmMediaExtractor2[i].release();
			}
		}
		if(audioTrack1 != null)
		{
			audioTrack1.release();
		}
		if(audioTrack2 != null)
		{
			audioTrack2.release();
		}
	}
	
	/**
	 * Builds set 1's streaming 16-bit stereo track at mSampleRate, so it must follow
	 * startDecoding; the buffer is mSampleRate bytes, at 44100 Hz a quarter second of audio. It
	 * also fixes the chunk size used everywhere at 4096 bytes.
	 */
	public void AACDecoderAndPlay1()
	{
		AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
		
		audioTrack1 = new AudioTrack(AudioManager.STREAM_MUSIC,
				mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mSampleRate,
                AudioTrack.MODE_STREAM);
		
		
		audioTrackBuffsize = 4096;
	}
	
/**
 * Same track for set 2, created only with crossfade; audioTrackBuffsize is shared and set by
 * AACDecoderAndPlay1.
 */
public void AACDecoderAndPlay2()
	{
		AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
		
		audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC,
				mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mSampleRate,
                AudioTrack.MODE_STREAM);
	}
	
	/**
	 * Duration in ms of the first stem, read by startDecoding1.
	 */
	public float getDuration()
	{
		return timeInMillisec;
	}
	
	
	/**
	 * Same effect as setVolumeForIndex; the merges pick up the new gain in the next slot they mix.
	 */
	public void setVolume(int indexofcheckbox,float volume2)
	{
		volume[indexofcheckbox] = volume2;
	}
	
	/**
	 * Sample rate in Hz from startDecoding; mSampleRate*2/1000 gives interleaved stereo samples
	 * per ms and mSampleRate/1000 frames per ms, both by integer division.
	 */
	private int mSampleRate=0;
	
	/**
	 * Bytes written by set 1's play loop, 4096 per chunk; each of set 1's decoders throttles
	 * against it, and it goes back to 0 when a pass ends.
	 */
	float writtenbytes1;
	float writtenbytes2;

    /**
     * Crossfade length in ms: each fade-in and fade-out spans 1000 ms, and changeStartTimer and
     * startCheckPos offset by it.
     */
    int ValueSubtract=1000;
    
    /**
     * Loop start in ms, where the idle set is seeked and where a switching play loop restarts its
     * count.
     */
    long startTimer=0;
    /**
     * Handover point in ms; 1000000000 means no handover is pending.
     */
    public long switchTimer=1000000000;
    long switchTimerOld;
	
	/**
	 * ms added to each track's played time to give song time; set at each play start and handover.
	 */
	float jumpTimerA=0;
	float jumpTimerB=0;
    
    /**
     * When set, the next play start keeps its switch point even with loop off; the play loop
     * clears it on use.
     */
    boolean isNextClicked=false;
    boolean isRepeat=false;
    boolean isLoop=false;
    boolean repeatToogle=false;
    
    /**
     * Set by the outgoing play loop when its fade-out begins and startCheckPos is posted; cleared
     * by startCheckPos when the handover ends.
     */
    boolean startCrossfading=false;
    /**
     * Set inside startCheckPos once the incoming loop has been started.
     */
    boolean startedCrossfading=false;
    /**
     * True while fadeOutPlayers' ticks should keep lowering the volume; clearing it makes the next
     * tick restore full volume.
     */
    boolean boolFadeOut;


/**
 * Stops playback at once: clearing isPlaying ends the play loops after their current chunk, and
 * the stop flags end all stem decoders of both sets. Clocks, fade state and the active set go back
 * to their starting values. With isPlayNext a reload follows, keeping the mixer settings through
 * isOncePlayed.
 */
public void stopPlayers(boolean isPlayNext)
{
	isPlaying=false;
	
	switchTimer=1000000000;
	
	for (int m = 0; m < strSongs.length; m++)
	{
		stopPlayer(m);
		stopPlayer2(m);
	}
	
	boolFadeOut=false;
	
	fadeVolume=1;
	
	jumpTimerA=0;
	jumpTimerB=0;
	
	isPlayerAPlaying=true;
	
	if(!isPlayNext) return;
	
	// Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
	// such as the main thread. The 500 ms delay is longer than the 100 ms sleeps in the decoder
	// loops, giving them time to see their stop flags before loadPlayers releases their codecs.
	final Handler handler = new Handler();
	handler.postDelayed(new Runnable() {
	  @Override
	  public void run() {
		  isOncePlayed=true;
		  Log.d("wbt1", "stopPlayers - loadPlayers");
		  loadPlayers();
		
		  if(Global.getInstance().isDeviceTablet)
		  {
			  ((PlayTabletActivity)cntx).resetRearrangedSection();
			  
		  }else
		  {
			  ((PlayActivity)cntx).resetRearrangedSection();
			  
		  }
		  
		  
	  }
	}, 500);
}

float fadeVolume;

/**
 * Lowers the tracks' volume every 100 ms by 1/(time*10), so a 3 s fade takes about 30 ticks from 1
 * down to 0; like stopPlayers it needs a Looper on the calling thread.
 */
public void fadeOutPlayers(final int time)
{
	boolFadeOut=true;
	fadeVolume=1;
	
	final Handler handler = new Handler();
	  handler.postDelayed(new Runnable() {
	    @Override
	    public void run() {
	      if(boolFadeOut)
	      {
	    	  // At zero volume it stops the decoders and play loops through their EOS flags, and
	    	  // clears isPlaying, so the next onPlayPause plays rather than fading out again.
	    	  if(fadeVolume<=0)
	    	  {
	    		  isPlaying=false;
	    		  for (int m = 0; m < strSongs.length; m++)
	   	    	  {
		    		  stopPlayer(m);
		    		  stopPlayer2(m);
	   	    	  }
	    	  }else
	    	  {
	    			  audioTrack1.setVolume(fadeVolume);
	    			  
	    			  if(isCrossfade)
					  {
	    				  audioTrack2.setVolume(fadeVolume);
					  }
	    		  
	    		  // For time = 2 the step is 0.05, so the volume reaches 0 after 20 ticks, 2 s.
	    		  fadeVolume = (float) (fadeVolume - (1.0 /(time *10.0)));
	    		  
	    		  Log.d("VOL1", String.valueOf(fadeVolume));
	    	   
		    	  // keep fading out the songs
		    	  handler.postDelayed(this, 100);
	    	  }
	      }else
	      {
	    	  // Cancelled fade: full volume is restored and the runnable is not posted again.
	    	  audioTrack1.setVolume(1f);
	    	  
	    	  if(isCrossfade)
			  {
				  audioTrack2.setVolume(1f);
			  }
	      }
	      
	    }
	  }, 100);
}
	
	/**
	 * Raising both flags ends stem index's decoder loop in set 1 and, for index 0, set 1's
	 * crossfade play loop too; startDecoding1 or a restart clears them again.
	 */
	public void stopPlayer(int index)
    {
		arrEosReceivedForAudioTrack1[index] = true;
  	   	arrEosReceived1[index] = true;
    }

	/**
	 * Set 2 counterpart of stopPlayer.
	 */
	public void stopPlayer2(int index)
    {
		 arrEosReceivedForAudioTrack2[index] = true;
    	 arrEosReceived2[index] = true;
    }

	/**
	 * muteMode multiplies the stem in the merges: 0 silences it, 1 leaves it unchanged, from the
	 * next slot mixed.
	 */
	public void setMuteForIndex(int indexofcheckbox, int muteMode)
    {
    	mute[indexofcheckbox] = muteMode;
    }

	/**
	 * An index past the end of the pan array is ignored.
	 */
	public void setPanForIndex(int indexofcheckbox, float panValue)
    {
		try
		{
			pan[indexofcheckbox] = panValue;
		}catch(ArrayIndexOutOfBoundsException ex)
		{
		}
    	
    }

	public void setVolumeForAll(float volume2)
    {
		for (int i = 0; i < strSongs.length; i++)
		{
			volume[i] = volume2;
		}
    }

	public void setMuteForAll(int muteMode)
    {
		for (int i = 0; i < strSongs.length; i++)
		{
			 mute[i] = muteMode;
		}
    }


	public void setVolumeForIndex(int indexofcheckbox, float volume2)
    {
		 volume[indexofcheckbox] = volume2;
    }


	/**
	 * Sets playback speed on the track or tracks through PlaybackParams, which exist from API 23;
	 * on older versions nothing changes.
	 */
	public void changePlayBackValue(float playvalue)
    {
		 if(Build.VERSION.SDK_INT >= 23){
		 PlaybackParams myPlaybackParams = audioTrack1.getPlaybackParams();
	     myPlaybackParams.setSpeed(playvalue);
		 
		 audioTrack1.setPlaybackParams(myPlaybackParams);
		 
		 if(isCrossfade)
		 {
			 PlaybackParams myPlaybackParams2 = audioTrack2.getPlaybackParams();
		     myPlaybackParams2.setSpeed(playvalue);
			 audioTrack2.setPlaybackParams(myPlaybackParams2);
		 }
		 
		 }
    }
	
	/**
	 * On low-memory devices value picks arrPitch[value+6] as the track pitch, each track updated
	 * on its own thread; value 2 uses entry 8, 1.122. Otherwise both SoundTouch objects shift by
	 * value semitones. Values from -6 to 6 stay on the filled table entries.
	 */
	public void setPitch(int value)
	{
		if(Global.getInstance().isLowMemoryDevice)
		{
			
			final int localPitch=value+6;
			
			Runnable r = new Runnable()
			{
			    public Runnable pass(int n) {
			        this.n = n;
			        return this;
			    }
			    
			    int n;
			    @Override
			    public void run()
			    {
			    	if(audioTrack1!=null)
			    	{
				    	PlaybackParams myPlaybackParams = audioTrack1.getPlaybackParams();
					     myPlaybackParams.setPitch(arrPitch[localPitch]);
					     audioTrack1.setPlaybackParams(myPlaybackParams);
			    	}
			    	
			    }
			}.pass(0);
			
			final Thread thread = new Thread(r); 
			thread.start();
			
			Runnable r1 = new Runnable()
			{
			    public Runnable pass(int n) {
			        this.n = n;
			        return this;
			    }
			    
			    int n;
			    @Override
			    public void run()
			    {
			    	if(audioTrack2!=null)
			    	{
				    	PlaybackParams myPlaybackParams = audioTrack2.getPlaybackParams();
					     myPlaybackParams.setPitch(arrPitch[localPitch]);
					     audioTrack2.setPlaybackParams(myPlaybackParams);
			    	}
			    	
			    }
			}.pass(0);
			
			final Thread thread2 = new Thread(r1); 
			thread2.start();
			
		}else
		{
			soundTouch1.setPitchSemi(value);
			soundTouch2.setPitchSemi(value);
		}
		
	}
    
    
    /**
     * Only logs when the object is collected; it frees nothing, and codecs and tracks are released
     * only by releasePlayers.
     */
    @Override
    protected void finalize() {
    	Log.d("wbt1", "finalize");
    }
	
	
}

/*
 * Runs a single-screen internet radio player: a MediaPlayer streams one of a fixed list of station
 * URLs, chosen by the index mSelURL and stepped with next and previous controls. A main-thread
 * Handler drives a five-second tick that refreshes the playlist highlight and counts down the
 * sleep timer. The same Handler receives results posted from worker threads: a playlist built on a
 * new thread, and stream titles fetched by a Timer every ten seconds. Playback starts through
 * playMusic, which prepares asynchronously and starts a companion service, and stops through
 * stopMusic, which resets the player so it can take a new data source. Calls and connectivity
 * changes go through these two, while the sleep timer ends in finishActivity. The selected station
 * and the sleep deadline are kept in small private files, so a relaunch carrying the playMusic
 * extra can resume both.
 */
package betty.app.streamingplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity 
{
	private static final String			LOGTAG 					= "streaming";
    private ImageButton					playButton;
    /**
     * True from playMusic until stopMusic or finishActivity. It is set before preparing starts, so
     * it tracks what the user asked for rather than whether audio is audible yet; the prepared,
     * metadata, connectivity and playlist code all check it.
     */
    private boolean						isPlaying;
    private BroadcastReceiver			mReceiver 				= null;
	/**
	 * Created by startStreamMetaThread and cancelled in onDestroy; its task runs on the timer's
	 * own thread, not the main thread.
	 */
	private Timer						mStreamMetaTimer;
	private PhoneStateListener			mPhoneStateListener;

    
	/*
	 * Sleep timer
	 */
    int 		mTimerProgress				= 0;
	/**
	 * Sleep timer state in seconds. mTimerDue is the length, with 0 meaning no timer, and
	 * mTimerProgress grows by 5 on each five-second tick until it reaches mTimerDue.
	 */
	int			mTimerDue					= 0;
	/**
	 * Seconds still left on a timer restored by onNewIntent. When positive it overrides the
	 * spinner's minute value on the next non-zero selection; onRestart clears it.
	 */
	long		sleepAfterSecVal			= 0;
	
    /*
     *  buffer MediaPlayer
     */
    int			buffering 					= 0;

	/*
	 * For resuming after the ending of a phone call
	 */
	boolean		wasStoppedByRinging 		= false;
	/**
	 * Set only for the duration of the stop-and-replay done for RESUME_PLAY_ON_NETWORK_ERROR.
	 */
	boolean		mResumingOnError 			= false;
	
	/*
	 * notification
	 */
	static final int NOTIFY_ID 		= 123123135;
	Notification notification;
	NotificationManager notificationManager;
	
    /*
	 * Mobile networking WiFi lock
	 */
    WifiManager.WifiLock 	wifiLock;

    /*
     * Handler message codes
     */
    static final int		PLAY_LIST_DONE		= 1111;
    /**
     * PLAY_LIST_DONE and META_DATA_STREAM_TITLE travel in arg1 of obtained messages, whose what
     * stays 0, while REFRESH_CURRENT_PLAYING and RESUME_PLAY_ON_NETWORK_ERROR are sent as what
     * codes, so the handler tests the two fields separately.
     */
    static final int		REFRESH_CURRENT_PLAYING= 1;
    static final int		META_DATA_STREAM_TITLE = 2222;
    static final int		RESUME_PLAY_ON_NETWORK_ERROR = 2;
    
    /*
     * handle message
     */
	Handler 				mHandler = new Handler()
	{
		// Runs on the main thread, so worker results are applied to views here. A finished
		// playlist is installed only if station 0 is still selected; otherwise its message falls
		// into the switch, where its what of 0 matches no case and it is dropped. A title message
		// likewise matches no case and is handled after the switch.
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.arg1 == PLAY_LIST_DONE && currentPlayingSwiss()) {
				// From here on a shown playlist makes the title block below hide the stream title
				// instead of showing it.
				mPlayListAdapter = (PlayListAdapter)msg.obj;
				ListView	listview = findViewById(R.id.playlist);
				listview.setAdapter(mPlayListAdapter);
				restorePlaylistButton();
				moveToNowPlaying();
			} else {
				switch (msg.what) {
					case REFRESH_CURRENT_PLAYING:
						if(mPlayListAdapter != null) {
							// Only a change of the highlighted row redraws the list and scrolls to
							// it, so the list is not pulled back to the on-air row on every tick.
							int		last = mPlayListAdapter.mCurPlaying;
							mPlayListAdapter.updateCurPlaying();
							if (last != mPlayListAdapter.mCurPlaying) {
								ListView	listView = findViewById(R.id.playlist);
								listView.invalidateViews();
								
								moveToNowPlaying();
							}
						}
						
						// this call goes with message REFRESH_CURRENT_PLAYING
						checkAndUpdateSleepTimer();
						
						// send REFRESH_CURRENT_PLAYING every 5 second
						sendEmptyMessageDelayed(REFRESH_CURRENT_PLAYING, 5000);
						break;
	
					case RESUME_PLAY_ON_NETWORK_ERROR:
						Log.d("bufferring", "RESUME_PLAY_ON_NETWORK_ERROR");
						// A stop pressed within the 500 ms leaves the player stopped.
						if (!isPlaying) break;
						mResumingOnError = true;
						// stopMusic resets the player to idle, which lets playMusic set the data
						// source again and prepare a fresh connection.
						stopMusic();
						playMusic();
						mResumingOnError = false;
						break;
				}
			}
						
			if (msg.arg1 == META_DATA_STREAM_TITLE) {
				String	title = (String)msg.obj;
				
				//
				// only show stream meta when no playlist is shown
				//
				if (mPlayListAdapter == null
					&& title.length() > 0 && isPlaying) 
				{
					TextView tv = findViewById(R.id.textView_meta_stream_title);
					tv.setTextColor(Color.DKGRAY);
					tv.setBackgroundColor(Color.LTGRAY);
					tv.setText(title);
					tv.setVisibility(View.VISIBLE);
					// The same title also replaces the text of the ongoing notification.
					sendNotification(title);
				}
				else
				{
					// A title that is empty, arrives while stopped, or arrives while a playlist is
					// shown hides the title view.
					clearMetaInfo();
				}
			}
		}
	};
	
	// Playlist ListView
	public class PlayListAdapter extends BaseAdapter 
	{
	    private Context mContext;
		/**
		 * Program entries loaded once in the constructor. mCurPlaying indexes the entry judged to
		 * be on air; it is -1 until updateCurPlaying finds one and keeps its last value when no
		 * entry matches.
		 */
		private PlayListItem		mPlayList[] 		= {};
		public int					mCurPlaying			= -1;

        /**
         * getPlaylist calls this on a worker thread, so the list is loaded off the main thread.
         */
        public PlayListAdapter(Context c) {
            mContext = c;
            mPlayList = GetPlayList.getPlayList();
        }
        
        /**
         * Needs at least two entries, because each candidate is checked against its successor's
         * start time.
         */
        public void updateCurPlaying() {
        	if (mPlayList.length >= 2) {
				// The current time is read in CET and compared with mHourSwiss, while getView
				// displays mHourLocal.
				Calendar	cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("CET"));
				int curHour = cal.get(Calendar.HOUR_OF_DAY);
				int curMinute = cal.get(Calendar.MINUTE);
				
				// Picks the entry that has begun by the current CET time and whose successor
				// starts later. Example with entries 13:50, 14:30 and 15:10: at 14:05 index 0
				// matches, and at 14:45 index 1. The last entry is never chosen.
				for (int i = 0; i < mPlayList.length - 1; i++) {
					if (mPlayList[i].mHourSwiss < curHour
						|| (mPlayList[i].mHourSwiss == curHour && mPlayList[i].mMinute <= curMinute)
						) {
						if (curHour < mPlayList[i+1].mHourSwiss) {
							mCurPlaying = i;
							break;
						} else if (curHour == mPlayList[i+1].mHourSwiss
								   && curMinute < mPlayList[i+1].mMinute) {
							mCurPlaying = i;
							break;
						}
					}
				}
        	}
        }
        
		@Override
		public Object getItem(int position) {
			// Positions past the end give null, which moveToNowPlaying checks before using the
			// item.
			return position < mPlayList.length ? mPlayList[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	    public View getView(int position, View convertView, ViewGroup parent) {
	        TextView textview = new TextView(mContext);
	        PlayListItem	item =  mPlayList[position];
	        // Each row is a new TextView showing start time, composer, then the title on a second
	        // line, e.g. "09:05 - composer" over the title.
	        textview.setText(String.format("%02d:%02d - %s\n%s", 
	        					item.mHourLocal,
	        					item.mMinute,
	        					item.mComposer,
	        					item.mTitle
	        				)
	        				);
	        AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
	        textview.setLayoutParams(param);
	        textview.setTextColor(Color.BLACK);
	        
	        // Rows are rebuilt on each invalidateViews, so the grey highlight follows mCurPlaying
	        // after REFRESH_CURRENT_PLAYING changes it.
	        if (position == mCurPlaying) {
	        	textview.setBackgroundColor(Color.LTGRAY);
	        }
	        
	        return textview;
	    }

	    public int getCount() {
	        return mPlayList.length;
	    }
	}
	
	/**
	 * Non-null only while station 0's playlist is shown; updateStationText clears it for other
	 * stations, and while it is set the stream title stays hidden.
	 */
	PlayListAdapter 	mPlayListAdapter;
	
	/**
	 * One listener for the four playlist and station buttons, dispatching on the view id.
	 */
	View.OnClickListener	ButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button_now_playing:
				moveToNowPlaying();
				break;
				
			case R.id.button_get_playlist:
				getPlaylist(v);
				break;
			case R.id.button_prev_station:
				prevStation();
				break;
			case R.id.button_next_station:
				nextStation();
				break;
			}
		}
	};

    /**
     * Undoes onCreate's setup: the notification, connectivity receiver, metadata timer, queued
     * handler messages, call listener and Wi-Fi lock, then the player.
     */
    @Override protected void onDestroy() {
    	removeNotification();
    	unregisterReceiver(mReceiver);
    	mStreamMetaTimer.cancel();
    	// Drops the pending REFRESH_CURRENT_PLAYING, which otherwise reschedules itself forever,
    	// along with any delayed network resume.
    	mHandler.removeCallbacksAndMessages(null);
    	TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (mgr != null) {
    		mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    	}
		wifiLock.release();
        if (isPlaying) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        isPlaying = false;
        
        AdControl.getInstance().Destroy();
        
        Log.i(LOGTAG, "onDestroy");
        
        super.onDestroy();
    }
    
    
    /**
     * Station table indexed by mSelURL; index 0 is the only station with a playlist, as
     * currentPlayingSwiss tests. Adding or reordering entries changes which station a saved index
     * in recent_play_info.txt refers to.
     */
    MusicURL 			mMusicURL[]				= new MusicURL[] {
    		new MusicURL(MusicURL.MP3, "Radio Swiss Classic 128kbps", "http://streaming.swisstxt.ch/m/rsc_de/mp3_128"),
    		new MusicURL(MusicURL.MP3, "LINN", "http://radio.linnrecords.com:8004/stream"),
    		new MusicURL(MusicURL.MP3, "WQXR", "http://wnyc-wqxr-ice.streamguys.com/wqxr"),
    		new MusicURL(MusicURL.MP3, "AVRO Classical", "http://icecast.omroep.nl/radio4-bb-mp3"),
    };
    int					mSelURL					= 0;

    /**
     * Reads the absolute deadline in epoch milliseconds written by saveSleepTime. A missing or
     * empty file or a bad number is caught and yields 0, which callers treat as no timer.
     */
    long loadSleepTime()
    {
    	Scanner 		scanner = null;
    	long			ret = 0;

		try {
			FileInputStream fin = openFileInput("sleep_time.txt");
			BufferedReader buffer = new BufferedReader(new InputStreamReader(fin));
			String data = buffer.readLine();
			scanner = new Scanner(data);
			// The file holds the number padded with spaces, e.g. " 123456 "; the scanner skips the
			// leading delimiter and reads the digits.
			scanner.useDelimiter(" ");
			ret = scanner.nextLong();
			buffer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		Log.i(LOGTAG, "loadSleepTime " + ret);
		
		return ret;
    }

    /**
     * Stores an absolute deadline so it outlives the activity; 0 clears it, as done on cancel and
     * on exit.
     */
    void saveSleepTime(long sleepTime)
    {
    	Log.i(LOGTAG, "saveSleepTime " + sleepTime);
    	
		try {
			FileOutputStream fout = openFileOutput("sleep_time.txt", MODE_PRIVATE);
			BufferedWriter bufWrite = new BufferedWriter(new OutputStreamWriter(fout));
			String 	msg = " " + sleepTime + " ";
			bufWrite.write(msg);
			bufWrite.newLine();
			bufWrite.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sets up in order: Wi-Fi lock and player with its listeners, the connectivity receiver,
     * controls, the five-second tick, the sleep spinner, the saved station, the call listener and
     * the title timer, then resumes playback if launched with the playMusic extra.
     */
    @Override 
    public void onCreate(Bundle icicle) {
    	
    	Log.i(LOGTAG, "onCreate");
    	    	
        super.onCreate(icicle);
        setContentView(R.layout.activity_main2);

        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Held from creation until onDestroy so streaming keeps the Wi-Fi radio awake; the
		// player's partial wake mode keeps the CPU running while it plays.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "sample_wifi_lock");
		wifiLock.acquire();

        mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		
        // Each buffering update advances the text indicator in onBufferUpdateClb.
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				onBufferUpdateClb();
			}
        });
        
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
	             Log.d("bufferring", "MediaPlayer onPrepared");
	             // prepareAsync may finish after the user has pressed stop; starting only while
	             // isPlaying is set keeps that stop in force.
	             if (isPlaying) {
	            	 mp.start();
	             }
			}
        });
        
        mMediaPlayer.setOnErrorListener(
    		new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d("bufferring", "MediaPlayer OnError " + what + ", " + extra);
					
					return false;
				}
        	}
        );
        
        mMediaPlayer.setOnInfoListener(
    		new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						Log.d("bufferring", "mp onInfo MEDIA_INFO_BUFFERING_START, " + extra);
					}
					else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						Log.d("bufferring", "mp onInfo MEDIA_INFO_BUFFERING_END, " + extra);
					}
					else {
						Log.d("bufferring", "mp onInfo what " + what + " extra " + extra);
					}
					
					return false;
				}
        	}
        );
        
        // A connectivity broadcast that finds a connected network while playing schedules a replay
        // 500 ms later, so a stream cut by a network switch restarts on the new network. A null
        // network info throws inside the try and counts as not connected.
        mReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			boolean				bConnected = false;
    			try {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
    				bConnected = ni.isConnected();
    			}
                catch (Exception e) {
                    e.printStackTrace();
                }
				
				if (bConnected) {
					Log.d("bufferring", "network Connected");
					
					if (isPlaying) {
						// Each such broadcast queues its own delayed message; several in a row
						// give several replays.
						mHandler.sendEmptyMessageDelayed(RESUME_PLAY_ON_NETWORK_ERROR, 500);
					}
				}
				else{
					Log.d("bufferring", "network Not Connected");
				}
    		}
    	};
    	registerReceiver (mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        initControls();
        
        isPlaying = false;
        
        findViewById(R.id.button_get_playlist).setOnClickListener(ButtonClick);
        findViewById(R.id.button_now_playing).setOnClickListener(ButtonClick);
        findViewById(R.id.button_next_station).setOnClickListener(ButtonClick);
        findViewById(R.id.button_prev_station).setOnClickListener(ButtonClick);
        
        // Starts the self-rescheduling five-second tick that drives the playlist highlight and the
        // sleep countdown.
        mHandler.sendEmptyMessageDelayed(REFRESH_CURRENT_PLAYING, 5000);

		// Minutes for each spinner position; the 0 at position 0 stands for off.
		final int[]		sleepMinutes = {0, 5, 10, 30, 60, 120, 180};

        Spinner spinnerSleep = findViewById(R.id.spinner_sleep);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.times, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSleep.setAdapter(adapter);
        
        spinnerSleep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.i(LOGTAG, "spinnerSleep onItemSelected: " + sleepMinutes[position]);
				// Position indexes sleepMinutes, so R.array.times must list seven entries in the same
				// order. Position 0 cancels the timer; the toast and the file reset happen only if
				// a timer was running.
				if (position == 0 ) {
					if (mTimerDue != 0) {
						Toast.makeText(getApplicationContext(), "sleep timer canceled", Toast.LENGTH_SHORT).show();
						saveSleepTime(0);
					}
					mTimerProgress = 0;
					mTimerDue = 0;
				} else {
					if (0 < sleepAfterSecVal) {
						Log.i(LOGTAG, "sleepAfterSecVal " + sleepAfterSecVal);
						// A restored timer keeps its remaining seconds instead of restarting the
						// full period, e.g. 600 s left is announced as 10 minutes.
						sleepAfterSec((int)sleepAfterSecVal);
					} else {
						// Example: position 3 gives 30 * 60 = 1800 seconds.
						sleepAfterSec(sleepMinutes[position] * 60);
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i(LOGTAG, "sleep timer onNothingSelected");
			}
		});
        
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Must run before updateStationText so the label shows the restored station.
        loadRecentPlayInfo();
        
        // updateStationText also calls stopMusic; with isPlaying still false it leaves the player
        // alone and only clears the notification and title.
        updateStationText();
        
		initAd();
        
		// Pauses for calls and resumes afterwards: wasStoppedByRinging records whether the call
		// stopped playback, and IDLE replays only in that case.
		mPhoneStateListener = new PhoneStateListener()
		{
			@Override
		    public void onCallStateChanged(int state, String incomingNumber)
			{
		        if (state == TelephonyManager.CALL_STATE_RINGING)
		        {
		            Log.i(LOGTAG, "CALL_STATE_RINGING");
		            // stopMusic returns true only when it actually stopped playback, so a ring
		            // while stopped leaves nothing to resume.
		            wasStoppedByRinging = stopMusic();
		        }
		        else if (state == TelephonyManager.CALL_STATE_IDLE)
		        {
		            Log.i(LOGTAG, "CALL_STATE_IDLE");
	            	if (wasStoppedByRinging) {
	            		wasStoppedByRinging = false;
	            		Log.i(LOGTAG, "resuming...");
	            		playMusic();
	            	}
		        }
		        else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
		        {
		            Log.i(LOGTAG, "CALL_STATE_OFFHOOK");		        
		            // An outgoing call goes straight to OFFHOOK without RINGING, so playback is
		            // stopped here as well.
		            // When nothing was playing, the flag keeps what ringing set.
		            if (stopMusic()) {
		            	wasStoppedByRinging = true;
		            }
		        }
		        else {
		            Log.i(LOGTAG, "CALL_STATE : " + state);
		        }
		        super.onCallStateChanged(state, incomingNumber);
		    }
		};

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
        {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        
        startStreamMetaThread();
        
        clearMetaInfo();
        
        // An intent carrying p_value "playMusic" resumes playback and sends the task to the
        // background instead of showing the screen.
        String p_value = getIntent().getStringExtra("p_value");
        if ( p_value != null && p_value.equals("playMusic")) {
        	Log.i(LOGTAG, "resume music from DummyService onCreate");
        	playMusic();
        	moveTaskToBack(true);
        }
    }
    
    /**
     * Restores the last played station index. A read failure leaves ret at 0, selecting the first
     * station; an index outside the current table is ignored.
     */
    void loadRecentPlayInfo() {
    	Scanner 		scanner = null;
    	int				ret = 0;

		try {
			FileInputStream fin = openFileInput("recent_play_info.txt");
			BufferedReader buffer = new BufferedReader(new InputStreamReader(fin));
			String data = buffer.readLine();
			scanner = new Scanner(data);
			scanner.useDelimiter(" ");
			ret = scanner.nextInt();
			buffer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}

		if (ret >= 0  && ret < mMusicURL.length) {
			mSelURL = ret;
		}
    }
    
    /**
     * Called from playMusic, so the file holds the station last played, not the one last browsed
     * to.
     */
    void saveRecentPlayInfo() {
    	Log.i(LOGTAG, "saveRecentPlayInfo()");
    	
		try {
			FileOutputStream fout = openFileOutput("recent_play_info.txt", MODE_PRIVATE);
			BufferedWriter bufWrite = new BufferedWriter(new OutputStreamWriter(fout));
			String 	msg = "" + mSelURL;
			bufWrite.write(msg);
			bufWrite.newLine();
			bufWrite.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(LOGTAG, "onNewIntent");
		super.onNewIntent(intent);
		
        if ( intent != null ) {
        	String p_value = intent.getStringExtra("p_value");
        	if ( p_value != null && p_value.equals("playMusic")) {
        		Log.i(LOGTAG, "resume music from DummyService onNewIntent");

        		// load sleep time
        		long curTime = System.currentTimeMillis();
        		long sleepTime = loadSleepTime();
        		
        		// only resume the timer if more than 15 seconds are left
        		if (curTime + 15000 < sleepTime) {
        			// Example: a deadline 600000 ms ahead gives 600 seconds; a saved 0 never
        			// passes the test.
        			sleepAfterSecVal = (sleepTime - curTime) / 1000;
        		}
        		
            	playMusic();
            	moveTaskToBack(true);
        	}
        }
	}

	/*
	 * Start timer for sleep after number of seconds
	 */
    void sleepAfterSec(int sec) {
    	// Restarts the countdown from zero and saves now + sec as the deadline. sec * 1000 is int
    	// arithmetic, which holds the largest spinner value of 10800 s as 10,800,000 ms.
    	mTimerProgress = 0;
    	mTimerDue = sec;
    	Toast.makeText(getApplicationContext(), "sleep after " + (sec / 60) + " minutes", Toast.LENGTH_SHORT).show();
    	
    	long curTime = System.currentTimeMillis();
    	long sleepTime = curTime + sec * 1000;
    	saveSleepTime(sleepTime);
    }
 
    
    /**
     * Polls the selected station's stream title every 10 s, starting at once, on the Timer's
     * thread, and posts it to mHandler because views are only touched on the main thread. Nothing
     * is fetched while stopped.
     */
    public void startStreamMetaThread()
    {
    	mStreamMetaTimer = new Timer();
    	TimerTask r = new TimerTask() {
    		@Override
    		public void run() {
    			
    			if (isPlaying) {
    				Message		msg = mHandler.obtainMessage();
    				try {
    					// A new IcyStreamMeta is built on each poll from the currently selected
    					// station, so a station change is picked up on the next run.
    					URL url = new URL(mMusicURL[mSelURL].mURL);
    					IcyStreamMeta icy = new IcyStreamMeta(url);
						msg.arg1 = META_DATA_STREAM_TITLE; 
					    msg.obj = icy.getTitle();
					    mHandler.sendMessage(msg);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						Log.d("bufferring", "meta exception");
						e.printStackTrace();
					}
    			}
    		}
    	};
    	mStreamMetaTimer.schedule(r, 0, 10000);
    }
    
    /**
     * Cycles four characters as a buffering indicator: counts 1, 2, 3 and 4 show |, /, - and a
     * backslash.
     */
    void onBufferUpdateClb() {
    	buffering++;
    	String buffer_state[] = {"\\", "|", "/", "-"};
	    TextView tv = findViewById(R.id.textView_msg);
	    tv.setText(buffer_state[buffering % 4]);
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();    	
    	Log.i(LOGTAG, "onPause");
    }

    @Override
    protected void onStop() 
    {
    	super.onStop();
    	Log.i(LOGTAG, "onStop");
    }
    
    @Override
    protected void onRestart() 
    {
    	super.onRestart();
    	Log.i(LOGTAG, "onRestart");
    	// Forgets a restored sleep time once the user brings the screen back, so later spinner
    	// choices use their own minutes.
    	sleepAfterSecVal = 0;
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	Log.i(LOGTAG, "onResume");
    }
    
    /**
     * Always clears the notification and title, but touches the player and service only while
     * playing. Returns whether playback was actually stopped, which the call listener uses to
     * decide on resuming.
     */
    boolean stopMusic() {
    	
    	removeNotification();
    	clearMetaInfo();
    	boolean	ret = false;
    	
        if (isPlaying) {
        	ret = true;
        	isPlaying = false;
        	playButton.setImageResource(R.drawable.play);
            mMediaPlayer.stop();
            // reset returns the player to its idle state, which playMusic needs before
            // setDataSource can be called again.
            mMediaPlayer.reset();
            stopService(new Intent(MainActivity.this, DummyService.class));
        }
        
        return ret;
    }
    
    /**
     * Shows the 1-based station number and name, e.g. index 1 shows [2]. Changing station always
     * stops playback; the user presses play again for the new stream.
     */
    void updateStationText() {
        TextView tv = findViewById(R.id.textView_station);
        tv.setTextColor(Color.LTGRAY);
        tv.setBackgroundColor(Color.DKGRAY);
        tv.setText("["+(mSelURL+1)+"] " + mMusicURL[mSelURL].mInfo);
        
        stopMusic();

        // Only station 0 has a playlist, so a playlist shown for it is cleared when another
        // station is selected. A playlist still loading is dropped on arrival, so its button is
        // restored here.
        if (!currentPlayingSwiss()) {
        	mPlayListAdapter = null;
			ListView	listview = findViewById(R.id.playlist);
			listview.setAdapter(null);
			listview.invalidateViews();
			restorePlaylistButton();
		}
    }
    
    private void initAd() {
		AdView adMobView = findViewById(R.id.adAdmobView);
		AdControl.getInstance().InitBanner(MainActivity.this, adMobView);
	}

    boolean currentPlayingSwiss()
    {
    	// True only for index 0, since the shown code never sets mSelURL negative.
    	return mSelURL <= 0;
    }
    
    MediaPlayer			mMediaPlayer;
    
    /**
     * Posts or replaces the single ongoing notification under NOTIFY_ID; tapping it opens this
     * activity. It carries either the stream title or the current playlist entry.
     */
    void sendNotification(String		msg) {
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
		PendingIntent pIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new Notification.Builder(this)
    	        .setContentTitle("Classic Player")
    	        .setContentText(msg)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setContentIntent(pIntent)
    	        .setWhen(System.currentTimeMillis())
    	        .setAutoCancel(false)
    	        .setOngoing(true)
    	        .build();
    	Log.i(LOGTAG, "send notification : " + msg);
    	
        nm.notify(NOTIFY_ID, n);
    }
    
    void removeNotification() {
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_ID);    	
    }
    
    void clearMetaInfo() {
        TextView tv = findViewById(R.id.textView_meta_stream_title);
        tv.setTextColor(Color.LTGRAY);
        tv.setBackgroundColor(Color.DKGRAY);
        tv.setText("");
        tv.setVisibility(View.GONE);    	
    }
    
    /**
     * Called once per five-second tick, so mTimerProgress counts seconds in steps of 5. Example
     * with mTimerDue 600: after one tick 595 s remain, remainMin is 9 and "10 mins left" is shown;
     * under 60 s it shows seconds; when nothing remains, finishActivity ends the app.
     */
    void checkAndUpdateSleepTimer() {
    	if (mTimerDue == 0) {
    		((TextView)findViewById(R.id.textView_sleep)).setText(" ");
    	} else {
    		mTimerProgress += 5;
    		
    		if (mTimerDue <= mTimerProgress) {
    			finishActivity();
    		} else {
    			int remaining = mTimerDue - mTimerProgress;
    			int remainMin = remaining / 60;
    			
    			TextView v = findViewById(R.id.textView_sleep);
    			if (remainMin > 0) {
    				v.setText((remainMin + 1) + " mins left");
    			} else {
    				v.setText(remaining + " secs left");
    			}
    		}
    	}
    }
    
    /**
     * Disables the button and builds the adapter on a new thread; the result reaches handleMessage
     * as PLAY_LIST_DONE, which restores the button. If the station changes meanwhile,
     * updateStationText restores it instead.
     */
    void getPlaylist(View sender) {
    	
		if (!currentPlayingSwiss()) {
			Toast.makeText(getApplicationContext(), "no playlist for this station", Toast.LENGTH_SHORT).show();
			return;
		}
		
    	((TextView)sender).setText("...");
    	sender.setEnabled(false);
    	Runnable r=new Runnable()
        {
                public void run()
                {
                	PlayListAdapter		adapter = new PlayListAdapter(getApplicationContext());
                	Message		msg = mHandler.obtainMessage();
                	msg.arg1 = PLAY_LIST_DONE;
                    msg.obj = adapter;
                    mHandler.sendMessage(msg);
                }
        };
        new Thread(r).start();
    }
    
    void restorePlaylistButton() {
    	View 		v = findViewById(R.id.button_get_playlist);
    	v.setEnabled(true);
    	((TextView) v).setText("Playlist");
    }
    
    /**
     * Scrolls so the on-air entry sits at the top and, while playing, shows it in the
     * notification.
     */
    void moveToNowPlaying() {
    	if (mPlayListAdapter != null) {
    		int 	selected =  mPlayListAdapter.mCurPlaying;
    		
    		// only when the currently playing item is known
    		if (selected >= 0) {
    			ListView	listView = findViewById(R.id.playlist);
    			listView.setSelectionFromTop(selected, 0);
    			if (isPlaying) {
    				PlayListItem item = (PlayListItem) mPlayListAdapter.getItem(mPlayListAdapter.mCurPlaying);
    				if ( item != null) {
    					sendNotification( item.mComposer + " - " + item.mTitle);
    				}
    			}
    		}
    	}
    }
    

	private void initControls() {

	    playButton = findViewById(R.id.button_play);
	    playButton.setEnabled(true);
	    playButton.setImageResource(R.drawable.play);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The play button toggles on isPlaying, which playMusic and stopMusic keep in step
				// with its icon.
				if (isPlaying) {
					stopMusic();
				} else {
					playMusic();
				}
			}});
    }

    /**
     * isPlaying is set before prepareAsync so that onPrepared starts the stream. Errors from
     * setDataSource or prepareAsync are caught and logged, leaving isPlaying set.
     */
    void playMusic() {
        saveRecentPlayInfo();
        clearMetaInfo();
        playButton.setImageResource(R.drawable.pause);
        isPlaying = true;

        Uri uri = Uri.parse(mMusicURL[mSelURL].mURL);
    	try {
    		mMediaPlayer.setDataSource(getApplicationContext(), uri);
    		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		mMediaPlayer.prepareAsync(); // might take long
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        // The service gets the same playMusic extra that onCreate and onNewIntent answer by
        // resuming.
        Intent intent = new Intent(MainActivity.this, DummyService.class);
        intent.putExtra("p_value", "playMusic");
        startService(intent);
    }
    
	/**
	 * Used by the sleep timer and the Exit choice: releases the player, stops the service and
	 * clears the saved deadline so a later relaunch does not restore an expired timer, then
	 * finishes.
	 */
	void finishActivity() {
    	removeNotification();
        if (isPlaying) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        isPlaying = false;
		stopService(new Intent(this, DummyService.class));
		saveSleepTime(0);
        finish();
	}
	
    /**
     * Android calls this when user presses any key.
     * We catch the BACK button here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens a choice of minimize, cancel or exit; minimizing only moves the task back, so
        // playback keeps running.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        	alert.setMessage("Exit?");
        	alert.setNegativeButton("Minimize", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			moveTaskToBack(true);
        		}
        	});
        	alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.cancel();
        		}
        	});
        	alert.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			finishActivity();
        		}
        	});
        	alert.show();
        	
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    
    /**
     * Wraps past the end: with four stations, index 3 goes to 0.
     */
    void nextStation() {
    	clearMetaInfo();
    	if (mSelURL + 1 < mMusicURL.length) {
    		++mSelURL;
    	} else {
    		mSelURL = 0;
    	}
    	updateStationText();
    }
    
    /**
     * Wraps before the start: index 0 goes to the last entry, 3 with four stations.
     */
    void prevStation() {
    	clearMetaInfo();
    	if (mSelURL > 0) {
    		--mSelURL;
    	} else {
    		mSelURL = mMusicURL.length - 1;
    	}
    	updateStationText();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_prev_station:
            	prevStation();
                break;
            case R.id.menu_next_station:
                nextStation();
                break;
            default:
            	break;
        }
        return super.onOptionsItemSelected(item);
    }
}

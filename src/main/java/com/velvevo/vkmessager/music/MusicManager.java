/*
 * Wraps one process-wide MediaPlayer that streams a Song from its URI. setPlayingSong stops and
 * resets the player, sets the data source and starts an asynchronous prepare. The internal
 * prepared listener then calls the client's listener, fills in the song's duration and starts
 * playback. The client's prepare and buffering listeners are reached through internal wrappers,
 * while the error listener is set on the player directly. mIsPaused records a pause, because the
 * player itself reports only whether it is playing.
 */
package com.velvevo.vkmessager.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MusicManager {
	private static final String TAG = "MusicManager";
	private Context mContext;
	private final MediaPlayer mPlayer;
	
	private int mCurrentPercentDownload;
	private Song mSong;
	
	private boolean mIsPaused;
	private int lastStoredPosition;
	
	private static MusicManager sInstance;
	private MediaPlayer.OnErrorListener mErrorListener;
	
	
	/**
	 * On an existing instance, a non-null context replaces the stored one and resets the player,
	 * which stops any current track; a null context returns the instance unchanged.
	 */
	public static synchronized MusicManager getInstance(Context context){

		if (sInstance == null) {
			sInstance = new MusicManager(context);
		} else {
			if (context!= null) {
				sInstance.mContext = context;
				sInstance.resetMediaPlayer();
			}
		}
		return sInstance;
	}
	
	
	private MusicManager(Context context){
		mContext = context;
		mPlayer = new MediaPlayer();
		resetMediaPlayer();
		
	}
	
	/**
	 * After the reset it re-attaches the internal wrappers and the current error listener, which
	 * is still null until setInterfaces runs. Any exception here is only printed.
	 */
	private void resetMediaPlayer(){
		try {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// An idle player, new or reset, has nothing to stop.
			}
			mPlayer.reset();
		
			mPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
	    
			mPlayer.setOnPreparedListener(mOnPreparedListener);
		
			mPlayer.setOnErrorListener(mErrorListener);
		
			mPlayer.setOnInfoListener(new OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Log.i(TAG, "onInfo " + mp + " " + what + " " + extra);
					return false;
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	public int getBufferingUpdatePercent(){
		return mCurrentPercentDownload;
	}
	
	/**
	 * The previous error listener, if there is one, gets onError(-1, -1) before it is replaced,
	 * and the reset then stops any current playback.
	 */
	public void setInterfaces (OnPreparedListener preparedListener, OnBufferingUpdateListener updateListener,
								OnErrorListener errorListener){
		Log.v(TAG, "setInterfaces");
		if (mErrorListener != null){
			mErrorListener.onError(mPlayer, -1, -1);
		}
		mPreparedListener = preparedListener;
		mUpdateListener = updateListener;
		mErrorListener = errorListener;
		mPlayer.setOnErrorListener(mErrorListener);
		mPlayer.reset();
	}
	
	public void setInterfaceCompletion(MediaPlayer.OnCompletionListener completionListener){
		mPlayer.setOnCompletionListener(completionListener);
	}
	
	public boolean isPlaying(){
		return mPlayer.isPlaying();
	}
	public boolean isPaused() {
		return mIsPaused;
	}
	
	
	/**
	 * Returns true only when the player was playing and pause did not throw.
	 */
	public boolean pause(){
		boolean result = false;
		if (mPlayer.isPlaying()) {
			try {
				mIsPaused = true;
				mPlayer.pause();
				result = true;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Acts only after a successful pause; returns true once start succeeds.
	 */
	public boolean resume(){
		boolean result = false;
		if (mIsPaused){
			try {
				mPlayer.start();
				mIsPaused = false;
				result = true;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public void stop(){
		// A stopped player is no longer paused, so resume does not start it.
		mIsPaused = false;
		try {
			mPlayer.stop();
			mPlayer.reset();
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	public Song getPlayingSong(){
		return mSong;
	}
	
	/**
	 * Returns true once preparation has begun, not playback, which starts in the prepared
	 * callback. On failure it reports (-1, -1) to the error listener that setInterfaces supplied.
	 * mSong changes only on success, so getPlayingSong keeps the previous song after a failure.
	 */
	public synchronized boolean setPlayingSong(Song song){
		try {
			stop();
			resetMediaPlayer();
		}catch (Exception e){
			e.printStackTrace();
		}
		mIsPaused = false;
		try{
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    	mPlayer.setDataSource(mContext, song.getUri());
			mPlayer.prepareAsync();
		} catch (Exception e){
			mErrorListener.onError(mPlayer, -1, -1);
			e.printStackTrace();
			return false;
		}
		mSong = song;
		return true;
	}
	/**
	 * Converts a percent of the duration in milliseconds, for example 25 of 200000 ms gives 50000
	 * ms. It works only while playing; a paused player is not moved.
	 */
	public synchronized boolean moveToPosition(int percent){
		boolean result = false;
		if (mPlayer.isPlaying()) {
			int durationMls = mPlayer.getDuration();
			int position = (percent*durationMls)/100;
			try {
				mPlayer.seekTo(position);
				result = true;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns -1 unless the player is playing or paused. With a duration of 0 it returns the raw
	 * position in milliseconds instead of a percent; 30000 ms of 120000 ms gives 25.
	 */
	public synchronized  int getCurrentPositionPercent (){
		int percent = -1;
		if (mPlayer.isPlaying() || mIsPaused){
			 lastStoredPosition = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			percent = duration == 0 ? lastStoredPosition  :(lastStoredPosition*100)/duration;
		}
		return percent;
	}
	
	
	
	
	
	
	private MediaPlayer.OnPreparedListener mPreparedListener;
	/**
	 * Calls the client callback first. It then records the duration only if the song's duration is
	 * still 0 and starts the player unless it is already playing. A failure is reported as (-1,
	 * -1).
	 */
	private final MediaPlayer.OnPreparedListener mOnPreparedListener = new OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mPreparedListener != null){
				mPreparedListener.onPrepared(mp);
			}
			try {
				if (!mPlayer.isPlaying()){
					if (mSong.getDuration() == 0){
						mSong.setDuration(mPlayer.getDuration());
					}
					mPlayer.start();
				}
			}catch (Exception e) {
				e.printStackTrace();
				mErrorListener.onError(mPlayer, -1, -1);
			}
		}
	};
	private MediaPlayer.OnBufferingUpdateListener mUpdateListener;
	private final MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mUpdateListener != null){
				mUpdateListener.onBufferingUpdate(mp, percent);
			}
			// Kept so getBufferingUpdatePercent works with or without a client listener.
			mCurrentPercentDownload = percent;
		}
	};
	
	/**
	 * Two songs are equal when their URI strings match; title, artist and duration are ignored.
	 * The duration stays 0 until the manager sets it on prepare.
	 */
	public static class Song {
		private final Uri mUri;
		private final String mArtist;
		private final String mTitle;
		private int mDuration;
		
		public Song (String url, String title, String artist){
			mUri = Uri.parse(url);
			mArtist = artist;
			mTitle = title;
		}
		
		public Uri getUri(){
			return mUri;
		}
		
		public String getArtist(){
			return mArtist;
		}
		
		public String getTitle(){
			return mTitle;
		}
		
		public int getDuration(){
			return mDuration;
		}
		
		private void setDuration(int duration){
			mDuration = duration;
		}
		
		@Override
		public boolean equals(Object object){
			boolean areEqual = false;
			if (object != null && object instanceof  Song){
				areEqual = TextUtils.equals(((Song)object).mUri.toString(), mUri.toString());
			}
			return areEqual;
		}
		
	}

}

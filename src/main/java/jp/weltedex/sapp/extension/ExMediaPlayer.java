/*
 * Extends MediaPlayer to play one looping background track at half volume and keeps its URL in
 * musicUrl. startMusic and changeMusic load and start a URL only when it differs from the current
 * one. pauseMusic stores the position in timeElapsed, and resumeMusic reloads musicUrl and starts
 * it again when nothing is playing. stopMusic releases the player and clears both fields; failures
 * while preparing are logged and sent as crash reports.
 */
package jp.weltedex.sapp.extension;

import android.media.MediaPlayer;
import android.text.TextUtils;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;

public class ExMediaPlayer extends MediaPlayer {
	public int timeElapsed = 0;
	public String musicUrl;

	public void resumeMusic() {
		Logger.d("IN");
		if(!TextUtils.isEmpty(musicUrl)) {
			if (!isPlaying()) {
				try {
					Logger.d(" 現在の音声再生位置= "  + timeElapsed + " 音声ファイルの長さ(時間）= " + getDuration());
					// reset returns the player to idle so that setDataSource is accepted again,
					// and prepare blocks until the source is ready.
					reset();
					setDataSource(musicUrl);
					setLooping(true);
					setVolume(0.5f, 0.5f);
					prepare();
					start();
					Logger.d("BGM Restart!");
				} catch (Exception e) {
					e.printStackTrace();
					GoogleAnalyticsManager.sendCrashReport(e);
				}
			}
		}
		Logger.d("OUT");
	}

	public void startMusic(String url) {
		Logger.d("IN, url= " + url);
		if(TextUtils.isEmpty(url)) {
			return;
		}
		// Passing the current URL again does nothing, so the track keeps playing instead of
		// restarting.
		if(!TextUtils.isEmpty(url) && !url.equals(musicUrl)) {
			musicUrl = url;
			try {
				reset();
				setDataSource(musicUrl);
				setLooping(true);
				setVolume(0.5f, 0.5f);
				prepare();
				seekTo(0);
				start();
				Logger.d("BGM start! 現在の音声再生位置= "  + getCurrentPosition() + " 音声ファイルの長さ(時間）= " + getDuration());
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
		}
		Logger.d("OUT");
	}

	public void changeMusic(String url) {
		Logger.d("IN, url= " + url);
		if(TextUtils.isEmpty(url)) {
			return;
		}
		startMusic(url);
		Logger.d("OUT");
	}

	public void stopMusic() {
		Logger.d("IN");
		if(isPlaying()) {
			stop();
		}
		// Clearing musicUrl after release makes later resumeMusic calls return without playing.
		release();
		timeElapsed = 0;
		musicUrl = null;
		Logger.d("OUT");
	}

	public void pauseMusic() {
		Logger.d("IN");
		if (isPlaying()) {
			Logger.d(" 現在の音声再生位置= "  + getCurrentPosition() + " 音声ファイルの長さ(時間）= " + getDuration());
			// The position is stored only while playing, so a second pause keeps the first value.
			timeElapsed = getCurrentPosition();
			pause();
		}
		Logger.d("OUT");
	}
}

/*
 * Extends SoundPool to hold one sound effect. startSound loads a new path and keeps its sound ID,
 * resumeSound reloads it when the ID is not positive, and play fires it once.
 */
package jp.weltedex.sapp.extension;

import android.media.SoundPool;
import android.text.TextUtils;

import jp.weltedex.sapp.common.Logger;

public class ExSoundPool extends SoundPool {
	public int soundID;
	public String soundUrl;

	public ExSoundPool(int maxStreams, int streamType, int srcQuality) {
		super(maxStreams, streamType, srcQuality);
	}

	public void resumeSound() {
		Logger.d("IN");
		if(!TextUtils.isEmpty(soundUrl)) {
			if(soundID <= 0) {
				soundID = load(soundUrl, 1);
			}
		}
		Logger.d("OUT");
	}

	public void startSound(String url) {
		Logger.d("IN, url= " + url);
		if(!TextUtils.isEmpty(url) && !url.equals(soundUrl)) {
			soundUrl = url;
			soundID = load(soundUrl, 1);
		}
		Logger.d("OUT");
	}

	public void play() {
		Logger.d("IN");
		// Plays at half volume with priority 1, no loop (0) and normal rate 1.0, and the returned
		// stream ID is dropped.
		play(soundID, 0.5f, 0.5f, 1, 0, 1.0f);
		Logger.d("OUT");
	}
}

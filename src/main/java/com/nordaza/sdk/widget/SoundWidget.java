/*
 * Shows a tappable icon that toggles the device's music stream between silent and a remembered
 * volume. The constructor reads the current music volume through the AudioManager and shows either
 * the muted or the sound image. Each click checks the volume again, flips it, and swaps the image
 * to match. Both images are decoded from embedded Base64 strings on first use and then kept.
 * isMuted and onClick share savedVolume: isMuted refreshes it from any nonzero volume, and onClick
 * restores it on unmute.
 */
package com.nordaza.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import unnamed.AdResponse;

public class SoundWidget extends ImageView implements
		android.view.View.OnClickListener {

	private Context context;
	public AudioManager audioManager;
	/**
	 * Volume that unmuting restores. The default 6 is used only if the stream was never seen above
	 * zero, for example when the widget is created while already muted.
	 */
	public int savedVolume = 6;

	/**
	 * Replaces the AudioManager that later isMuted and onClick calls query and change.
	 */
	public void setmAudioManager(AudioManager mAudioManager) {
		this.audioManager = mAudioManager;
	}

	/**
	 * Overrides the volume the next unmute restores, until isMuted sees a nonzero volume and
	 * overwrites it.
	 */
	public void setmIndex(int mIndex) {
		this.savedVolume = mIndex;
	}

	private Bitmap soundBitmap;

	private Bitmap mutedBitmap;

	/**
	 * If querying the audio service or decoding an image throws, the view is left without an
	 * image, but it still gets its scale type and click listener.
	 */
	public SoundWidget(Context context) {
		super(context);
		try {
			this.context = context;
			audioManager = (AudioManager) this.context
					.getSystemService(Context.AUDIO_SERVICE);
			if (isMuted()) {
				loadMutedBitmap();
				setImageBitmap(mutedBitmap);
			} else {
				savedVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				loadSoundBitmap();
				setImageBitmap(soundBitmap);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setOnClickListener(this);
	}

	/**
	 * Decodes only while the field is null. A failed decode leaves it null, so the next call tries
	 * again.
	 */
	private void loadSoundBitmap() {
		if (soundBitmap == null) {
			String base64 = "iVBORw0KGgoAAAANSUhEUgAAABsAAAAbCAYAAACN1PRVAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAAAXQAAAF0BVWAulAAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAAAHjSURBVEiJtZY9a1RBFIafDUFMERBFsRNFgi4SEcRGRbARTZMUfoCNf0AQbdOIFjaSThtLwU6JYikIphILGz8jlnaCJLKixDwWd+86O5n76frCwDlzZ+blvOfMudNRGQFmgKdVi8b+kaQDzAOPa61W245J9aF/UblnvGVEU8AjoNtkUxsZZ4CXTYmARjJ21Hn1t2lUntE2PyMlO6k+UJfVb2ovOnhVvZcgO6SeU8frkt1W10siWFWPqZcSZLN9+7Pajc+OC+Q8cJXs/qTwHTgNLFWUwm7gBXAwnIxL/3pg94D7wLtgbgl4VUKyHthbgTvA0cFMEOaWSL5rFQlPybhJXYzmz6Rk3MWwfM9KIijCL+BCX5Ucx3MjJCvKU1P8IMtXjv0pslFiZ2CvpMh+RhsmWxIdAKYD/02KbJlMghyXgYmGRHvIcp2nZI2sYW8gWwOeB/5Z4AvwOhi3KsimgR2Bfxf4OPCict7rxtYUY6Gk9GcD/4k6UdZBPgGnyCQtwhVgoeT7V+AmMMdwWuiYfoNsBk4Ah4HtwDbgIsPX4z2wLzyrv64XkwxQ0SXCMaeulMhbeUZRZEXoklXXVOJbZVNoeqnfAkeo8WxLooGM4RhTbzjcuEf2LKiTx/9Ohtkf+UOdtX8A+GsD6f1xtRwAAAAASUVORK5CYII=";
			soundBitmap = AdResponse.decodeBitmap(base64);
		}
	}

	private void loadMutedBitmap() {
		if (mutedBitmap == null) {
			String base64 = "iVBORw0KGgoAAAANSUhEUgAAABsAAAAbCAYAAACN1PRVAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAAAXQAAAF0BVWAulAAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAAAHuSURBVEiJrda9axRRFAXwXzYBJU1QU9hIgjaxCKxgZ2Us7BQEMdGkF+zy8UcIxk6wsNSIFkpKBfEfULAQtVHsFI0KggEh4Vq8mWSS7Ox8xAOPZQ/zOO+ee9+ZGYgILbGAZ3hbd0OnhcgwVnALQ002NnoY43iKbsN9aFbZObxqK9RELO/PkbZCVNs4jHuY2Y9IP7HjOIYDuGmnbX8zvh0iQkQMRsRiRKxFOb5ExPQurpvtr7Xyyp7gQp8zfcVZHKw4+yjWyrgO5moKfagQmsInTBe4JbzDJIiI5wVbvkfEbESMR8RYtkYKVnRLbJyKiD8ZtxERlyNivvDct4iYHMLpwknu4n5FBb3QlSYXBvEw+81xGCc7OFQgP7YQgttYLPwvCm3gGh63ycYyLGO1B38Hj2gXxGVYwMUe/A1cIV3qX7atPNFSaF56C+TYtG3lEB4gOlK45riOWSndx7I1UkPsDdYLQjNSpTl+4r2ImOuTGnlyTFSMfj7+v7OUybmlfOwjYiuuVmsK9hMTEaOxN6a2uHxALkm3/UeJTUfxEhMVdu6Oqh3cQOz9BmmS+qekftVDj7KLazgiVvrY2yj1q+7ZOq5K6bBZu4IS1L3UyzivvKf/VQxeSKFdv0f7EIPPOCOlemM0/W5ku4+vpUSvjX8XJBMbv9H3kQAAAABJRU5ErkJggg==";
			mutedBitmap = AdResponse.decodeBitmap(base64);
		}
	}

	/**
	 * Returns true only when the music volume is 0 or less. As a side effect it stores a positive
	 * volume in savedVolume: for volume 9, savedVolume becomes 9 and the method returns false.
	 */
	private boolean isMuted() {
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume > 0) {
			savedVolume = currentVolume;
		}
		if (currentVolume <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * isMuted runs first, so the volume current at the moment of the tap is saved before muting.
	 * Flags 0 ask the system to show no volume UI or play no sound when changing the volume.
	 */
	public void onClick(View v) {
		if (isMuted()) {
			loadSoundBitmap();
			setImageBitmap(soundBitmap);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
					0);
		} else {
			loadMutedBitmap();
			setImageBitmap(mutedBitmap);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}
}

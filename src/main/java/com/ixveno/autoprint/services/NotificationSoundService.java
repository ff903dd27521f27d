/*
 * Plays a bundled WAV alert through Java Sound unless the mute preference is set, blocking the
 * calling thread until playback ends. Any failure while loading or playing is logged rather than
 * thrown.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.IxveNoPreference;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationSoundService {

	private static final Logger log = LoggerFactory.getLogger(NotificationSoundService.class);

	private static final String RESOURCE_PATH = "/notification_sounds/order_notification.wav";

	@Autowired
	private IxveNoPreference ixveNoPreference;

	public void playAlert() {
		// Mute returns before any audio stream or clip is opened.
		if (ixveNoPreference.isMute()) {
			return;
		}
		// Try-with-resources closes both the stream and the clip when the block exits, so the
		// sleep below must outlast playback.
		try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(
				new BufferedInputStream(getClass().getResourceAsStream(RESOURCE_PATH)));
				Clip clip = AudioSystem.getClip()) {
			clip.open(audioInputStream);
			// The cast needs the clip to offer a MASTER_GAIN control; if it does not, getControl
			// throws and the catch below logs it.
			FloatControl volume = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			volume.setValue(6.0206f);
			clip.start();
			// Sleeping past the clip's end keeps the clip open until playback finishes; +1 ms
			// covers rounding down from microseconds.
			Thread.sleep((clip.getMicrosecondLength() / 1000L) + 1L);
		} catch (Exception exception) {
			log.error("Error playing notification sound: ", exception);
		}
	}
}

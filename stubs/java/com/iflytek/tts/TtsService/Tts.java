/*
 * Stand-in for the offline speech engine, which no registry serves: it hands the text on to
 * Android's TextToSpeech. One instance is shared by the service and the screens.
 */
package com.iflytek.tts.TtsService;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class Tts {

	private static Tts instance;

	private final TextToSpeech tts;

	private Tts(Context context, final boolean chinese) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS && chinese) {
					tts.setLanguage(Locale.CHINA);
				}
			}
		});
	}

	/** The first call creates the engine, Chinese when told so; later calls share it. */
	public static synchronized Tts getInstance(Context context, boolean chinese) {
		if (instance == null) {
			instance = new Tts(context.getApplicationContext(), chinese);
		}
		return instance;
	}

	/** Queued after what is playing, or in its place when queue is false. */
	public void speak(String text, boolean queue) {
		tts.speak(text, queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null);
	}

	public boolean isPlaying() {
		return tts.isSpeaking();
	}

	/** Stops what is playing, so the next text starts on the audio route now in use. */
	public void resetAudioTrack(boolean unused) {
		tts.stop();
	}

	/** A screen is leaving: what it had said stops; the engine stays for the others. */
	public void onDestory() {
		tts.stop();
	}
}

// Stand-in for the iFlytek speech SDK: the recognizer's settings; only the sample rate the app asks
// for.
package com.iflytek.speech;

public class SpeechConfig {

	public enum RATE {
		rate16k
	}

	private SpeechConfig() {
	}
}

// Stand-in for the iFlytek speech SDK: one recognized piece of text, as RecognizerDialog hands it to
// its listener.
package com.iflytek.speech;

public class RecognizerResult {

	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}

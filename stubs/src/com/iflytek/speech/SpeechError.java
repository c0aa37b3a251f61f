// Stand-in for the iFlytek speech SDK: the error a recognition session may end with. The typed-in
// recognizer of the stand-in ends without one.
package com.iflytek.speech;

public class SpeechError extends Exception {

	private static final long serialVersionUID = 1L;
}

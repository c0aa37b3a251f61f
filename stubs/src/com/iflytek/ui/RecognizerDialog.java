// Stand-in for the iFlytek speech SDK: the recognizer dialog. There is no speech engine, so show()
// opens a dialog where the words to be recognized are typed. OK hands them to the listener as the
// engine would, in batches: one a space-separated piece, the last flagged final; then the session
// ends. Cancelling only ends it.
package com.iflytek.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

public class RecognizerDialog {

	private final Context mContext;
	private final String mParams;
	private SpeechConfig.RATE mSampleRate = SpeechConfig.RATE.rate16k;
	private RecognizerDialogListener mListener;

	/**
	 * params is kept but read nowhere; the iFlytek dialog takes its app id and engine settings
	 * from it.
	 */
	public RecognizerDialog(Context context, String params) {
		mContext = context;
		mParams = params;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	/**
	 * The rate is stored and never used, since nothing is recorded; the iFlytek dialog records at
	 * this rate.
	 */
	public void setSampleRate(SpeechConfig.RATE rate) {
		mSampleRate = rate;
	}

	public void show() {
		final EditText input = new EditText(mContext);
		input.setSingleLine(true);
		input.setHint("请输入要识别的话");
		new AlertDialog.Builder(mContext)
				.setTitle("语音识别")
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						recognized(input.getText().toString().trim());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mListener != null) {
							mListener.onEnd(null);
						}
					}
				})
				.show();
	}

	private void recognized(String words) {
		if (mListener == null)
			return;
		String[] pieces = words.split("\\s+");
		for (int i = 0; i < pieces.length; i++) {
			ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
			if (pieces[i].length() > 0) {
				results.add(new RecognizerResult(pieces[i]));
			}
			mListener.onResults(results, i == pieces.length - 1);
		}
		mListener.onEnd(null);
	}
}

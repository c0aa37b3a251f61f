/*
 * Maps a single character to its pinyin by looking it up in two raw text resources loaded once
 * into static lists: sortedhz holds characters and sortedpy holds their pinyin on matching lines.
 * The constructor stores a context and loads both lists; Char2Py also loads them lazily, falling
 * back to the app context from Config when none was given. isHzChar tests whether a char lies in
 * the basic CJK ideograph range.
 */
package tv.velrevel.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import tv.velrevel.R;
import tv.velrevel.core.Config;

public class HzToPy {
	private static Context mContext;

	private static ArrayList<String> sortedHzList = null;
	private static ArrayList<String> sortedPyList = null;

	private static Context getContext() {
		return mContext != null ? mContext : Config.getInstance().getAppContext();
	}

	public HzToPy(Context context) throws IOException {
		mContext = context;
		if (sortedHzList == null) {
			ensureSortedHzList();
		}
		if (sortedPyList == null) {
			ensureSortedPyList();
		}
	}

	/**
	 * Each line of the resource becomes one entry; the binary search in Char2Py needs these lines
	 * sorted in String.compareTo order.
	 */
	private static void ensureSortedHzList() throws IOException {
		if (sortedHzList == null) {
			InputStream hz = getContext().getResources().openRawResource(R.raw.sortedhz);
			InputStreamReader hzReader = new InputStreamReader(hz);
			BufferedReader brHz = new BufferedReader(hzReader);
			String sLine = null;

			sortedHzList = new ArrayList<String>();
			while ((sLine = brHz.readLine()) != null) {
				sortedHzList.add(sLine);
			}
			brHz.close();
		}
	}

	private static void ensureSortedPyList() throws IOException {
		if (sortedPyList == null) {
			InputStream py = getContext().getResources().openRawResource(R.raw.sortedpy);
			InputStreamReader pyReader = new InputStreamReader(py);
			BufferedReader brPy = new BufferedReader(pyReader);
			String sLine = null;

			sortedPyList = new ArrayList<String>();
			while ((sLine = brPy.readLine()) != null) {
				sortedPyList.add(sLine);
			}
			brPy.close();
		}
	}


	public static String Char2Py(char c) throws IOException {
		String strch = null;
		String sChar = String.valueOf(c);
		int nIndex1 = 0;
		int nIndex2 = 0;
		int nIndex;
		int cmp;
		boolean bFinish = false;

		// A char that encodes to one UTF-8 byte is ASCII and is only lowercased, e.g. 'B' gives
		// "b".
		if (sChar.getBytes("UTF-8").length == 1) {
			strch = sChar.toLowerCase();
		} else {
			ensureSortedHzList();

			// Binary search in the sorted character list; the pinyin list shares its indices
			nIndex2 = sortedHzList.size() - 1;
			while (!bFinish && nIndex1 <= nIndex2) {
				nIndex = (nIndex2 + nIndex1) / 2;
				cmp = sortedHzList.get(nIndex).compareTo(sChar);
				if (cmp < 0) {
					nIndex1 = nIndex + 1;
				} else if (cmp > 0) {
					nIndex2 = nIndex - 1;
				} else {
					bFinish = true;
					strch = strch == null ? "" : strch;

					ensureSortedPyList();

					// Line i of sortedpy is the pinyin of line i of sortedhz; bFinish ends the
					// search after this single hit.
					strch += sortedPyList.get(nIndex);
				}
			}
		}
		// A multi-byte char absent from the table yields the empty string.
		strch = strch == null ? "" : strch;
		return strch;
	}

	public static boolean isHzChar(char c) {
		boolean isHz = false;

		if (c >= 0x4E00 && c <= 0x9FA5) {
			isHz = true;
		}

		return isHz;
	}
}

/*
 * Orders DataItems by title, either over the whole string or by first letter only, as chosen at
 * construction. Chinese characters are compared through their pinyin from HzToPy, other characters
 * case-insensitively by char code.
 */
package tv.velrevel.util;

import android.content.Context;

import java.io.IOException;
import java.util.Comparator;

import tv.velrevel.parse.DataItem;

public class PinyinComparator implements Comparator<DataItem> {

	protected Context mContext = null;
	/**
	 * Static so that only the first comparator loads the pinyin tables.
	 */
	private static HzToPy mHz2Py;
	private boolean mOnlyFirstLetter;

	public PinyinComparator(Context context, boolean onlyFirstLetter) throws IOException {
		mContext = context;
		mOnlyFirstLetter = onlyFirstLetter;
		if (mHz2Py == null) {
			mHz2Py = new HzToPy(mContext);
		}
	}

	/**
	 * Null sorts before any string and empty before non-empty; otherwise chars are compared left
	 * to right and a string that is a prefix of the other sorts first, e.g. "ab" before "abc".
	 */
	private int compareString(String str1, String str2) throws IOException {
		int i = 0;

		if (str1 == null && str2 == null) {
			i = 0;
		} else if (str1 == null && str2 != null) {
			i = -1;
		} else if (str1 != null && str2 == null) {
			i = 1;
		} else {
			int len1 = str1.length();
			int len2 = str2.length();

			if (len1 == 0 && len2 == 0) {
				i = 0;
			} else if (len1 != 0 && len2 == 0) {
				i = 1;
			} else if (len1 == 0 && len2 != 0) {
				i = -1;
			} else {

				int nMax = len1 > len2 ? len1 : len2;

				char c1, c2, nc1, nc2;
				String hz1, hz2;
				int res;

				for (i = 0; i < nMax; i++) {
					if ((i == len1) && (i < len2)) {
						return -1;
					} else if ((i < len1) && (i == len2)) {
						return 1;
					}

					c1 = str1.charAt(i);
					c2 = str2.charAt(i);

					nc1 = Character.isLetter(c1) ? Character.toLowerCase(c1) : c1;
					nc2 = Character.isLetter(c2) ? Character.toLowerCase(c2) : c2;

					// When both are Chinese, pinyin decides and identical pinyin falls back to
					// char code, so distinct chars never compare equal; otherwise the lowercased
					// codes decide.
					if (nc1 != nc2) {
						if (HzToPy.isHzChar(nc1) && HzToPy.isHzChar(nc2)) {
							hz1 = HzToPy.Char2Py(nc1);
							hz2 = HzToPy.Char2Py(nc2);

							res = hz1.compareTo(hz2);
							if (res == 0) {
								res = nc1 > nc2 ? 1 : -1;
							}

							return res;
						} else {
							return nc1 > nc2 ? 1 : -1;
						}
					} else {
						// Letters equal ignoring case but differing in case are ordered by raw
						// code, so "Ab" sorts before "ab" because 'A' is 65 and 'a' is 97.
						if (c1 != c2) {
							return c1 > c2 ? 1 : -1;
						}
					}
				}
				// Every char matched, so the strings are equal.
				i = 0;
			}
		}

		return i;
	}

	/**
	 * Compares only the first char, with Chinese chars compared by their first pinyin letter (the
	 * char itself when the table lacks it).
	 * Equal letters give 0, so the stable sort keeps input order.
	 */
	private int compareStringFirstLetter(String str1, String str2) throws IOException {
		int result;
		// a missing or empty title has no first letter: it sorts first, as in compareString
		if (str1 == null || str1.length() == 0 || str2 == null || str2.length() == 0) {
			return compareString(str1, str2);
		}

		char c1 = str1.charAt(0), c2 = str2.charAt(0);
		char nc1, nc2;

		nc1 = Character.isLetter(c1) ? Character.toLowerCase(c1) : c1;
		if (HzToPy.isHzChar(nc1)) {
			String hz1 = HzToPy.Char2Py(nc1);
			nc1 = hz1.length() > 0 ? hz1.charAt(0) : nc1;
		}

		nc2 = Character.isLetter(c2) ? Character.toLowerCase(c2) : c2;
		if (HzToPy.isHzChar(nc2)) {
			String hz2 = HzToPy.Char2Py(nc2);
			nc2 = hz2.length() > 0 ? hz2.charAt(0) : nc2;
		}

		// A Chinese char missing from the table keeps its own code, which is above every ASCII
		// letter, so such titles sort after Latin ones; "Apple" and "avocado" compare 0.
		if (nc1 != nc2) {
			result = nc1 > nc2 ? 1 : -1;
		} else {
			result = 0;
		}

		return result;
	}

	@Override
	public int compare(DataItem lhs, DataItem rhs) {

		int result = 0;
		try {
			if (mOnlyFirstLetter) {
				result = compareStringFirstLetter(lhs.getTitle(), rhs.getTitle());
			} else {
				result = compareString(lhs.getTitle(), rhs.getTitle());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception makes the pair compare as lhs greater.
			result = 1;
		}
		return result;
	}
}

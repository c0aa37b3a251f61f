// Stand-in for the Vitamio player SDK: the check of its native libraries. The stand-in player
// needs none, so the check always passes.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	private LibsChecker() {
	}

	/**
	 * This always passes; Vitamio's check returns false while its native libraries are not yet
	 * ready.
	 */
	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}

// Stand-in for the AdsMogo ad SDK: the banner layout's shared state, which home clears on leaving.
// A plain stand-in: it fetches and shows no ad, so there is nothing to clear.
package com.adsmogo.adview;

public class AdsMogoLayout {

	private AdsMogoLayout() {
	}

	public static void clear() {
		// no ads kept
	}
}

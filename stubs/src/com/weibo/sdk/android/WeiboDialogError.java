// Stand-in for the Sina Weibo SDK: an error of the authorization page. The stand-in's sign-in has
// no page, so it reports none.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

	private static final long serialVersionUID = 1L;
}

// Stand-in for the Sina Weibo SDK: an error answered by the Weibo service. The stand-in's sign-in
// reaches no service, so it reports none.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;
}

/*
 * Links the user's Sina Weibo account through the Weibo SDK authorization dialog and reports the
 * outcome to the caller with setResult. If Config already holds a valid session, it only shows a
 * toast and closes. Otherwise an exception, a dialog error or a cancel returns RESULT_CANCELED,
 * and a valid token is saved to Config before RESULT_OK is returned.
 */
package tv.velrevel.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.util.Date;

import tv.velrevel.R;
import tv.velrevel.core.Config;
import tv.velrevel.util.Logger;
import tv.velrevel.util.Utils;

public class BindSinaWeiBoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Config.getInstance().isWeiboSessionValid()) {
			Toast.makeText(this.getApplicationContext(),
					R.string.sina_weibo_bind, Toast.LENGTH_SHORT).show();
			// No result is set on this path, so the caller receives the Activity default,
			// RESULT_CANCELED.
			BindSinaWeiBoActivity.this.finish();
		} else {
			Weibo weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
					"http://www.baidu.com");
			weibo.authorize(this, new WeiboAuthListener() {

				@Override
				public void onWeiboException(WeiboException e) {
					Logger.debug(this, "onWeiboException:" + e);
					BindSinaWeiBoActivity.this.setResult(RESULT_CANCELED);
					BindSinaWeiBoActivity.this.finish();
				}

				@Override
				public void onError(WeiboDialogError e) {
					Logger.debug(this, "onError:" + e);
					BindSinaWeiBoActivity.this.setResult(RESULT_CANCELED);
					BindSinaWeiBoActivity.this.finish();
				}

				@Override
				public void onComplete(Bundle values) {
					// The token and its lifetime arrive as strings in the authorization bundle;
					// Oauth2AccessToken turns them into the expiry time that is logged below.
					String token = values.getString("access_token");
					String expire = values.getString("expires_in");

					Oauth2AccessToken acc = new Oauth2AccessToken(token, expire);

					Logger.debug(this, "onComplete expire:"
							+ Utils.dateToString(new Date(acc.getExpiresTime()), "yyyy-MM-dd HH:mm:ss"));
					// When the session is not valid, nothing is saved here, and neither setResult
					// nor finish is called.
					if (acc.isSessionValid()) {

						Logger.debug(this, "Valid session");

						Config.getInstance().saveWeibo(token, expire);
						BindSinaWeiBoActivity.this.setResult(RESULT_OK);
						BindSinaWeiBoActivity.this.finish();
					}

				}

				@Override
				public void onCancel() {
					Logger.debug(this, "onCancel");
					BindSinaWeiBoActivity.this.setResult(RESULT_CANCELED);
					BindSinaWeiBoActivity.this.finish();
				}

			});

		}

	}

}

/*
 * Shows one row of a download list, either as a plain tips row or as a download entry with an
 * icon, a title, a progress bar, a status line and an optional delete button. init inflates a
 * layout on its first call and on every call binds a DataItem. updateState and
 * onReciveProgressUpdated then refresh the row through onStateUpdated. A progress update only
 * stores the new numbers and posts the redraw with View.post, so the widgets are changed on the
 * view's UI thread. Tips rows ignore both kinds of update.
 */
package tv.velrevel.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.velrevel.R;
import tv.velrevel.core.Config;
import tv.velrevel.core.Constant;
import tv.velrevel.parse.DataItem;

public class DownloadListItemView extends LinearLayout {

	private Context mContext;
	private ImageView mIconView;
	private TextView mNameView;
	private ImageView mIndicatorView;
	private TextView mProgressTextView;
	private int mState;
	private int mTotalLength;
	private int mDownloadLength;
	private ProgressBar mProgressBar;
	private int mProgress;
	private ImageView mDeleteView;
	private long mId;
	private String mDownloadUrl;
	private String mTitle;
	private boolean mTips;
	/**
	 * Set after the first inflation so that a reused row is rebound without inflating its layout
	 * again.
	 */
	private boolean mFinishInflate;

	public DownloadListItemView(Context context) {
		super(context);
		mContext = context;
	}

	public void init(DataItem data, boolean editMode, final onDeleteDownloadListener l) {
		if (!mFinishInflate) {
			// The first call chooses the layout. A tips row records only its id and its text and
			// returns before any download widgets are looked up.
			if (data.isTips()) {
				mId = data.getIdLong();
				mTips = true;
				View v = inflate(mContext, R.layout.tips_item, this);
				TextView tips = (TextView) v.findViewById(R.id.tips);
				tips.setText(data.getName());
				mFinishInflate = true;
				return;
			}
			inflate(mContext, R.layout.download_list_item, this);

			mIconView = (ImageView) this.findViewById(R.id.icon);
			mNameView = (TextView) this.findViewById(R.id.title);
			mProgressTextView = (TextView) this.findViewById(R.id.description);
			mProgressTextView.setVisibility(VISIBLE);
			mProgressBar = (ProgressBar) this.findViewById(R.id.progressView);
			mIndicatorView = (ImageView) this.findViewById(R.id.indicator);
			mDeleteView = (ImageView) this.findViewById(R.id.delete);

			this.setBackgroundColor(Constant.COLOR_LIST_ITEM_BK);
			mFinishInflate = true;
		}
		mId = data.getIdLong();
		mState = data.getState();

		mDeleteView.setVisibility(editMode ? VISIBLE : View.GONE);
		// The click listener is attached only in edit mode with a listener supplied. Outside edit
		// mode the button is simply hidden.
		if (editMode && l != null) {
			mDeleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads mId when the click happens, so it reports whichever item the row is
					// bound to at that moment.
					l.onDelete(mId);
				}
			});
		}

		ImageLoader.getInstance().displayImage(data.getImageUrl(), mIconView);
		mTitle = Config.getInstance().getSerialTitle(data.getName(), data.getSerial());
		mNameView.setText(mTitle);
		mTotalLength = data.getTotalLength();
		mDownloadLength = data.getDownloadLength();
		mProgressBar.setMax(mTotalLength);
		mDownloadUrl = data.getDownloadUrl();
		onStateUpdated();
	}

	public long getDownloadId() {
		return mId;
	}

	/**
	 * Only the counts are stored here, and the widgets are updated later in the posted Runnable.
	 */
	public void onReciveProgressUpdated(int length, int total) {
		if (!mTips) {
			mDownloadLength = length;
			mTotalLength = total;
			this.post(new Runnable() {

				@Override
				public void run() {
					onStateUpdated();
				}
			});

		}
	}

	public void updateState(int state) {
		if (!mTips) {
			mState = state;
			onStateUpdated();
		}
	}

	// States: 4 failed, 0 paused, 5 waiting, 2 downloading, anything else finished.
	private void onStateUpdated() {
		if (!mTips) {
			if (mState == 4) {
				mProgressBar.setVisibility(View.GONE);
				mIndicatorView.setVisibility(View.GONE);
				mProgressTextView.setText(mContext.getString(R.string.download_failed));
			} else {
				// For example, 512 of 2048 gives 25. With a total of 0, the float division yields
				// NaN or infinity instead of throwing an exception.
				mProgress = (int) (((float) mDownloadLength / (float) mTotalLength) * 100);
				mProgressBar.setMax(mTotalLength);
				mProgressBar.setVisibility(VISIBLE);
				// The bar works in raw lengths against a maximum equal to the total, while the
				// text shows the percentage.
				mProgressBar.setProgress(mDownloadLength);
				if (mState == 0 || mState == 5) {
					mProgressTextView.setText(mState == 5 ? mContext.getString(R.string.download_waiting) : mContext.getString(R.string.download_paused));
					mIndicatorView.setImageResource(R.drawable.download_pause);
					mIndicatorView.setVisibility(VISIBLE);
				} else if (mState == 2) {
					mProgressTextView.setText(mContext.getString(R.string.downloading, mProgress));
					mIndicatorView.setVisibility(VISIBLE);
					mIndicatorView.setImageResource(R.drawable.download_waiting);
				} else {
					mProgressTextView.setText(mContext.getString(R.string.download_state_finsihed));
					// INVISIBLE keeps the indicator's space in the layout, so the row does not
					// shift when a download finishes.
					mIndicatorView.setVisibility(INVISIBLE);
				}
			}
		}
	}

	/**
	 * Receives the id of the row whose delete button was tapped.
	 */
	public interface onDeleteDownloadListener {
		public void onDelete(long id);
	}

}

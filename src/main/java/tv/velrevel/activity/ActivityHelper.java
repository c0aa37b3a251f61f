/*
 * Static helpers shared by the app's activities: they wire a common title bar, build list rows for
 * DataItem records, send item clicks to the matching detail or list activity through intent
 * extras, lay out numbered episode buttons in rows, and map source keys to drawables. The title
 * bar methods find views by the ids leftBtn, title, rightBtn and rightText, and do nothing when
 * the current layout lacks them. The right slot holds either an image button or a text; each setup
 * method hides the other, so the last call decides which one shows. Row builders read
 * subscription, download and config state from the BoardDao, DownloadDao and Config singletons
 * each time a row is bound.
 */
package tv.velrevel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import tv.velrevel.R;
import tv.velrevel.adapter.BoardAddListener;
import tv.velrevel.core.Config;
import tv.velrevel.core.Constant;
import tv.velrevel.core.ContentOperationHandler;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;

public class ActivityHelper
{
	/**
	 * Ordered table from source key to drawable resource, built lazily by ensureSource; its
	 * insertion order is the priority order getSource uses.
	 */
	private static Map<String, Integer> sSourceDrawable;

	/**
	 * Layouts without an adsContainer view are left untouched.
	 */
	public static void hideAds(Activity activity)
	{
		ViewGroup adsContainer = (ViewGroup) activity.findViewById(R.id.adsContainer);
		if (adsContainer != null)
		{
			adsContainer.setVisibility(View.GONE);
		}
	}

	public static void setTitleBarTitle(Activity activity, String title)
	{
		TextView titleView = (TextView) activity.findViewById(R.id.title);
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Sets up the shared title bar: the left button goes back, the right button jumps home, and
	 * the title shows the activity's own title, or an empty string when it has none.
	 */
	public static void initTitleBar(final Activity activity, final onBackListener listener)
	{
		setupTitleBarLeftButton(activity, R.drawable.back, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A caller-supplied listener replaces the default back behaviour entirely,
						// so it must finish the activity itself if that is wanted.
						if( null != listener )
							listener.onBack();
						else
							activity.finish();
					}
				});
		
		setupTitleBarRightButton(activity, R.drawable.added,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, HomeActivity.class);
						// CLEAR_TOP reuses an existing HomeActivity and drops the activities above
						// it instead of stacking a new home screen; finishing this activity as
						// well removes it even when it was not in that part of the stack.
						intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						activity.startActivity(intent);
						activity.finish();
					}
				});

		setTitleBarTitle(activity, activity.getTitle() != null ? activity.getTitle().toString() : "");
	}

	/**
	 * Shows a text action in the right slot in place of the image button; a null listener leaves
	 * any click listener set earlier on the text view.
	 */
	public static void setupTitleBarRightText( Activity activity, String title, View.OnClickListener listener  )
	{
		ImageView btn = (ImageView) activity.findViewById(R.id.rightBtn);
		if (btn != null)
		{
			btn.setVisibility(View.GONE);
		}
		TextView t = (TextView)activity.findViewById(R.id.rightText);
		if( null == t )
		{
			return;
		}

		t.setText(title);
		t.setVisibility(View.VISIBLE);
		if ( null != listener) {
			t.setOnClickListener(listener);
		}
	}
        
    public static void setTitleBarRightBG(Activity activity, int rsid) {
        TextView t = (TextView)activity.findViewById(R.id.rightText);
        if (t != null)
            t.setBackgroundResource(rsid);
    }
	/**
	 * Shows an image action in the right slot and hides the text variant, the reverse of
	 * setupTitleBarRightText.
	 */
	public static void setupTitleBarRightButton(Activity activity, int drawableId, View.OnClickListener listener)
	{
		ImageView btn = (ImageView) activity.findViewById(R.id.rightBtn);
		if (btn != null)
		{
			TextView t = (TextView)activity.findViewById(R.id.rightText);
			if( null != t )
				t.setVisibility(View.GONE);
			btn.setImageResource(drawableId);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
		}
	}

	public static void hideTitleBarRightButton(Activity activity)
	{
		ImageView btn = (ImageView) activity.findViewById(R.id.rightBtn);
		if (btn != null)
		{
			btn.setVisibility(View.GONE);
		}
	}

	public static void hideTitleBarLeftButton(Activity activity)
	{
		ImageView btn = (ImageView) activity.findViewById(R.id.leftBtn);
		if (btn != null)
		{
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Only changes the icon and click handler; visibility is left as it is, so a button hidden by
	 * hideTitleBarLeftButton stays hidden.
	 */
	public static void setupTitleBarLeftButton(Activity activity, int drawableId, View.OnClickListener listener)
	{
		ImageView btn = (ImageView) activity.findViewById(R.id.leftBtn);
		if( null != btn )
		{
			btn.setImageResource(drawableId);
			btn.setOnClickListener(listener);
		}
	}

	/**
	 * A transparent cache color hint keeps the list background from being painted black while scrolling.
	 */
	public static void setListViewDivider(ListView listView)
	{
		listView.setCacheColorHint(Color.TRANSPARENT);
		// transparent ends with a light gray middle
		int[] colors = new int[3];
		colors[1] = Color.parseColor("#DCDCDC");
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		// The height is in pixels, so the divider is a 1px line whatever the screen density.
		listView.setDividerHeight(1);
	}

	public static View createContentListItemView(LayoutInflater inflater, ViewGroup parent, DataItem dataItem, ContentParser parser)
	{
		// Reads the layout flags from the parser's attributes: a missing "type" attribute gives
		// -1, which matches none of the special type codes below.
		return createContentListItemView(inflater, parent, dataItem, parser.getAttributeBoolean("has_text"), parser.getAttributeBoolean("has_order"), parser.getAttributeInt("type", -1));
	}

	/**
	 * Always inflates a new view with no convertView reuse, and builds one of two row kinds: a
	 * disabled letter header for sort sections, or a content row with icon, title, optional
	 * description and a right-side indicator.
	 */
	public static View createContentListItemView(LayoutInflater inflater, ViewGroup parent, DataItem dataItem, boolean textValid, boolean needIndex, int type)
	{
		View view = null;
		if (dataItem.isSortSection())
		{
			TextView textView = (TextView) inflater.inflate(R.layout.sort_section, parent, false);
			view = textView;
			textView.setText(dataItem.getLetter());
			textView.setBackgroundColor(Constant.COLOR_LIST_CATEGORY_BK);
			textView.setTextColor(Constant.COLOR_LIST_CATEGORY_TEXT);
			textView.setEnabled(false);
		}
		else
		{
			view = inflater.inflate(R.layout.content_list_item, parent, false);
			view.setBackgroundColor(Constant.COLOR_LIST_ITEM_BK);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView name = (TextView) view.findViewById(R.id.title);
			TextView description = (TextView) view.findViewById(R.id.description);

			ImageView indicator = (ImageView) view.findViewById(R.id.indicator);

			String url = dataItem.getImageStr();
			ImageLoader.getInstance().displayImage(url, icon);

			name.setText(dataItem.getTitle());
			String desc = null;

			int itemType = dataItem.getType();
			// Description choice: with textValid the item's own text is used, and a null text
			// hides the line; otherwise type codes 7, 9 and 11 get a built summary, and every
			// other type hides the description.
			if (textValid)
			{
				desc = dataItem.getText();
			}
			else if (type == 7 || type == 9 || type == 11)
			{
				// Takes at most the first two newline-separated genres, then at most the first two
				// actors, each followed by a space; genres "A\nB\nC" and actors "X" give "A B X ".
				StringBuffer buffer = new StringBuffer();
				String genreList = dataItem.getGenreList();
				if(genreList!=null){
					String[] genreLists = genreList.split("\n");
					for (int j = 0; j < genreLists.length; j++){ 
						if (j == 2)
							break;
						buffer.append(genreLists[j]).append(" ");
					}
				}
				String actorList = dataItem.getActorList();
				if(actorList!=null){
					String[] actorLists = actorList.split("\n");
					for (int j = 0; j < actorLists.length; j++){ 
						if (j == 2)
							break;
						buffer.append(actorLists[j]).append(" ");
					}
				}
				desc = buffer.toString();
			}

			if (desc != null)
			{
				description.setVisibility(View.VISIBLE);
				description.setText(desc);
			}
			else
			{
				description.setVisibility(View.GONE);
			}

			String identityUrl = dataItem.getIdentityUrl();
			int indicatorRes = -1;

			boolean viewMore = false;
			// The follow state is read once here and given to BoardAddListener, so the row's icon
			// and its listener start from the same value.
			boolean followed = BoardDao.getInstance().isBoardAdded(identityUrl);
			// Subscribable types get a subscribe or unsubscribe icon from the follow state; all
			// other types show the indicatorMore view instead.
			if(Config.getInstance().canSubscribeType(itemType))
			{
				if (followed)
				{
					indicatorRes = R.drawable.unsubscribe;
				}
				else
				{
					indicatorRes = R.drawable.subscribe;
				}
			}
			else
			{
				viewMore = true;
			}

			if (indicatorRes > 0)
			{
				indicator.setImageResource(indicatorRes);
			}

			if(Config.getInstance().canSubscribeType(itemType))
			{
				indicator.setOnClickListener(new BoardAddListener(dataItem.getIdInt(), dataItem.getType(), dataItem.getValue(), dataItem.getIdentityUrl(), dataItem.getTitle(), dataItem.getImageStr(), followed));
			}
			
			View viewMoreView = view.findViewById(R.id.indicatorMore);
			if( viewMore )
			{
				indicator.setVisibility(View.GONE);
				viewMoreView.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)viewMoreView.getLayoutParams();
				// Raw pixel margins, 50 when an index column is shown and 20 otherwise; the layout
				// params object is changed in place.
				params.rightMargin = needIndex ? 50 : 20;
			}
			else
			{
				indicator.setVisibility(View.VISIBLE);
				viewMoreView.setVisibility(View.GONE);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)indicator.getLayoutParams();
				params.rightMargin = needIndex ? 50 : 20;
			}
		}

		return view;
	}

	/**
	 * Binds a row with play, share and download actions, reusing convertView through its tag
	 * holder when given one; listeners are set again on every bind because a recycled view still
	 * carries the previous item's handlers.
	 */
	public static View createContentListWithOperationItemView(LayoutInflater inflater, ViewGroup parent, View convertView, DataItem data, final ContentOperationHandler operationHandler)
	{
		final ContentListWithOperationItemViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.content_list_with_operaion_item, parent, false);
			convertView.setBackgroundColor(Constant.COLOR_LIST_ITEM_BK);
			holder = new ContentListWithOperationItemViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.secondTextView = (TextView) convertView.findViewById(R.id.secondText);
			holder.downloadView = (ImageView) convertView.findViewById(R.id.download_video);
			holder.playView = (ImageView) convertView.findViewById(R.id.play_video);
			holder.shareView = (ImageView) convertView.findViewById(R.id.share_video);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ContentListWithOperationItemViewHolder) convertView.getTag();
		}

		final String imageUrl = data.getSmallImage();
		ImageLoader.getInstance().displayImage(imageUrl, holder.iconView);

		final String title = data.getTitle();
		holder.titleView.setText(title);

		holder.secondTextView.setText(data.getText());

		final String url = data.getIdentityUrl();
		final int type = data.getType();
		final int id = data.getIdInt();
		final String value = data.getValue();

		// Values used by the click handlers are copied into final locals so each handler acts on
		// the item bound at this call, not on whatever the recycled row shows later.
		holder.playView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (operationHandler != null)
				{
					operationHandler.playVideo(title, url, id, type);
				}
			}
		});

		holder.shareView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (operationHandler != null)
				{
					operationHandler.shareVideo(title, imageUrl, value);
				}
			}
		});

		// A video counts as downloaded when the DAO returns any row for its URL; such rows show
		// the downloaded icon with no listener, and the cursor is closed in the finally block on
		// every path.
		Cursor c = DownloadDao.getInstance().getByVideoUrl(url);
		try
		{
			if (c != null && c.getCount() > 0)
			{
				holder.downloadView.setImageResource(R.drawable.downloaded);
				holder.downloadView.setOnClickListener(null);
			}
			else
			{
				holder.downloadView.setImageResource(R.drawable.download_video);
				holder.downloadView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (operationHandler != null)
						{
							ImageView downloadView = (ImageView) v;
							// The icon switches to downloaded at once, before the handler runs,
							// and only when a handler exists; with a null handler the click does
							// nothing.
							downloadView.setImageResource(R.drawable.downloaded);
							operationHandler.downloadVideo(title, url, imageUrl, id, type, null);
						}
					}
				});
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return convertView;
	}

	/**
	 * Binds a detail row with rating and a genre and actor summary, reusing convertView through
	 * its tag holder like the operation row.
	 */
	public static View createContentPageInfoItemView(LayoutInflater inflater, ViewGroup parent, View convertView, DataItem data)
	{
		ContentPageInfoViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.content_page_info_item, parent, false);
			convertView.setBackgroundColor(Constant.COLOR_LIST_ITEM_BK);

			holder = new ContentPageInfoViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);

			holder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.evaluateView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ContentPageInfoViewHolder) convertView.getTag();
		}

		String url = data.getImageStr();
		ImageLoader.getInstance().displayImage(url, holder.iconView);

		holder.nameView.setText(data.getTitle());
		holder.indicatorView.setImageResource(R.drawable.more);
		float score = data.getScore();
		holder.ratingBar.setNumStars(5);
		// A score of 0 hides the rating bar; positive scores are halved onto five stars, so a
		// score of 8 shows 4 stars.
		holder.ratingBar.setVisibility(score == 0 ? View.GONE : View.VISIBLE);
		if (score > 0)
		{
			holder.ratingBar.setRating(score / 2);
		}

		// Same summary rule as the list row: up to two genres, then up to two actors, each
		// followed by a space.
		StringBuffer buffer = new StringBuffer();
		String genreList = data.getGenreList();
		if(genreList!=null){
			String[] genreLists = genreList.split("\n");
			for (int j = 0; j < genreLists.length; j++){ 
				if (j == 2)
					break;
				buffer.append(genreLists[j]).append(" ");
			}
		}
		String actorList = data.getActorList();
		if(actorList!=null){
			String[] actorLists = actorList.split("\n");
			for (int j = 0; j < actorLists.length; j++){ 
				if (j == 2)
					break;
				buffer.append(actorLists[j]).append(" ");
			}
		}
		holder.descriptionView.setText(buffer.toString());

		return convertView;
	}

	/**
	 * Cached child views of one operation row, kept as the row's tag so recycled rows skip
	 * findViewById.
	 */
	public static class ContentListWithOperationItemViewHolder
	{
		public ImageView iconView;
		public TextView titleView;
		public TextView secondTextView;
		public ImageView downloadView;
		public ImageView playView;
		public ImageView shareView;
	}

	static class ContentPageInfoViewHolder
	{
		public ImageView iconView;
		public TextView nameView;
		public TextView descriptionView;

		public ImageView indicatorView;
		public RatingBar ratingBar;
	}

	/**
	 * Sort section headers ignore clicks; board types 2 and 3 open fixed screens with a slide-in
	 * animation, and otherwise the item type picks the detail screen.
	 */
	public static void handleItemClick(final Activity activity, DataItem dataItem)
	{
		if (dataItem.isSortSection())
		{
			return;
		}
		
		int boardType = dataItem.getBoardType();
		if (boardType == 2)
		{
			activity.startActivity(new Intent(activity, ContentCenterActivity.class));
			activity.overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
		}
		else if (boardType == 3)
		{
			activity.startActivity(new Intent(activity, SearchActivity.class));
			activity.overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
		}
		else
		{
			// Detail screens receive "_url_" and "_title_"; any type without its own case opens
			// ContentListActivity, which also receives "_type_" and "_image_url_".
			switch (dataItem.getType())
			{
				case 2:
					Intent movieDetailsIntent = new Intent(activity, MovieDetailsActivity.class);
					movieDetailsIntent.putExtra("_url_", dataItem.getIdentityUrl());
					movieDetailsIntent.putExtra("_title_", dataItem.getTitle());
					activity.startActivity(movieDetailsIntent);
					break;
				case 3:
				case 6:
				case 5:
					Intent tvSeriesDetailsIntent = new Intent(activity, TvSeriesDetailsActivity.class);
					tvSeriesDetailsIntent.putExtra("_url_", dataItem.getIdentityUrl());
					tvSeriesDetailsIntent.putExtra("_title_", dataItem.getTitle());
					activity.startActivity(tvSeriesDetailsIntent);
					break;

				case 4:
					Intent varityDetailsIntent = new Intent(activity, VarityDetailsActivity.class);
					varityDetailsIntent.putExtra("_url_", dataItem.getIdentityUrl());
					varityDetailsIntent.putExtra("_title_", dataItem.getTitle());
					activity.startActivity(varityDetailsIntent);
					break;

				default:
					Intent intent = new Intent(activity, ContentListActivity.class);
					intent.putExtra( "_type_", dataItem.getType());
					intent.putExtra( "_url_", dataItem.getIdentityUrl());
					intent.putExtra( "_title_", dataItem.getTitle());
					intent.putExtra( "_image_url_", dataItem.getImageStr());
					activity.startActivity(intent);
					break;
			}
		}
	}

	public static void inflateSeriesButtonList(Activity activity, String[] urlList, int start, int end, SeriesButtonListener listener)
	{
		inflateSeriesButtonList(activity, urlList, start, end, listener, -1);
	}

	/**
	 * Numbers the buttons start to end inclusive, and button i both carries the view id i and maps
	 * to urlList[i - 1], so numbering is 1-based.
	 */
	public static void inflateSeriesButtonList(Activity activity, String[] urlList, int start, int end, final SeriesButtonListener listener, int curIndex)
	{
		LinearLayout seriesButtonList = (LinearLayout) activity.findViewById(R.id.series_btn_container);
		// Clears earlier buttons so repeated calls, such as paging to another range, replace the
		// grid rather than append to it.
		seriesButtonList.removeAllViews();

		WindowManager winM = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

		int totalWidth = winM.getDefaultDisplay().getWidth();
		int buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.series_button_width);
		LinearLayout seriesButtonRow = new LinearLayout(activity.getApplicationContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		seriesButtonList.addView(seriesButtonRow, params);
		// Row capacity counts each button plus 10px of spacing: a 720px-wide display with 80px
		// buttons fits 720 / 90 = 8 buttons per row.
		int buttonCountPerRow = totalWidth / (buttonWidth + 10);
		ViewGroup.LayoutParams layoutParams;
		int cnt = 0;
		for (int i = start; i <= end; ++i)
		{
			ViewGroup v = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.play_item, null);

			Button btn = (Button) v.getChildAt(0);
			btn.setText(String.valueOf(i));
			btn.setId(i);

			layoutParams = btn.getLayoutParams();
			layoutParams.width = buttonWidth;
			final int index = i;
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener's return value sets the button's enabled state, so returning
					// false disables the tapped button.
					v.setEnabled(listener.onSeriesSelected(v, index));
				}
			});

			// Marks the button for curIndex as selected; the default curIndex of -1 matches no
			// button.
			if( index == curIndex )
				btn.setBackgroundResource(R.drawable.tv_play_selected);
			// Buttons whose number runs past the end of urlList get no onButtonInflated call.
			if (index - 1 < urlList.length)
			{
				listener.onButtonInflated(btn, urlList[index - 1]);
			}

			seriesButtonRow.addView(v);
			++cnt;
			// After every full row a new empty row is added for the next buttons.
			if ((cnt % buttonCountPerRow) == 0)
			{
				seriesButtonRow = new LinearLayout(activity.getApplicationContext());
				ViewGroup.LayoutParams rParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				seriesButtonList.addView(seriesButtonRow, rParams);
			}
		}
	}

	/**
	 * Lets a screen replace the title bar's default back action.
	 */
	public interface onBackListener
	{
		public void onBack();
	}

	/**
	 * Callbacks for episode buttons: selection decides the tapped button's enabled state, and
	 * inflation passes each button its URL when one exists.
	 */
	public interface SeriesButtonListener
	{
		public boolean onSeriesSelected(View v, int index);

		public void onButtonInflated(Button v, String url);
	}

	/**
	 * Walks the known keys in table order and returns the first one present in urlsMap, so when
	 * urlsMap holds two known keys the one added earlier in ensureSource wins; returns an empty
	 * string when none match.
	 */
	public static String getSource(Map<String, String> urlsMap)
	{
		ensureSource();
		Set<String> sources = sSourceDrawable.keySet();
		Iterator<String> iterator = sources.iterator();
		while (iterator.hasNext())
		{
			String source = iterator.next();
			if( urlsMap.containsKey(source) )
			{
				return source;
			}
		}
		return "";
	}

	/**
	 * Fills the table on first use only; later calls reuse it.
	 */
	private static void ensureSource()
	{
		if (sSourceDrawable == null)
		{
			sSourceDrawable = new LinkedHashMap<String, Integer>();
			sSourceDrawable.put("funshion", R.drawable.funshion);
			sSourceDrawable.put("ifeng", R.drawable.ifeng);
			sSourceDrawable.put("iqiyi", R.drawable.iqiyi);
			sSourceDrawable.put("joy", R.drawable.joy);
			sSourceDrawable.put("ku6", R.drawable.ku6);
			sSourceDrawable.put("letv", R.drawable.letv);
			sSourceDrawable.put("pps", R.drawable.pps);
			sSourceDrawable.put("pptv", R.drawable.pptv);
			sSourceDrawable.put("qq", R.drawable.qq);
			sSourceDrawable.put("sina", R.drawable.sina);
			sSourceDrawable.put("sohu", R.drawable.sohu);
			sSourceDrawable.put("tencent", R.drawable.tencent);
			sSourceDrawable.put("tudou", R.drawable.tudou);
			sSourceDrawable.put("xunlei", R.drawable.xunlei);
			sSourceDrawable.put("youku", R.drawable.youku);

			sSourceDrawable.put("163", R.drawable.s163);
			sSourceDrawable.put("1905", R.drawable.s1905);
			sSourceDrawable.put("56", R.drawable.s56);
			sSourceDrawable.put("cntv", R.drawable.cntv);

		}
	}
	
	/**
	 * Returns the drawable resource for a known source key, or -1 for an unknown one, such as the
	 * empty string getSource returns when nothing matches.
	 */
	public static int getSourceDrawable(String source) {
            ensureSource();
            Integer resid = sSourceDrawable.get(source);
            if (resid != null)
                return resid.intValue();
            return -1;
	}
}

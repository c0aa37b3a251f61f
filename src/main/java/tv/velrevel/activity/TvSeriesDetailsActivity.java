/*
 * Shows a TV series' details and lets the user pick an episode to play or download. The current
 * source's newline-separated episode URL list is split into mUrlList. onUrlListChanged cuts it
 * into tabs of 25 episodes and shows them in the horizontal scroll view, and tapping a tab asks
 * ActivityHelper to build the buttons for that range. Episode numbers are 1-based throughout, so
 * episode n plays mUrlList[n - 1]. Switching source goes through onSourceClick and
 * onSubItemUrlListGet, which re-splits the list and rebuilds the tabs.
 */
package tv.velrevel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.core.Config;
import tv.velrevel.view.NavigationHorizontalScrollView;

public class TvSeriesDetailsActivity extends BaseDetailsActivity {
    /**
     * Adapter for the page tabs; each tab labels an inclusive episode range such as "26-50"
     * followed by R.string.set.
     */
    class NavigationAdapter extends BaseAdapter {
        private Context mContext;
        private List<NavigationItem> mNavigationList;

        public NavigationAdapter(Context context, List<NavigationItem> list) {
            this.mContext = context;
            this.mNavigationList = list;
        }

        public int getCount() {
            return this.mNavigationList.size();
        }

        public Object getItem(int index) {
            return this.mNavigationList.get(index);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            NavigationItem item = (NavigationItem) getItem(position);
            // A new view is inflated on every call; convertView is not reused.
            View tabView = LayoutInflater.from(this.mContext).inflate(R.layout.navigation_item, null);
            ((TextView) tabView).setText(item.start + "-" + item.end + this.mContext.getString(R.string.set));
            // The first tab starts red, marking the page whose buttons onUrlListChanged builds
            // first.
            if (position == 0) {
                ((TextView) tabView).setTextColor(Color.RED);
            }
            return tabView;
        }
    }

    /**
     * Inclusive, 1-based episode range of one tab.
     */
    class NavigationItem {
        int end;
        int start;

        public NavigationItem(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * mCurrentSelectSeriel holds the last episode picked here and mPreSelectSeriel the one before
     * it. A value of -1 in mPreSelectSeriel means nothing has been picked on this screen yet,
     * which makes onResume skip recoloring.
     */
    protected int mCurrentSelectSeriel;
    protected int mPreSelectSeriel = -1;
    private NavigationAdapter mNavigationAdapter;
    private NavigationHorizontalScrollView mHorizontalScrollView;
    private String[] mUrlList;

    protected String getSource(Map<String, String> sourceMap) {
        return ActivityHelper.getSource(sourceMap);
    }

    protected String getShareVideoUrl() {
        // Shares the last played episode that Config records for this series, converted from its
        // 1-based number to an array index.
        return this.mUrlList[Config.getInstance().getLastPlaySeriel(this.mDataItem.getIdentityUrl()) - 1];
    }

    protected String getSourceUrl(Map<String, String> sourceMap, String source) {
        return sourceMap.get(source);
    }

    protected void onItemFetched() {
        super.onItemFetched();
        this.mCurrentTitle = this.mDataItem.getTitle();
        this.mCurrentSubItemUrlList = this.mDataItem.getSubItemUrlList();
        // Caches the fetched list under the current source in mSubItemUrlListMap.
        this.mSubItemUrlListMap.put(this.mCurrentSource, this.mCurrentSubItemUrlList);
        // Without actors, the people row falls back to the genre list; either list is passed to
        // subNames with 3.
        if (this.mDataItem.getActorList() == null || this.mDataItem.getActorList().length() <= 0) {
            setTextViewText(R.id.people_label, getString(R.string.type_label));
            setTextViewText(R.id.people_content, subNames(this.mDataItem.getGenreList(), 3));
        } else {
            setTextViewText(R.id.people_label, getString(R.string.actor_label));
            setTextViewText(R.id.people_content, subNames(this.mDataItem.getActorList(), 3));
        }
        // Must be found before onUrlListChanged runs below, because that method sets the tab
        // adapter on this view.
        this.mHorizontalScrollView = (NavigationHorizontalScrollView) findViewById(R.id.horizontal_scrollview);
        this.mHorizontalScrollView.setImageView((ImageView) findViewById(R.id.iv_pre), (ImageView) findViewById(R.id.iv_next));
        this.mHorizontalScrollView.setOnNavigationItemClickListener(new NavigationHorizontalScrollView.OnNavigationItemClickListener() {
            public void click(int position) {
                NavigationItem item = (NavigationItem) TvSeriesDetailsActivity.this.mNavigationAdapter.getItem(position);
                // Rebuilds the episode buttons for the tapped tab's range and passes the last
                // played episode from Config.
                ActivityHelper.inflateSeriesButtonList(TvSeriesDetailsActivity.this, TvSeriesDetailsActivity.this.mUrlList, item.start, item.end, new ActivityHelper.SeriesButtonListener() {
                    public boolean onSeriesSelected(View button, int seriel) {
                        // Moves the previous selection aside before storing the new one, so
                        // onResume can return the old button to normal and highlight the new one.
                        TvSeriesDetailsActivity.this.mPreSelectSeriel = TvSeriesDetailsActivity.this.mCurrentSelectSeriel;
                        TvSeriesDetailsActivity.this.mCurrentSelectSeriel = seriel;
                        Intent intent = new Intent(TvSeriesDetailsActivity.this, VideoPlayActivity.class);
                        intent.putExtra("_url_", TvSeriesDetailsActivity.this.mUrlList[seriel - 1]);
                        intent.putExtra("_title_", Config.getInstance().getSerialTitle(TvSeriesDetailsActivity.this.mDataItem.getTitle(), seriel));
                        intent.putExtra("_type_", 3);
                        intent.putExtra("_save_seriel_", true);
                        intent.putExtra("_series_", seriel);
                        intent.putExtra("_identity_url_", TvSeriesDetailsActivity.this.mDataItem.getIdentityUrl());
                        TvSeriesDetailsActivity.this.startActivity(intent);
                        return true;
                    }

                    public void onButtonInflated(Button button, String seriesTitle) {
                    }
                }, Config.getInstance().getLastPlaySeriel(TvSeriesDetailsActivity.this.mDataItem.getIdentityUrl()));
            }
        });
        // One URL per line; the line count is the episode count used for paging.
        this.mUrlList = this.mCurrentSubItemUrlList.split("\n");
        onUrlListChanged();
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#636363"));
        setClickHandler(R.id.play_video, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TvSeriesDetailsActivity.this, VideoPlayActivity.class);
                intent.putExtra("_identity_url_", TvSeriesDetailsActivity.this.mDataItem.getIdentityUrl());
                // The play button always plays the last played episode from Config; unlike the
                // episode buttons, it passes no episode number, type or save flag.
                int selectedSeriel = Config.getInstance().getLastPlaySeriel(TvSeriesDetailsActivity.this.mDataItem.getIdentityUrl());
                intent.putExtra("_url_", TvSeriesDetailsActivity.this.mUrlList[selectedSeriel - 1]);
                intent.putExtra("_title_", Config.getInstance().getSerialTitle(TvSeriesDetailsActivity.this.mDataItem.getTitle(), selectedSeriel));
                TvSeriesDetailsActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.main_container).setVisibility(View.VISIBLE);
        // Starts the selection at the last played episode, so the first pick restores that
        // button's background on resume.
        this.mCurrentSelectSeriel = Config.getInstance().getLastPlaySeriel(this.mDataItem.getIdentityUrl());
    }

    protected void onResume() {
        super.onResume();
        if (this.mDataItem != null && this.mPreSelectSeriel != -1) {
            // Episode buttons are looked up using their episode numbers as view ids.
            View v = findViewById(this.mPreSelectSeriel);
            if (v != null) {
                v.setBackgroundResource(R.drawable.tv_play);
            }
            v = findViewById(this.mCurrentSelectSeriel);
            if (v != null) {
                v.setBackgroundResource(R.drawable.tv_play_selected);
            }
        }
    }

    /**
     * Pages the episodes into tabs of 25, sets the tab adapter, binds the download button to the
     * current list and builds the buttons of the first page.
     */
    private void onUrlListChanged() {
        int count = this.mUrlList.length;
        int size = count;
        int i = 0;
        int remainder = i + 25;
        int first = 1;
        List<NavigationItem> list = new ArrayList<>();
        // split the episodes into pages of 25
        while (size > 0) {
            // Trace with 60 episodes: the two full pages give (1,25) and (26,50) and leave size at
            // 10. The else branch then gives (51,60), size becomes -15 and the loop ends. With
            // exactly 50 episodes the loop ends at size 0, so no empty page is added.
            if (size / 25 > 0) {
                list.add(new NavigationItem(first, remainder));
                first = remainder + 1;
                remainder = first + (25 - 1);
                if (i == 0) {
                    i = 25;
                }
                size -= 25;
            } else {
                // For the last, partial page, the end is first plus the leftover count minus one.
                remainder = size % 25;
                list.add(new NavigationItem(first, (first + remainder) - 1));
                size -= 25;
                if (i == 0) {
                    i = remainder;
                }
            }
        }
        this.mNavigationAdapter = new NavigationAdapter(getApplicationContext(), list);
        this.mHorizontalScrollView.setAdapter(this.mNavigationAdapter);
        setClickHandler(R.id.download_video, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TvSeriesDetailsActivity.this, DownloadSelectActivity.class);
                intent.putExtra("_series_", TvSeriesDetailsActivity.this.mCurrentSubItemUrlList);
                // count is the total episode count, captured when this listener is set; a source
                // switch rebinds the button with the new count.
                intent.putExtra("_size_", count);
                intent.putExtra("_title_", TvSeriesDetailsActivity.this.mDataItem.getTitle());
                intent.putExtra("_id_", TvSeriesDetailsActivity.this.mDataItem.getIdInt());
                intent.putExtra("_type_", TvSeriesDetailsActivity.this.mDataItem.getType());
                intent.putExtra("_source_", TvSeriesDetailsActivity.this.mCurrentSource);
                intent.putExtra("_image_url_", TvSeriesDetailsActivity.this.mDataItem.getSmallImage());
                TvSeriesDetailsActivity.this.startActivity(intent);
            }
        });
        // With no tabs, no episode buttons are built.
        if (this.mNavigationAdapter.getCount() > 0) {
            NavigationItem item = (NavigationItem) this.mNavigationAdapter.getItem(0);
            ActivityHelper.inflateSeriesButtonList(this, this.mUrlList, item.start, item.end, new ActivityHelper.SeriesButtonListener() {
                public boolean onSeriesSelected(View v, int seriel) {
                    TvSeriesDetailsActivity.this.mPreSelectSeriel = TvSeriesDetailsActivity.this.mCurrentSelectSeriel;
                    TvSeriesDetailsActivity.this.mCurrentSelectSeriel = seriel;
                    Intent intent = new Intent(TvSeriesDetailsActivity.this, VideoPlayActivity.class);
                    intent.putExtra("_identity_url_", TvSeriesDetailsActivity.this.mDataItem.getIdentityUrl());
                    intent.putExtra("_url_", TvSeriesDetailsActivity.this.mUrlList[seriel - 1]);
                    intent.putExtra("_series_", seriel);
                    intent.putExtra("_title_", Config.getInstance().getSerialTitle(TvSeriesDetailsActivity.this.mDataItem.getTitle(), seriel));
                    intent.putExtra("_save_seriel_", true);
                    TvSeriesDetailsActivity.this.startActivity(intent);
                    return true;
                }

                public void onButtonInflated(Button button, String seriesTitle) {
                }
            }, Config.getInstance().getLastPlaySeriel(this.mDataItem.getIdentityUrl()));
        }
    }

    protected void onSourceClick() {
        getSubItemUrlList();
    }

    protected void onSubItemUrlListGet() {
        super.onSubItemUrlListGet();
        // Re-splits and re-pages after a new list arrives, because the tabs, the buttons and the
        // download extras all depend on mUrlList.
        this.mUrlList = this.mCurrentSubItemUrlList.split("\n");
        onUrlListChanged();
    }
}

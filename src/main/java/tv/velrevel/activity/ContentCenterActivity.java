/*
 * Loads every board from ContentManager on a background thread and shows them as one grouped list.
 * The JSON is parsed as a list of objects, each mapping a group name to its items. These are
 * flattened into DataItem rows, each group header followed by its entries, and handed to
 * GroupedContentListAdapter in onPostExecute. Clicks on rows that are not headers go to
 * ActivityHelper.handleItemClick.
 */
package tv.velrevel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.adapter.GroupedContentListAdapter;
import tv.velrevel.core.ContentManager;
import tv.velrevel.parse.DataItem;

/**
 * Show content by category.
 */
public class ContentCenterActivity extends BaseActivity {

    
    /**
     * Created only after the fetch finishes, and assigned before the click listener that reads it
     * is attached.
     */
    private GroupedContentListAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_center);
        
        // onPreExecute runs during this call, so the progress indicator is already up while
        // onPostCreate sets up the title bar and ads.
        new AllBoardFetcher().execute();
        
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActivityHelper.hideTitleBarRightButton(this);
        showAds();
    }

    class AllBoardFetcher extends AsyncTask<Void, Void, List<DataItem>> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.show_in_progress));
        }

        @Override
        protected List<DataItem> doInBackground(Void... params) {
            String json = ContentManager.getInstance().getAllBoard();
            // An empty list rather than null is returned when nothing is fetched or parsed, so the
            // adapter always receives a list.
            List<DataItem> dataList = new ArrayList<DataItem>();
            if (json != null) {
                List<Map<String, List<Map<String, String>>>> maps = JSON.parseObject(json, 
                                        new TypeReference<List<Map<String, List<Map<String, String>>>>>() {});
                if (maps != null) {
                    // Example: [{"A":[x,y]},{"B":[z]}] yields the rows header A, x, y, header B,
                    // z, in that order.
                    for (Map<String, List<Map<String, String>>> mm : maps) {
                        for (Map.Entry<String, List<Map<String, String>>> entry : mm.entrySet()) {
                            String key = entry.getKey();
                            // A header row is a built map with "group" set to "1" and "name"
                            // holding the group key.
                            Map<String, String> data = new LinkedHashMap<String, String>();
                            data.put("group", "1");
                            data.put("name", key);
                            dataList.add(new DataItem(data));
                            List<Map<String, String>> list = mm.get(key);
                            for (Map<String, String> m : list) {
                                dataList.add(new DataItem(m));
                            }
                        }
                    }
                } 
            }

            return dataList;
        }

        @Override
        protected void onPostExecute(List<DataItem> dataList) {
            
            ListView contentList = (ListView)findViewById(R.id.content_category_list);
            
            mAdapter = new GroupedContentListAdapter(getApplicationContext(), dataList);
            contentList.setAdapter(mAdapter);
            contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    DataItem item = (DataItem) mAdapter.getItem(position);
                    // Clicks on rows whose isGroup is true are ignored.
                    if (!item.isGroup()) {
                        ActivityHelper.handleItemClick(ContentCenterActivity.this, item);
                    }
                }
                
            });
            
            ActivityHelper.setListViewDivider(contentList);
            hideProgress();
        }
    }
    
}

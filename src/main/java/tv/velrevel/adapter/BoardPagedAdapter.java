/*
 * Builds the paged home grid from every saved board. It reads all rows from BoardDao once at
 * construction, inserts the 'add board' and 'recommend board' buttons, splits the result into
 * pages of six, and sizes the cells from the screen. Each page is shown as a GridView backed by a
 * fresh BoardGridAdapter over that page's slice. Grid clicks resolve the tapped DataItem and pass
 * it to the listener set with setOnBoardClickListener. Later changes to BoardDao are not picked up
 * by an existing instance.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.parse.DataItem;
import tv.velrevel.util.DisplayUtil;

public class BoardPagedAdapter extends PagedAdapter {
    /**
     * Rows and columns per page; together they fix the page size at six items and divide the
     * screen into cells.
     */
    private int mRowCount = 3;
    private int mColCountPerRow = 2;
    
    private List<List<DataItem>> mPages;
    private int mPageCount;
    private Context mContext;
    private boolean mEditMode;
    private int mColWidth;
    private int mColHeight;
    private LayoutInflater mLayoutInflater;
    
    /**
     * May be null, in which case grid clicks are ignored.
     */
    private OnBoardClickListener mBoardClickListener;
    
    public void setOnBoardClickListener(OnBoardClickListener boardClickListener) {
        mBoardClickListener = boardClickListener;
    }

    public BoardPagedAdapter(Context context, boolean editMode) {
        mPages = new ArrayList<List<DataItem>>();
        
        mEditMode = editMode;
        mContext = context;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int index = 0;
        boolean addButtonPresent = false;
        
        // A null cursor counts as no saved boards; the cursor is closed in finally even if reading
        // a row throws.
        Cursor c = BoardDao.getInstance().getAll();
        List<DataItem> boards = new ArrayList<DataItem>();
        try {
            while (c != null && c.moveToNext()) {
                // Board type 1: common board
                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("boardType", String.valueOf(1));
                // Columns are read by position (0 board id, 1 id, 2 title, 3 image, 4 cache, 5
                // visitDate, 6 url, 7 type), so this must follow BoardDao's column order.
                map.put("type", String.valueOf(c.getInt(7)));
                map.put("boardId", String.valueOf(c.getLong(0)));
                map.put("id", c.getString(1));
                map.put("title", c.getString(2));
                map.put("url", c.getString(6));
                map.put("image", c.getString(3));
                map.put("cache", c.getString(4));
                map.put("visitDate", c.getString(5));
                
                DataItem data = new DataItem(map);
                boards.add(data);
                
                // Counts boards only, so the buttons go in right after the fourth board: with 7
                // boards the list is 4 boards, add, recommend, then 3 more, filling page one's six
                // slots.
                index++;
                
                // For now, we only put two buttons at the end of second line
                if (index == 4) {
                    // Board type 2: 'add board' button
                    map = new LinkedHashMap<String, String>();
                    map.put("boardType", String.valueOf(2));
                    
                    data = new DataItem(map);
                    boards.add(data);
                    addButtonPresent = true;
                    
                    // Board type 3: 'recommend board' button
                    map = new LinkedHashMap<String, String>();
                    map.put("boardType", String.valueOf(3));
                    
                    data = new DataItem(map);
                    boards.add(data);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        // With fewer than four boards the buttons go at the end instead, so the two buttons are
        // always present; with no boards there is one page holding just them.
        if (!addButtonPresent) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("boardType", String.valueOf(2));
            
            DataItem data = new DataItem(map);
            boards.add(data);
            
            map = new LinkedHashMap<String, String>();
            map.put("boardType", String.valueOf(3));
            
            data = new DataItem(map);
            boards.add(data);
        }
        
        List<DataItem> subList = null;
        int itemNumPerPage = mRowCount * mColCountPerRow;
        index = 0;
        int dataSize = boards.size();
        if (mPageCount == 0) {
            // Ceiling division: 9 items at 6 per page gives 1 full page plus 1 for the remaining
            // 3, so 2 pages.
            mPageCount = dataSize / itemNumPerPage;
            if (dataSize % itemNumPerPage > 0) {
                mPageCount++;
            }
        }
        for (DataItem data : boards) {
            // A new page list starts at items 0, 6, 12 and so on, so the last page may hold fewer
            // than six.
            if (index == 0 || (index % itemNumPerPage == 0)) {
                subList = new ArrayList<DataItem>();
                mPages.add(subList);
            }
            
            subList.add(data);
            
            index++;
        }
        
        WindowManager winM =(WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mContext.getResources().getDimensionPixelSize(R.dimen.grid_width_remain);
        // Cell size is the display size less fixed dip margins, split evenly: a remaining width of
        // 780 px over 2 columns gives 390 px cells.
        int width = winM.getDefaultDisplay().getWidth() - DisplayUtil.dip2px(100, mContext.getResources().getDisplayMetrics().density);
        int height = winM.getDefaultDisplay().getHeight() - DisplayUtil.dip2px(150, mContext.getResources().getDisplayMetrics().density);
        mColWidth = width / mColCountPerRow;
        mColHeight = height / mRowCount;
    }
    
    public interface OnBoardClickListener {
        public void onBoardClick(DataItem dataItem);
    }

    @Override
    public int getCount() {
        return this.mPageCount;
    }

    @Override
    public Object getItem(int position) {
        try {
            // Positions past the last page yield an empty list, which shows as an empty grid.
            if (position < mPages.size()) {
                return mPages.get(position);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        
        return new ArrayList<DataItem>();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        @SuppressWarnings("unchecked")
        List<DataItem> pageItems = (List<DataItem>) getItem(pos);
        View view = null;
        
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.board_grid, null);
            GridView gridView = (GridView) view.findViewById(R.id.grid);
            
            // Attached only on first inflation; it reads the item from parent.getAdapter() at
            // click time, so a reused page view reports the page now bound to it.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (mBoardClickListener != null) {
                        DataItem data = (DataItem) parent.getAdapter().getItem(position);
                        mBoardClickListener.onBoardClick(data);
                    }
                }
            });
            
            gridView.setNumColumns(mColCountPerRow);
            gridView.setColumnWidth(mColWidth);
            gridView.setAdapter(new BoardGridAdapter(mContext, mEditMode, pageItems, mColWidth, mColHeight));
        } else {
            GridView gridView = (GridView)convertView.findViewById(R.id.grid);
            gridView.setAdapter(new BoardGridAdapter(mContext, mEditMode, pageItems, mColWidth, mColHeight));
            view = convertView;
        }
        
        return view;
    }

}

/*
 * Fills one page of the board grid. Each DataItem becomes either a board tile, with image, title
 * and, in edit mode, a delete icon, or a plain icon tile for the 'add board' or 'recommend board'
 * button. Board tiles are recycled through a ViewHolder stored as the view tag, while button tiles
 * are inflated anew on every call. Every tile gets the fixed cell size passed in by the caller.
 * Deleting a board only writes to BoardDao and broadcasts a refresh; the list held here is left as
 * it was.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.velrevel.R;
import tv.velrevel.core.Constant;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.parse.DataItem;

public class BoardGridAdapter extends BaseAdapter {
    private Context mContext;
    private boolean mEditMode;
    private List<DataItem> mDataList;
    private LayoutInflater mLayoutInflater;
    /**
     * Cell size in pixels, applied as layout params to every tile so all tiles in the grid match.
     */
    private int mColWidth;
    private int mColHeight;


    /**
     * Holds views looked up once when a board tile is inflated; only the icon, title and delete
     * views are filled in.
     */
    static class ViewHolder {
        // view cache for typical board item view.
        public ImageView iconView;
        public TextView titleView;
        public ImageView deleteView;
        public TextView descriptionView;
        public ImageView indicatorView;
        public TextView nameView;
        public RatingBar ratingBar;
    }
    
    public BoardGridAdapter(Context context, boolean editMode, List<DataItem> dataList,
            int colWidth, int colHeight) {
        mEditMode = editMode;
        mContext = context;
        this.mDataList = dataList;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mColWidth = colWidth;
        mColHeight = colHeight;
    }
    
    @Override
    public int getCount() {
        return this.mDataList.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.mDataList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }
    
    // For now, we have two view types: common board item and special menu item.
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        DataItem data = (DataItem) getItem(position);
        int boardType = data.getBoardType();
        // Board type 1 maps to view type 0 and every other type to 1, so a recycled view of type 0
        // always carries a ViewHolder tag.
        return boardType == 1 ? 0 : 1;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder;
        
        final DataItem data = (DataItem) getItem(pos);
        final int boardType = data.getBoardType();
        // Board type 1 is a common board, 2 the 'add board' button, others the 'recommend board' button.
        if (boardType == 1) {
            // Inflate only when no recycled tile is offered; a grid child needs AbsListView layout
            // params.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.board_paged_item, null);
                convertView.setBackgroundColor(Constant.COLOR_LIST_ITEM_BK);
                convertView.setBackgroundColor(Color.LTGRAY);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        mColWidth, mColHeight));
                
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                // recycle
                holder = (ViewHolder) convertView.getTag();
            }
            
            ImageLoader.getInstance().displayImage(data.getImageStr(), holder.iconView);
            // ImageView alpha runs from 0 to 255, so 230 leaves the icon slightly see-through.
            holder.iconView.setAlpha(230);
            holder.titleView.setText(data.getTitle());
            // Captured as final so the delete handler removes the board this tile showed when it
            // was bound.
            final String url = data.getIdentityUrl();
            if (mEditMode) {
                holder.deleteView.setVisibility(View.VISIBLE);
                // A new listener is set at each bind, replacing the one left by the tile's
                // previous board.
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        BoardDao.getInstance().deleteByUrl(url);
                        // This adapter's list still holds the deleted item; refreshing is left to
                        // whoever receives the broadcast.
                        mContext.sendBroadcast(new Intent("tv.velrevel.ACTION_REFRESH_HOME"));
                    }
                });
            }
            
            view = convertView;
        } else {
            // For now, share same layout for 'add board' and 'recommend board'. We should update UI for
            // board recommend page sometime later.
            RelativeLayout menuLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.board_paged_button, null);
            ImageView iconView = (ImageView) menuLayout.findViewById(R.id.icon);
            // Type 2 gets the add icon; any other type other than 1, such as 3, gets the search
            // icon.
            if (boardType == 2) {
                iconView.setImageResource(R.drawable.add_white);
            } else {
                iconView.setImageResource(R.drawable.search_home);
            }
            menuLayout.setLayoutParams(new AbsListView.LayoutParams(
                    mColWidth, mColHeight));
            
            view = menuLayout;
        }
        
        return view;
    }

    
}

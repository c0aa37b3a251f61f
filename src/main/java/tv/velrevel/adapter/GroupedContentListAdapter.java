/*
 * Builds each non-group row of a grouped list: an image loaded through the shared ImageLoader, a
 * title, an optional description and a right-hand indicator. The indicator depends on two things:
 * Config.canSubscribeType for the item's type, and BoardDao's record of whether the item's
 * identity URL is already added. Subscribable items get a subscribe or unsubscribe icon with a
 * BoardAddListener click handler. Other items get a separate more view instead.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.velrevel.R;
import tv.velrevel.core.Config;
import tv.velrevel.core.Constant;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.parse.DataItem;

public class GroupedContentListAdapter extends GroupedListAdapter {

    public GroupedContentListAdapter(Context context, List<DataItem> dataList) {
        super(context, dataList);
    }

    @Override
    protected View getChildView(ViewGroup parent, View convertView, DataItem data) {
        // A fresh row is inflated on every call and convertView is not read, so each row gets its
        // own listener and visibility state.
        View view = mLayoutInflater.inflate(R.layout.content_list_item, null);
        view.setBackgroundColor(Constant.COLOR_LIST_ITEM_BK);

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        ImageLoader.getInstance().displayImage(data.getImageStr(), iconView);

        TextView nameView = (TextView) view.findViewById(R.id.title);
        nameView.setText(data.getTitle());
        TextView secondTextView = (TextView) view.findViewById(R.id.description);
        // A null or empty description hides the second line with GONE, so the title takes the
        // row's space.
        if (data.getText() != null && data.getText().length() > 0) {
            secondTextView.setVisibility(View.VISIBLE);
            secondTextView.setText(data.getText());
        } else {
            secondTextView.setVisibility(View.GONE);
        }

        final ImageView indicatorView = (ImageView) view.findViewById(R.id.indicator);
        int type = data.getType();
        int indicatorRes = -1;
        boolean isMore = false;
        // Looked up once here and also passed to the click listener, so the listener sees the
        // added state as of when the row was built.
        boolean boardAdded = BoardDao.getInstance().isBoardAdded(data.getIdentityUrl());
        if (Config.getInstance().canSubscribeType(type)) {
            if (boardAdded) {
                indicatorRes = R.drawable.unsubscribe;
                // ImageView.setAlpha(int) takes 0 to 255, so 100 draws the unsubscribe icon partly
                // transparent.
                indicatorView.setAlpha(100);
            } else {
                indicatorRes = R.drawable.subscribe;
            }
        } else {
            isMore = true;
        }

        // The value stays -1 only for non-subscribable types; resource ids are positive, so any
        // assigned drawable passes this check.
        if (indicatorRes > 0) {
            indicatorView.setImageResource(indicatorRes);
        } else {
            indicatorView.setVisibility(View.INVISIBLE);
        }

        if (Config.getInstance().canSubscribeType(type)) {
            indicatorView.setOnClickListener(new BoardAddListener(
                    data.getIdInt(), data.getType(), data.getValue(), data.getIdentityUrl(), data.getTitle(), data.getImageStr(), boardAdded));
        }

        View indicatorMoreView = view.findViewById(R.id.indicatorMore);
        // This block sets the final visibility: a non-subscribable item hides the indicator with
        // GONE, replacing the INVISIBLE set above, and shows the more view.
        if (isMore) {
            indicatorView.setVisibility(View.GONE);
            indicatorMoreView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
            indicatorMoreView.setVisibility(View.GONE);
        }

        return view;
    }

}

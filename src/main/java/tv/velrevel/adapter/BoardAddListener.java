/*
 * Toggles a board subscription when its icon is clicked. It removes or adds the board through
 * BoardDao and swaps the icon; on add it also broadcasts the title and opens the share screen.
 * Whether a click adds or removes depends on mExist, which this listener flips after each click,
 * so one instance must stay bound to one icon.
 */
package tv.velrevel.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import tv.velrevel.R;
import tv.velrevel.activity.BoardShareActivity;
import tv.velrevel.dao.BoardDao;

public class BoardAddListener implements View.OnClickListener {
    private boolean mExist;
    private int mContentId;
    private String mTitle;
    private String mUrl;
    private String mImageUrl;
    private String mVideoUrl;
    private int mType;
    
    public BoardAddListener(int contentId, int type, String videoUrl, String subboardUrl, String title, String imageUrl, boolean exist) {
        mContentId = contentId;
        mTitle = title;
        mUrl = subboardUrl;
        mImageUrl = imageUrl;
        mExist = exist;
        mType = type;
        mVideoUrl = videoUrl;
    }


    @Override
    public void onClick(View v) {
        if (mExist) {
            // Removal is keyed by the sub-board url alone, while adding also stores the content id
            // and type.
            BoardDao.getInstance().deleteByUrl(mUrl);
            // The clicked view must be an ImageView, or this cast throws.
            ImageView iv = (ImageView) v;
            iv.setImageResource(R.drawable.subscribe);
            mExist = false;
        } else {
            BoardDao.getInstance().add(mContentId, mType, mUrl, mTitle, mImageUrl);
            ImageView iv = (ImageView) v;
            iv.setImageResource(R.drawable.unsubscribe);
            Intent intent = new Intent("tv.velrevel.ACTION_BOARD_ADDED");
            intent.putExtra("_title_", mTitle);
            
            v.getContext().sendBroadcast(intent);
            mExist = true;
            
            // Goto share page
            Intent shareIntent = new Intent(v.getContext(), BoardShareActivity.class);
            shareIntent.putExtra("_name_", mTitle);
            shareIntent.putExtra("_image_url_", mImageUrl);
            shareIntent.putExtra("_video_url_", mVideoUrl);
            // The flag lets startActivity work even when the view's context is not an Activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(shareIntent);
        }
    }

}

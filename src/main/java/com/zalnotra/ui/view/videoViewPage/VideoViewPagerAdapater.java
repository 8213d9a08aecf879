/*
 * Splits a list of video items into ViewPager pages of six. Each page inflates the same layout,
 * and its root view, video container and placeholder container are recorded in three maps keyed by
 * page position. Callers read those maps through the getters, and onDestory empties the maps and
 * the list.
 */
package com.zalnotra.ui.view.videoViewPage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.zalnotra.R;
import com.zalnotra.ui.holder.VideoItemToMany;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoViewPagerAdapater extends PagerAdapter {
    private ArrayList<VideoItemToMany> list;
    private HashMap<String, View> videoRootMap;
    private HashMap<String, RelativeLayout> placeRootMap;
    private HashMap<String, RelativeLayout> videoMap;
    private Context mContext;


    public VideoViewPagerAdapater(Context mContext, ArrayList<VideoItemToMany> list) {
        this.list = list;
        this.mContext = mContext;
        videoRootMap = new HashMap<>();
        placeRootMap = new HashMap<>();
        videoMap = new HashMap<>();
    }

    // six videos per page, at least one page
    @Override
    public int getCount() {
        // For example, 13 items give 13 % 6 = 1, so the count is 1 + 13 / 6 = 3 pages. Twelve
        // items give 2 pages. Six or fewer, including zero, give 1 page.
        return list.size() > 6 ? (list.size() % 6 == 0 ? list.size() / 6 : 1 + list.size() / 6) : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Works because instantiateItem returns the inflated view itself as the page key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(mContext, R.layout.tk_item_viewlist, null);
        RelativeLayout placeRoot = view.findViewById(R.id.tk_rl_zhanwei);
        RelativeLayout videoRoot = view.findViewById(R.id.rl_videopager_root);
        // Keys look like "2PAGER_KEY" for the root and video maps and "2PLACEHOLDER_KEY" for the
        // placeholder map. Instantiating the same position again overwrites those entries.
        videoRootMap.put(position + "PAGER_KEY", view);
        videoMap.put(position + "PAGER_KEY", videoRoot);
        placeRootMap.put(position + "PLACEHOLDER_KEY", placeRoot);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; its map entries stay until onDestory.
        container.removeView((View) object);
    }


    @Override
    public int getItemPosition(Object object) {
        // Views missing from videoRootMap, which is every view after onDestory clears it, report
        // POSITION_NONE, so notifyDataSetChanged makes the pager destroy and recreate them.
        if(videoRootMap.containsValue(object) ){
            return super.getItemPosition(object);
        }
        return POSITION_NONE;
    }


    public HashMap<String, View> getVideoRootMap() {
        return videoRootMap;
    }


    public HashMap<String, RelativeLayout> getVideoMap() {
        return videoMap;
    }

    public HashMap<String, RelativeLayout> getPlaceRootMap() {
        return placeRootMap;
    }

    public void onDestory(){
        videoMap.clear();
        videoRootMap.clear();
        placeRootMap.clear();
        // The list is the caller's own reference, so this also empties the list the caller passed
        // in.
        list.clear();
    }
}

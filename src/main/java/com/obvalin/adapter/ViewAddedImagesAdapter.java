/*
 * Pages through images in a ViewPager, each page a zoomable image with a status line and an
 * optional caption. instantiateItem builds each page fresh, adds it to the container and returns
 * the view itself as the page key. isViewFromObject matches that key by identity, and destroyItem
 * removes it. A null path or a failed PicassoUtils load replaces the loading text with an error
 * message.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Callback;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.plugin.TouchImageView;
import com.obvalin.utility.PicassoUtils;

import java.util.ArrayList;

public class ViewAddedImagesAdapter extends PagerAdapter {
    private final LayoutInflater layoutInflater;
    private ArrayList<String> imagesList;
    private Activity activity;
    /**
     * Captions line up with imagesList by index. When the list is null, no page shows a caption.
     */
    private final ArrayList<String> caption;

    public ViewAddedImagesAdapter(Activity activity, ArrayList<String> imagesList, ArrayList<String> caption) {
        this.activity = activity;
        this.imagesList = imagesList;
        this.caption = caption;
        // The inflater is fetched once here and reused for every page.
        this.layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imagesList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.list_item_custom_field_image, container, false);
        String imagePath = imagesList.get(position);
        final TouchImageView imgSnapshot = view.findViewById(R.id.imgSnapshot);
        final TextView tvInformation = view.findViewById(R.id.tvInformation);
        final TextView tvCaptions = view.findViewById(R.id.tvCaptions);
        // When caption is not null it needs an entry for every position of imagesList, since only
        // null is checked before get. An empty caption leaves the caption view as the layout
        // defines it and adds no click listener.
        if (this.caption != null && !this.caption.get(position).isEmpty()) {
            tvCaptions.setVisibility(View.VISIBLE);
            tvCaptions.setText(this.caption.get(position));
            // Tapping the image toggles the caption between shown and gone.
            imgSnapshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvCaptions.setVisibility(tvCaptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }
        // The loading text stays after a successful load, because onSuccess does nothing.
        tvInformation.setText(Restring.getString(activity, R.string.loading_text));
        if (imagePath == null) {
            tvInformation.setText(Restring.getString(activity, R.string.could_not_load_image));
        } else {
            PicassoUtils.loadImage(imagePath, imgSnapshot, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception ex) {
                    tvInformation.setText(Restring.getString(activity, R.string.internet_connectivity_issue_text));
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged destroys and rebuilds
        // all pages instead of keeping them.
        return POSITION_NONE;
    }
}

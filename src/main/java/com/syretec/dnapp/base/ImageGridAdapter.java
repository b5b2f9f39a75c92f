/*
 * getCount and getItemViewType split positions into image cells below images.size() and one
 * trailing add cell. getView fills both kinds from the same item layout and toggles the add label.
 */
package com.syretec.dnapp.base;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.GridPhonePhotoActivity;

import java.util.ArrayList;

/**
 * A grid of image URLs with an "add" cell at the end while fewer than MAX_IMAGES are held. The add
 * cell opens GridPhonePhotoActivity for the caller's requestCode; the picked paths come back to the
 * activity's onActivityResult under "photos". Taps on image cells are left to the grid's own
 * item-click listener.
 */
public class ImageGridAdapter extends BaseAdapter {

    private static final int MAX_IMAGES = 9;
    private final Activity activity;
    private final ArrayList<String> images;
    private final int requestCode;

    public ImageGridAdapter(Activity activity, ArrayList<String> images, int requestCode) {
        this.activity = activity;
        this.images = images;
        this.requestCode = requestCode;
    }

    @Override
    public int getCount() {
        // For example, 3 images give 4 cells, the last being add; 9 images give 9 cells and no add
        // cell.
        return images.size() < MAX_IMAGES ? images.size() + 1 : images.size();
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no item, so it answers null.
        return position < images.size() ? images.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep recycling apart: a recycled add cell, which carries a click listener, is
        // only reused as an add cell.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < images.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_image_grid, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_grid_image);
        View addView = convertView.findViewById(R.id.tv_grid_add);
        if (getItemViewType(position) == 0) {
            // Both branches set the add label's visibility, since a recycled cell keeps whatever
            // state the previous one left.
            addView.setVisibility(View.GONE);
            Glide.with(activity).load(images.get(position)).centerCrop().into(imageView);
        } else {
            addView.setVisibility(View.VISIBLE);
            // Clears any image left on the view.
            imageView.setImageDrawable(null);
            // The cell's own listener takes the tap, so the grid's item click does not fire here.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, GridPhonePhotoActivity.class);
                    // The picker gets the request code as "numberIdType" and the count of images
                    // already held as "numberSelect".
                    intent.putExtra("numberIdType", requestCode);
                    intent.putExtra("numberSelect", images.size());
                    // The same requestCode marks the result, so one activity can tell several
                    // grids apart.
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
        return convertView;
    }
}

/*
 * Shows the images from the first folder that ImageFolderHelper returns in a grid, lets the user
 * tick them up to a limit taken from the launching intent, and hands the ticked paths back. Every
 * part works on the shared imageItems list, whose isSelected flags are the tick state: the adapter
 * draws from it, countSelected and refreshCountUi summarize it, and the Next button turns it into
 * the "photos" result. initData must load the list before setupListeners attaches the adapter. A
 * preview screen (request 100) and the camera (cameraRequestCode) feed changes back through
 * onActivityResult.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.ImageFolderModel;
import com.syretec.dnapp.bean.ImageItem;
import com.syretec.dnapp.utils.ImageFolderHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridPhonePhotoActivity extends BaseActivity {

    /**
     * Set when the camera is launched and read again in onActivityResult to rebuild the same file
     * under the external storage root, so it must keep its value between the two calls.
     */
    private String cameraFileName;
    TextView countText;
    TextView nextButton;
    TextView cancelButton;
    GridView gridView;
    private PhotoGridAdapter adapter;
    private List<ImageItem> imageItems = new ArrayList<>();
    /**
     * Reused scratch list: restoreSelection fills it with incoming paths, and the Next button
     * fills it with outgoing ones; each clears it first.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Tells camera results apart from the preview screen's request code 100 in onActivityResult.
     */
    private final int cameraRequestCode = 161;

    private int numberIdType;
    /**
     * The room left on this screen is maxSelectCount minus alreadySelectedCount; for example, type
     * 2000 with "numberSelect" 3 allows 9 - 3 = 6 more ticks.
     */
    private int maxSelectCount;
    private int alreadySelectedCount;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_grid_phone_photo);
    }

    @Override
    protected void initConfig() {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(GridPhonePhotoActivity.this, Color.parseColor("#000000"));
        countText = (TextView) findViewById(R.id.img_count);
        nextButton = (TextView) findViewById(R.id.btn_next);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        gridView = (GridView) findViewById(R.id.gv_img);
        // loadImages reads the incoming "photos" extra itself, so items start ticked before the
        // limits below are read.
        loadImages();

        alreadySelectedCount = getIntent().getIntExtra("numberSelect", 0);
        numberIdType = getIntent().getIntExtra("numberIdType", 0);
        // An unlisted type leaves maxSelectCount at 0, so the room becomes zero or negative and
        // every new tick is undone by the check in the checkbox listener.
        switch (numberIdType) {
            case 1000:
                maxSelectCount = 1;
                break;
            case 2000:
                maxSelectCount = 9;
                break;
            case 3000:
                maxSelectCount = 9;
                break;
            case 5000:
                maxSelectCount = 8;
                break;

        }
        // The adapter is created only here, after loadImages, so the grid's first draw already
        // shows the loaded and preticked list.
        setupListeners();
    }

    private void setupListeners() {
        adapter = new PhotoGridAdapter();
        gridView.setAdapter(adapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that repeated taps do not append the same paths twice.
                selectedPaths.clear();
                if (countSelected() == 0) {
                    return;
                }

                for (int i = 0; i < imageItems.size(); i++) {
                    if (imageItems.get(i).isSelected) {
                        selectedPaths.add(imageItems.get(i).sourcePath);
                    }
                }
                // Reuses the launching intent, so its other extras go back with the result, and
                // the new "photos" list replaces the incoming one.
                Intent intent = getIntent();
                intent.putStringArrayListExtra("photos", selectedPaths);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        refreshCountUi();
    }

    private void loadImages() {
        imageItems.clear();
        // Only the first folder is shown; when no folders exist the list stays empty and
        // restoreSelection is skipped.
        ArrayList<ImageFolderModel> imageFolders = ImageFolderHelper.getImageFolders();

        if (imageFolders.size() == 0) {
            return;
        }
        ImageFolderModel imageFolderModel = imageFolders.get(0);
        for (int i = 0; i < imageFolderModel.getImages().size(); i++) {
            ImageItem imageItem = new ImageItem();
            imageItem.sourcePath = imageFolderModel.getImages().get(i);
            imageItems.add(imageItem);
        }
        // The paths passed in "photos" start ticked.
        restoreSelection(getIntent());
    }

    /**
     * Linear scan over every item; it runs on each tick and each count refresh.
     */
    private int countSelected() {
        int selectedCount = 0;
        for (int i = 0; i < imageItems.size(); i++) {
            if (imageItems.get(i).isSelected) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One cancel check covers both the camera and the preview result.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // The new shot goes to the top of the grid and is ticked unless 9 are already ticked; with
        // 9 ticked it is added unticked. This check uses the fixed number 9 rather than the
        // remaining room.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            if (AppUtils.isSdCardMounted()) {
                File imageFile = new File(Environment.getExternalStorageDirectory(), cameraFileName);
                ImageItem imageItem = new ImageItem();
                imageItem.sourcePath = imageFile.getPath();
                if (countSelected() >= 9) {
                    imageItem.isSelected = false;
                } else {
                    imageItem.isSelected = true;
                }
                imageItems.add(0, imageItem);
                adapter.notifyDataSetChanged();
                refreshCountUi();
            } else {
                ToastUtils.showToast("您的手机没有SDCard!");
            }
        }
        // The preview returns its ticked paths as "photos"; restoreSelection replaces every flag
        // with that list, so an item missing from it ends up unticked.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            restoreSelection(data);
            adapter.notifyDataSetChanged();
            refreshCountUi();
        }
    }

    /**
     * Grey Next text and a hidden counter mark an empty selection. The checkbox listener repeats
     * the same logic inline.
     */
    private void refreshCountUi() {
        int selectedCount = countSelected();
        if (selectedCount > 0) {
            countText.setText(selectedCount + "");
            countText.setVisibility(View.VISIBLE);
            nextButton.setTextColor(Color.parseColor("#000000"));
        } else {
            countText.setVisibility(View.GONE);
            nextButton.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Paths are matched by exact string equality. Items not in the list are set unticked, so this
     * resets any ticks made earlier rather than adding to them.
     */
    private void restoreSelection(Intent intent) {
        selectedPaths.clear();
        if (intent.hasExtra("photos")) {

            selectedPaths.addAll(intent.getStringArrayListExtra("photos"));
        }
        for (int i = 0; i < imageItems.size(); i++) {
            if (selectedPaths.contains(imageItems.get(i).sourcePath)) {
                imageItems.get(i).isSelected = true;
            } else {
                imageItems.get(i).isSelected = false;
            }
        }
    }

    /**
     * Reads the outer imageItems directly and holds no copy, so each change to that list must be
     * followed by notifyDataSetChanged.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * A white placeholder is shown while loading, for an empty URI and on failure; decoded
         * images are cached in memory and on disk.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showStubImage(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        @Override
        public int getCount() {
            return imageItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        class ViewHolder {
            public ImageView itemImage;
            public ImageView firstImage;
            public ImageView checkBox;
        }

        /**
         * Recycled rows keep their ViewHolder in the view tag. The listeners are rebound on every
         * call so that they capture this row's current position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.list_item_choose_multi_img, viewGroup, false);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.itemImage = (ImageView) view.findViewById(R.id.item_img);
            holder.firstImage = (ImageView) view.findViewById(R.id.first_img);
            holder.checkBox = (ImageView) view.findViewById(R.id.cb);

            // In every cell first_img is hidden and item_img is shown.
            holder.firstImage.setVisibility(View.GONE);
            holder.itemImage.setVisibility(View.VISIBLE);

            imageLoader.displayImage("file://" + imageItems.get(position).sourcePath,
                    holder.itemImage, displayOptions);

            holder.checkBox.setVisibility(View.VISIBLE);
            if (imageItems.get(position).isSelected) {
                holder.checkBox.setImageResource(R.drawable.check);
            } else {
                holder.checkBox.setImageResource(R.drawable.no_check);
            }
            holder.checkBox.setVisibility(View.VISIBLE);

            // Names the capture file by the current time in milliseconds. EXTRA_OUTPUT is attached
            // only when external storage is mounted.
            holder.firstImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraFileName = System.currentTimeMillis() + ".png";
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (AppUtils.isSdCardMounted()) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), cameraFileName)));
                    }
                    startActivityForResult(intent, cameraRequestCode);
                }
            });

            // Sends the whole list as a Serializable together with the tapped position; the
            // preview's answer comes back under request code 100.
            holder.itemImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AppUtils.getContext(), PhotoChooseSeeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("photos", (Serializable) imageItems);
                    intent.putExtras(bundle);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 100);
                }
            });

            // Toggles the flag first and then checks the limit with this item already counted. For
            // example, with room 6, a sixth tick gives 6, which is not above 6, so it stays; a
            // seventh gives 7 > 6, so it is reverted and the toast shows 6.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (imageItems.get(position).isSelected) {
                        imageItems.get(position).isSelected = false;
                    } else {
                        imageItems.get(position).isSelected = true;
                    }

                    if (imageItems.get(position).isSelected) {
                        if (countSelected() > maxSelectCount - alreadySelectedCount) {
                            holder.checkBox.setImageResource(R.drawable.no_check);
                            imageItems.get(position).isSelected = false;
                            ToastUtils.showToast("你最多只能选择" + (maxSelectCount - alreadySelectedCount) + "张照片");
                        } else {
                            holder.checkBox.setImageResource(R.drawable.check);
                            imageItems.get(position).isSelected = true;
                        }
                    } else {
                        holder.checkBox.setImageResource(R.drawable.no_check);
                        imageItems.get(position).isSelected = false;
                    }

                    // Repeats refreshCountUi inline so the counter and the Next colour follow each
                    // tap.
                    int selectedCount = countSelected();
                    if (selectedCount > 0) {
                        countText.setText(selectedCount + "");
                        countText.setVisibility(View.VISIBLE);
                        nextButton.setTextColor(Color.parseColor("#000000"));
                    } else {
                        countText.setVisibility(View.GONE);
                        nextButton.setTextColor(Color.parseColor("#999999"));
                    }
                }
            });
            return view;
        }
    }

}

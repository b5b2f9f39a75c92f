/*
 * Shows one video's details from a VideoDetailsBean passed as a serialized fragment argument:
 * title, price, counts, teacher, course images, duration and a collect toggle. onCreateView reads
 * the argument, binds every view, wires the clicks, and then starts a network request for the
 * duration. The collect toggle posts to one of two endpoints and, only on a success flag, flips
 * collectStatus in the bean and repaints the star. That field is therefore the one value each next
 * tap reads. Every request is tagged with the fragment.
 */
package com.syretec.dnapp.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.TeacherDetailsActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.VideoDetailsBean;
import com.syretec.dnapp.bean.VideoDurationBean;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Meant to be built through newInstance; onCreateView uses videoDetails with no null check, so the
 * fragment needs the info argument.
 */
public class DetailLeftFragment extends Fragment {

    /**
     * The bean taken from the arguments; setCollectState changes its collectStatus in place.
     */
    private VideoDetailsBean videoDetails;
    private View rootView;
    private TextView priceText;
    private TextView durationText;
    private TextView titleText;
    private LinearLayout collectLayout;
    private ImageView collectIcon;
    private TextView collectText;
    private TextView courseInfoText;
    private TextView collectCountText;
    private TextView showCountText;
    private TextView buyCountText;
    private RelativeLayout teacherLayout;
    private CircularImage teacherHeader;
    private TextView teacherNameText;
    private LinearLayout imagesLayout;
    private TextView courseIntroText;

    /**
     * Stores the bean in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static DetailLeftFragment newInstance(VideoDetailsBean info) {
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        DetailLeftFragment fragment = new DetailLeftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_details_left, null);
        if (getArguments() != null) {
            videoDetails = (VideoDetailsBean) getArguments().getSerializable("info");
        }
        titleText = (TextView) rootView.findViewById(R.id.tv_course_name);
        priceText = (TextView) rootView.findViewById(R.id.tv_prize);
        durationText = ((TextView) rootView.findViewById(R.id.tv_duration));
        collectLayout = (LinearLayout) rootView.findViewById(R.id.ll_collect);
        collectIcon = (ImageView) rootView.findViewById(R.id.iv_collect);
        collectText = (TextView) rootView.findViewById(R.id.tv_collect);
        courseInfoText = (TextView) rootView.findViewById(R.id.tv_course_info);
        courseIntroText = (TextView) rootView.findViewById(R.id.tv_course_intro);
        collectCountText = (TextView) rootView.findViewById(R.id.tv_collect_count);
        showCountText = (TextView) rootView.findViewById(R.id.tv_show_count);
        buyCountText = (TextView) rootView.findViewById(R.id.tv_buy_count);
        teacherLayout = (RelativeLayout) rootView.findViewById(R.id.rl_to_teacher);
        teacherHeader = (CircularImage) rootView.findViewById(R.id.tv_teacher_header);
        teacherNameText = (TextView) rootView.findViewById(R.id.tv_teacher_name);
        imagesLayout = (LinearLayout) rootView.findViewById(R.id.ll_fujian_img);

        // collectStatus is compared as the text "true"; any other value shows the empty star, and
        // a null value would throw here.
        if (videoDetails.collectStatus.equals("true")) {
            collectIcon.setImageResource(R.drawable.detail_collect_star);
            collectText.setTextColor(Color.parseColor("#FFC72F"));
        } else {
            collectIcon.setImageResource(R.drawable.detail_nocollect_star);
            collectText.setTextColor(Color.parseColor("#999999"));
        }

        titleText.setText(videoDetails.videoDetile.title);

        // Hides the teacher row when the host activity was started with type teacherinfo; hasExtra
        // is checked first, so a missing extra shows the row.
        if (getActivity().getIntent().hasExtra("type") && getActivity().getIntent().getStringExtra("type").equals("teacherinfo")) {
            teacherLayout.setVisibility(View.GONE);
        } else {
            teacherLayout.setVisibility(View.VISIBLE);
        }
        courseInfoText.setText("课程：" + videoDetails.videoDetile.subjects + "    年级：" + videoDetails.videoDetile.grade);

        courseIntroText.setText(videoDetails.videoDetile.detail);
        // Shows the int price from videoDetile; the bean's double videoPrice is not used on this
        // screen.
        priceText.setText(videoDetails.videoDetile.price + "");
        collectCountText.setText(videoDetails.videoDetile.collectionNum + "");
        buyCountText.setText(videoDetails.videoDetile.peopleBuy + "人已购买");
        showCountText.setText(videoDetails.videoDetile.browseNum + "");
        // Without userInfo, the header image and the teacher name keep their layout defaults.
        if (videoDetails.videoDetile.userInfo != null) {
            // Loads through the application context, so this request is not tied to the fragment's
            // lifecycle, unlike the course images loaded with this.
            RequestManager requestManager = Glide.with(AppUtils.getContext());
            requestManager.load(videoDetails.videoDetile.userInfo.headPortrait)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(teacherHeader);
            teacherNameText.setText("授课老师：" + videoDetails.videoDetile.userInfo.name);
        }

        // With no images, the section's label and icon are hidden as well as its empty container.
        if (videoDetails.videoDetile.courseImages != null && videoDetails.videoDetile.courseImages.size() > 0) {
            showCourseImages(videoDetails.videoDetile.courseImages);
        } else {
            rootView.findViewById(R.id.tv_tjsj).setVisibility(View.GONE);
            rootView.findViewById(R.id.iv_tjsj).setVisibility(View.GONE);
        }


        //老师界面
        teacherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two branches differ only in the userId extra: the session user's id when
                // isMine is "true", otherwise the video author's userID. finishActivity for
                // TeacherDetailsActivity runs before each new start.
                if (videoDetails.isMine.equals("true")) {
                    AppUtils.finishActivity(TeacherDetailsActivity.class);
                    Intent intent = new Intent(AppUtils.getContext(), TeacherDetailsActivity.class);
                    intent.putExtra("userId", UserSessionStore.getUserId());
                    startActivity(intent);
                } else {
                    AppUtils.finishActivity(TeacherDetailsActivity.class);
                    Intent intent = new Intent(AppUtils.getContext(), TeacherDetailsActivity.class);
                    intent.putExtra("userId", videoDetails.videoDetile.userID);
                    startActivity(intent);
                }
            }
        });
        //收藏
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of collectStatus. Only a successful reply changes that field,
                // so taps made before a reply arrives send the same request again.
                if (videoDetails.collectStatus.equals("true")) {
                    setCollectState(false);
                } else {
                    setCollectState(true);
                }
            }
        });

        // Runs after the views are bound, because the reply writes into durationText.
        loadVideoDuration();
        return rootView;
    }

    private void loadVideoDuration() {
        // Appends ?avinfo to the video URL and expects JSON with a streams array.
        OkGo.get(videoDetails.videoDetile.videoUrl+"?avinfo")
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String body, Call call, Response response) {
                        try {
                            VideoDurationBean bean = JsonUtils.fromJson(body, VideoDurationBean.class);
                            // Uses only the first stream. A missing or empty streams list, or a
                            // duration that is not a number, throws into the empty catch and
                            // leaves the duration text as it was.
                            double duration = Double.parseDouble(bean.streams.get(0).duration);
                            // The int cast applies to duration before the multiply, so fractions
                            // are dropped: 12.7 seconds becomes 12, then 12000 ms.
                            long milliSecond = (int) duration * 1000;
                            String s = org.salient.artplayer.Utils.stringForTime(milliSecond);
                            durationText.setText("总时长：" + s);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void showCourseImages(ArrayList<String> imgs) {
        // Cleared first, so a second call replaces the image rows instead of adding to them.
        imagesLayout.removeAllViews();
        for (int i = 0; i < imgs.size(); i++) {
            View view = AppUtils.inflateView(R.layout.item_iv_details);
            final ImageView imageView = (ImageView) view.findViewById(R.id.iv);
            // Glide.with(this) binds each load to the fragment's lifecycle, so loads pause or
            // clear with it.
            Glide.with(this)
                    .load(imgs.get(i))
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            int width = resource.getWidth();
                            int height = resource.getHeight();
                            int screenWidth = AppUtils.getScreenWidth();
                            // Scales the height to fill the screen width while keeping the aspect
                            // ratio. Multiplying before dividing keeps integer precision: an
                            // 800x600 bitmap on a 1080-wide screen gives 600*1080/800 = 810.
                            int scaledHeight = height * screenWidth / width;
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = screenWidth;
                            layoutParams.height = scaledHeight;
                            imageView.setLayoutParams(layoutParams);
                            imageView.setImageBitmap(resource);
                            // Returning false lets Glide also hand the bitmap to the target as
                            // usual, after the size has been set.
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves the failure to Glide's default handling; the
                            // row keeps its empty image view.
                            return false;
                        }
                    })
                    .into(imageView);
            imagesLayout.addView(view);
        }
    }

    /**
     * true posts controlType collect to customerHandle, and false posts to cancelCollect. Both
     * send the token and userID headers and the video's _id.
     */
    private void setCollectState(boolean isCollect) {
        if (isCollect) {
            PostRequest request = OkGo.post(AppConstants.BASE_URL + "/2/xddDN/customerHandle")
                    .headers("token", UserSessionStore.getToken())
                    .headers("userID", UserSessionStore.getUserId())
                    .tag(this)
                    .params("ID", videoDetails.videoDetile._id)
                    .params("controlType", "collect");
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String body, Call call, Response response) {
                    LogUtils.log("collect-----" + body);
                    try {
                        StateBean stateBean = JsonUtils.fromJson(body, StateBean.class);
                        // Only a flag of "success" counts. A null flag or an unparsable body lands
                        // in the catch and shows the same failure toast.
                        if (stateBean.flag.equals("success")) {
                            ToastUtils.showToast("收藏成功");
                            // Updating the bean makes the next tap send a cancel request.
                            videoDetails.collectStatus = "true";
                            collectIcon.setImageResource(R.drawable.detail_collect_star);
                            collectText.setTextColor(Color.parseColor("#FFC72F"));
                        } else {
                            ToastUtils.showToast("收藏失败");
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("收藏失败");
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // A network error shows the failure toast and leaves collectStatus and the
                    // star unchanged.
                    super.onError(call, response, e);
                    ToastUtils.showToast("收藏失败");
                }
            });
        } else {
            PostRequest request = OkGo.post(AppConstants.BASE_URL + "/2/xddDN/cancelCollect")
                    .headers("token", UserSessionStore.getToken())
                    .headers("userID", UserSessionStore.getUserId())
                    .tag(this)
                    .params("ID", videoDetails.videoDetile._id);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String body, Call call, Response response) {
                    LogUtils.log("collect-----" + body);
                    try {
                        StateBean stateBean = JsonUtils.fromJson(body, StateBean.class);
                        // As with collecting, only a "success" flag changes state; anything else,
                        // including a parse failure, shows the failure toast.
                        if (stateBean.flag.equals("success")) {
                            ToastUtils.showToast("取消收藏成功");
                            // Resetting to "false" makes the next tap send a collect request
                            // again.
                            videoDetails.collectStatus = "false";
                            collectIcon.setImageResource(R.drawable.detail_nocollect_star);
                            collectText.setTextColor(Color.parseColor("#999999"));
                        } else {
                            ToastUtils.showToast("取消收藏失败");
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("取消收藏失败");
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // A network error leaves the bean and the star as they were.
                    super.onError(call, response, e);
                    ToastUtils.showToast("取消收藏失败");
                }
            });
        }
    }
}

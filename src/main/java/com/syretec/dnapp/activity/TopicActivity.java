/*
 * Shows a topic's price, a header with its details and a list of its course videos, plus a buy
 * button. loadTopicDetails fetches the topic named by the "_id" extra. On success it fills in the
 * prices, builds the list adapter and sets the buy button's state from ifBuy, isMine and the
 * discounted price. topicDetails is shared by the callback, the buy button, openBuyPage and the
 * adapter, and each of them reads ifBuy when it is needed. A RefreshEvent reloads everything; the
 * EventBus registration made in initData is removed in onDestroy.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.TopicDetailsBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.event.RefreshEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TopicActivity extends BaseActivity {

    private TextView priceText;
    private TextView originalPriceText;
    private FrameLayout loadingView;
    private TextView buyButton;
    private TopicDetailsBean topicDetails;
    /**
     * Starts empty so the adapter's count is valid before any load. Each successful response
     * replaces it with the response's projectVideoArr list.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private RecyclerView courseList;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_topic);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        EventBus.getDefault().register(this);

        loadingView = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingView, true);

        buyButton = (TextView) findViewById(R.id.tv_buy);

        courseList = (RecyclerView) findViewById(R.id.rv);

        courseList.setLayoutManager(new LinearLayoutManager(this));

        priceText = (TextView) findViewById(R.id.tv_prize);
        originalPriceText = (TextView) findViewById(R.id.tv_prize_origin);
        // setFlags replaces every paint flag with strike-through alone, so the original price is
        // drawn crossed out.
        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        loadTopicDetails();
    }

    @Override
    protected void initConfig() {

    }

    private void loadTopicDetails() {
        // Sends the topic id from the "_id" extra as projectID, along with the session token and
        // user id headers.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getProjectDetail")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("projectID", getIntent().getStringExtra("_id"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getProjectDetail-----"+s);
                        try {
                            topicDetails = JsonUtils.fromJson(s, TopicDetailsBean.class);
                            if (topicDetails.flag.equals("success")) {
                                priceText.setText("¥" + AppUtils.round2(topicDetails.project.discountAfterPrice));
                                originalPriceText.setText("¥" + AppUtils.round2(topicDetails.project.discountBeforePrice));
                                videoList=topicDetails.projectVideoArr;
                                // The adapter is only attached when there is at least one video,
                                // so a topic with no videos shows no header row either. Each
                                // reload attaches a new adapter.
                                if(videoList.size()>0){
                                    courseList.setAdapter(new TopicAdapter());
                                }

                                // The listener reads ifBuy when it is clicked, so a free topic
                                // that is marked bought below is already treated as bought.
                                buyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (topicDetails.ifBuy.equals("true")) {
                                            ToastUtils.showToast("此专题您已购买，可直接查看视频");
                                        } else {
                                            openBuyPage();
                                        }
                                    }
                                });

                                if(topicDetails.ifBuy.equals("true")){
                                    buyButton.setBackgroundColor(Color.parseColor("#cccccc"));
                                    buyButton.setTextColor(Color.parseColor("#999999"));
                                    buyButton.setText("已购买");
                                }

                                // The owner never sees the button. For anyone else, a discounted
                                // price of 0 hides the button and sets ifBuy to "true" locally.
                                // Example: with discountAfterPrice 0, the button is gone and
                                // course rows open with the ifBuy extra.
                                if (topicDetails.isMine.equals("true")){
                                    buyButton.setVisibility(View.GONE);
                                }else{
                                    if(topicDetails.project.discountAfterPrice==0){
                                        buyButton.setVisibility(View.GONE);
                                        topicDetails.ifBuy="true";
                                    }else{
                                        buyButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        AppUtils.setViewVisible(loadingView, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingView, false);
                    }
                });
    }

    /**
     * Passes the same topic id on to the buy screen. When details have loaded, it also attaches
     * them as a serializable under "course_info".
     */
    private void openBuyPage() {
        Intent intent = new Intent(this, BuyTopicActivity.class);
        intent.putExtra("_id", getIntent().getStringExtra("_id"));
        if(topicDetails!=null){
            Bundle bundle=new Bundle();
            bundle.putSerializable("course_info",topicDetails);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each RefreshEvent shows the loader and fetches the topic again, which rebuilds the list and
     * the button state.
     */
    @Subscribe
    public void onEventMainThread(RefreshEvent event){
        AppUtils.setViewVisible(loadingView, true);
        loadTopicDetails();
    }

    /**
     * Row 0 is the header and row n is video n-1. Example: position 3 shows videoList.get(2) and
     * the number "3".
     */
    private class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_topic_course, parent, false);
                    return new CourseViewHolder(view);
                }
                case 2: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_header, parent, false);
                    return new HeaderViewHolder(view);
                }
                default: {
                    // getItemViewType returns only 1 or 2, so this branch is not reached.
                    return new CourseViewHolder(null);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof CourseViewHolder) {
                CourseViewHolder vh = (CourseViewHolder) holder;
                vh.itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ifBuy is read at click time. A bought or free topic opens the course
                        // with ifBuy true; otherwise only the id is passed.
                        if (topicDetails.ifBuy.equals("true")) {
                            Intent intent = new Intent(TopicActivity.this, CourseDetailsActivity.class);
                            intent.putExtra("_id", videoList.get(position - 1)._id);
                            intent.putExtra("ifBuy",true);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(TopicActivity.this, CourseDetailsActivity.class);
                            intent.putExtra("_id", videoList.get(position-1)._id);
                            startActivity(intent);
                        }
                    }
                });
                vh.titleText.setText(videoList.get(position - 1).title);
                // The shown number is the adapter position, which runs from 1 for courses because
                // the header takes position 0.
                vh.positionText.setText("" + position);
                vh.showCountText.setText("" + videoList.get(position - 1).browseNum);
                vh.buyCountText.setText(videoList.get(position-1).peopleBuy + "人已购买");
            }else if(holder instanceof HeaderViewHolder){
                // Skips filling the header until details have loaded.
                if (topicDetails != null) {
                    HeaderViewHolder vh = (HeaderViewHolder) holder;
                    vh.titleText.setText(topicDetails.project.projectTitle);
                    vh.introText.setText(topicDetails.project.projectIntro);
                    vh.buyCountText.setText(topicDetails.project.buyNumber+"人购买");
                    vh.gradeText.setText(topicDetails.project.projectGrade);
                    vh.courseText.setText(topicDetails.project.projectSubjects);
                    vh.teacherNameText.setText(topicDetails.project.name);
                    // Loads the teacher's avatar without a fade animation, caching it on disk.
                    Glide.with(AppUtils.getContext()).load(topicDetails.project.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(vh.avatarImage);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the topic header
            return videoList.size()+1;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header, the course rows follow it
            if (position == 0) {
                return 2;
            } else {
                return 1;
            }
        }

        /**
         * Holds the views of one course row from list_topic_course; itemContainer is the click
         * target for the whole row.
         */
        class CourseViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemContainer;
            TextView positionText;
            TextView titleText;
            TextView buyCountText;
            TextView showCountText;

            public CourseViewHolder(View itemView) {
                super(itemView);
                itemContainer = (LinearLayout) itemView.findViewById(R.id.ll_all);
                positionText = (TextView) itemView.findViewById(R.id.tv_position);
                titleText = (TextView) itemView.findViewById(R.id.tv_name);
                showCountText=(TextView)itemView.findViewById(R.id.tv_show_count);
                buyCountText=(TextView)itemView.findViewById(R.id.tv_buy_count);
            }
        }

        /**
         * Holds the header views from topic_header. Its tv_name lookup refers to the title in that
         * layout, not to the course row's id of the same name.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            CircularImage avatarImage;
            TextView buyCountText;
            TextView teacherNameText;
            TextView courseText;
            TextView gradeText;
            TextView introText;
            TextView titleText;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                avatarImage=(CircularImage)itemView.findViewById(R.id.iv_teacher_header);
                buyCountText=(TextView)itemView.findViewById(R.id.tv_buy_count);
                teacherNameText=(TextView)itemView.findViewById(R.id.tv_teacher_name);
                gradeText=(TextView)itemView.findViewById(R.id.tv_grade);
                courseText=(TextView)itemView.findViewById(R.id.tv_course);
                introText=(TextView)itemView.findViewById(R.id.tv_intro);
                titleText=(TextView)itemView.findViewById(R.id.tv_name);
            }
        }
    }
}

/*
 * Lets the user pick from their own uploaded videos and hands the picked ones back to the screen
 * that opened it. initConfig reads the videos already chosen by the caller from the "infos" extra
 * into selectedIds. initData wires the views and starts loadVideoList, which fetches the list,
 * pre-marks entries whose _id is in selectedIds and fills the RecyclerView. The isChoose flag on
 * each item in videoList is the shared selection state: the adapter toggles it, "select all" sets
 * it, and both the OK button and Back collect the flagged items into an "infos" result with
 * RESULT_OK.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.bean.VideolistBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class ChoosePublishActivity extends BaseActivity {
    /**
     * Loaded videos, read directly by the adapter; each item's isChoose flag is the current
     * selection, so the result is rebuilt from this list rather than from a separate set.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FrameLayout loadingLayout;
    private View noDataView;
    private View noNetView;
    private VideoChooseAdapter adapter;
    /**
     * Ids of the videos passed in by the caller; used only while filling videoList, to mark those
     * entries as chosen.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();

    @Override
    protected void initConfig() {
        // If the "infos" extra is absent or of another type, the cast or size() throws and the
        // empty catch leaves selectedIds empty, so nothing is pre-marked.
        try {
            ArrayList<VideoList> chosenVideos = (ArrayList<VideoList>) getIntent().getSerializableExtra("infos");
            for (int i = 0; i < chosenVideos.size(); i++) {
                selectedIds.add(chosenVideos.get(i)._id);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_choose_publish);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The loading overlay stays up until a callback of loadVideoList hides it.
        AppUtils.setViewVisible(loadingLayout, true);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        TextView tvSelectAll = (TextView) findViewById(R.id.tv_choose_all);
        TextView ok = (TextView) findViewById(R.id.iv_ok);

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first successful load, videoList is empty and adapter is null, so
                // notifyDataSetChanged throws and the catch drops it without any flag having been
                // set.
                try {
                    for (int i = 0; i < videoList.size(); i++) {
                        videoList.get(i).isChoose = true;
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects flagged items in list order; with three videos where the first and
                // third are flagged, the result holds those two.
                ArrayList<VideoList> saveList = new ArrayList<>();
                saveList.clear();
                for (int i=0;i<videoList.size();i++){
                    if (videoList.get(i).isChoose)
                        saveList.add(videoList.get(i));
                }
                Intent intent = new Intent();
                if (videoList != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("infos", saveList);
                    intent.putExtras(bundle);
                }
                // The result is RESULT_OK even when nothing is flagged, in which case "infos"
                // holds an empty list.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);

        loadVideoList();
    }

    @Override
    public void onBackPressed() {
        // Until the list has loaded, Back cancels, so the topic keeps its videos.
        if (adapter == null) {
            super.onBackPressed();
            return;
        }
        // Once loaded, Back returns the same result as OK, so the current selection is handed back
        // instead of being discarded.
        ArrayList<VideoList> saveList = new ArrayList<>();
        saveList.clear();
        for (int i=0;i<videoList.size();i++){
            if (videoList.get(i).isChoose)
                saveList.add(videoList.get(i));
        }
        Intent intent = new Intent();
        if (videoList != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("infos", saveList);
            intent.putExtras(bundle);
        }
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * The request carries the session user id and token as headers, and tag(this) ties it to this
     * activity for OkGo's cancel-by-tag. "start" is videoList.size(), which is 0 on the first load
     * and on retry, because the retry clears the list first; a count of 10000 asks for the whole
     * list in one page.
     */
    private void loadVideoList() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyUploadVideo")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("start", videoList.size())
                .params("count", 10000)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.print("publish-----"+s);
                        try {
                            VideolistBean videolistBean = JsonUtils.fromJson(s, VideolistBean.class);
                            // A parse failure or a missing flag throws and lands in the catch,
                            // which shows the empty view.
                            if (videolistBean.flag.equals("success")) {
                                showList();
                                // Clearing before refilling makes a repeated load replace the list
                                // instead of appending to it.
                                videoList.clear();
                                for (int i = 0; i < videolistBean.videoList.size(); i++) {
                                    // Keep videos chosen before opening this screen marked
                                    if (selectedIds.contains(videolistBean.videoList.get(i)._id)) {
                                        videolistBean.videoList.get(i).isChoose = true;
                                    }
                                    videoList.add(videolistBean.videoList.get(i));
                                }
                                // The adapter is created on the first successful load only; later
                                // loads just notify it of the new contents.
                                if (adapter == null) {
                                    adapter = new VideoChooseAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else
                                    adapter.notifyDataSetChanged();
                                // showList has already run, so an empty but successful reply
                                // switches to the empty view here.
                                if (videoList.size() == 0) showEmpty();
                            } else {
                                showEmpty();
                                ToastUtils.showToast(videolistBean.message);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showEmpty();
                        }
                        // Runs after the success, failure and exception branches alike, so the
                        // overlay is always hidden once a reply arrives.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        showNetError();
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    /**
     * The retry listener is set each time this view is shown; retry clears videoList so the next
     * request starts from 0.
     */
    private void showNetError() {
        recyclerView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                loadVideoList();
            }
        });
    }

    /**
     * Like showList and showNetError, this leaves exactly one of the list, the empty view and the
     * network-error view visible.
     */
    private void showEmpty() {
        ((TextView) findViewById(R.id.tv_info)).setText("暂时没有相关视频信息");
        recyclerView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }


    /**
     * Reads the outer videoList directly and keeps no copy, so flags changed here are the ones the
     * result is built from.
     */
    private class VideoChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_choose_course, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof VideoViewHolder) {
                final VideoViewHolder videoHolder = (VideoViewHolder) holder;
                // Tapping the row opens the detail screen for that video's _id; only a tap on the
                // state icon changes the selection.
                videoHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChoosePublishActivity.this, CourseDetailsActivity.class);
                        intent.putExtra("_id", videoList.get(position)._id);
                        startActivity(intent);
                    }
                });
                videoHolder.nameView.setText(videoList.get(position).title);
                videoHolder.priceView.setText("¥" + videoList.get(position).price);
                // The icon mirrors isChoose: the yellow drawable for chosen, the grey-bordered one
                // for not chosen.
                if (videoList.get(position).isChoose)
                    videoHolder.stateView.setImageResource(R.drawable.border_yellow_all_12dp);
                else
                    videoHolder.stateView.setImageResource(R.drawable.border_999_white_11dp);
                videoHolder.stateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag in videoList and redraws only this row's icon, without
                        // notifying the adapter.
                        videoList.get(position).isChoose = !videoList.get(position).isChoose;
                        if (videoList.get(position).isChoose)
                            videoHolder.stateView.setImageResource(R.drawable.border_yellow_all_12dp);
                        else
                            videoHolder.stateView.setImageResource(R.drawable.border_999_white_11dp);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return videoList.size();
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView priceView;
            LinearLayout container;
            ImageView stateView;

            public VideoViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.ll_all);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                priceView = (TextView) view.findViewById(R.id.tv_prize);
                stateView = (ImageView) view.findViewById(R.id.iv_state);
            }
        }

    }
}

/*
 * Lists the users returned by getMyFacusOrFans for the "type" Intent extra, which is sent as
 * controlType and also picks the screen's mode: "facus" or any other value. initData sets the
 * title and shows the loading overlay, then loadFansList stores the parsed FansInfoBean in
 * fansInfo, which FansAdapter reads on every call. A non-success flag, an empty list or an
 * unparsable reply switches to the no-data view, and a network error switches to the no-network
 * view with a retry. Only in "facus" mode can a row open TeacherDetailsActivity. In that mode a
 * row's visible button also posts cancelFocusOn, which on success removes the row and posts a
 * FocusChangedEvent.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.FansInfoBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.event.FocusChangedEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class FansActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FansAdapter adapter;
    /**
     * Each reply that parses replaces this field, even when its flag is not "success". The adapter
     * always reads the current value, so it needs no list of its own.
     */
    private FansInfoBean fansInfo;
    private View noDataView;
    private View noNetView;
    private FrameLayout loadingLayout;
    private TextView titleView;
    private View footerView;
    private View tipView;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_fans);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        titleView = (TextView) findViewById(R.id.tv_title);
        // The type extra is required. getStringExtra returns null when it is missing, and equals
        // then throws here before anything loads.
        if (getIntent().getStringExtra("type").equals("facus")) {
            titleView.setText("关注");
        } else {
            titleView.setText("粉丝");
        }

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The overlay stays up until the request callback hides it, which happens on success, on a
        // parse error and on a network error.
        AppUtils.setViewVisible(loadingLayout, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);

        loadFansList();
    }




    /**
     * Sends a GET with the session headers and re-reads type from the Intent on every call. It is
     * called once from initData and again for each retry tap. The first successful reply creates
     * and attaches the adapter, and later ones only notify it, because the adapter reads fansInfo
     * directly.
     */
    private void loadFansList() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyFacusOrFans")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("controlType", getIntent().getStringExtra("type"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log(getIntent().getStringExtra("type") + "-----" + s);
                        try {
                            fansInfo = JsonUtils.fromJson(s, FansInfoBean.class);
                            if (fansInfo.flag.equals("success")) {
                                hideEmptyViews();
                                if (adapter == null) {
                                    adapter = new FansAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // hideEmptyViews ran just above, so an empty successful reply
                                // brings back the no-data view. A reply whose list is null throws
                                // on size() and ends in the catch, and the adapter counts no rows.
                                if (fansInfo.list.size() == 0) {
                                    showNoData();
                                }
                            } else {
                                showNoData();
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoData();
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        showNoNet();
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    /**
     * setOnClickListener replaces any earlier listener on tv_refresh, so showing this view again
     * still leaves one listener. Each tap shows the overlay and issues one reload.
     */
    private void showNoNet() {
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setViewVisible(loadingLayout, true);
                loadFansList();
            }
        });
    }

    private void showNoData() {
        ((TextView) findViewById(R.id.tv_info)).setText("暂时还没有关注信息哦～～");
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }


    private void hideEmptyViews() {
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    @Override
    protected void initConfig() {

    }

    /**
     * Holds no data of its own. Every call reads fansInfo.list; a null list counts as no rows. It
     * is attached only after a reply with a "success" flag has been parsed.
     */
    private class FansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with attachToRoot false because the RecyclerView adds the row to
            // the list itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fans, parent, false);
            return new FansViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            //holder item绑定Info信息
            if (holder instanceof FansViewHolder) {
                final FansViewHolder viewHolder = (FansViewHolder) holder;
                // Glide loads the head portrait into the circular image without a fade, and
                // DiskCacheStrategy.ALL caches both the source and the resized image on disk.
                Glide.with(AppUtils.getContext()).load(fansInfo.list.get(position).headPortrait).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.headerImage);
                viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Outside "facus" mode a row tap does nothing.
                        if (getIntent().getStringExtra("type").equals("facus")) {
                            Intent intent = new Intent(FansActivity.this, TeacherDetailsActivity.class);
                            intent.putExtra("userId", fansInfo.list.get(position).userID);
                            startActivity(intent);
                        }
                    }
                });
                // The title is set again on every bind with the same text initData chose. The
                // button is VISIBLE only in "facus" mode and GONE otherwise, so its listener below
                // can only be tapped in that mode.
                if (getIntent().getStringExtra("type").equals("facus")) {
                    titleView.setText("关注");
                    viewHolder.focusButton.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText("粉丝");
                    viewHolder.focusButton.setVisibility(View.GONE);
                }

                if (getIntent().getStringExtra("type").equals("facus")) {
                    // In "facus" mode the name gets a fixed text prefix; in the other mode it is
                    // shown as is.
                    viewHolder.nameText.setText("授课老师：" + fansInfo.list.get(position).name);
                } else {
                    viewHolder.nameText.setText(fansInfo.list.get(position).name);
                }

                viewHolder.focusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The entry is fetched when tapped and kept as an object, so removal after
                        // the asynchronous reply uses List.remove(Object) rather than a position
                        // that may have shifted by then.
                        final FansInfoBean.Item person = fansInfo.list.get(position);
                        // On success the entry is removed from the list wherever it sits now, the
                        // whole list is redrawn, and a FocusChangedEvent is posted on the default
                        // EventBus for other subscribers. If the flag is anything other than "success", no
                        // toast is shown and the list stays unchanged.
                        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/cancelFocusOn")
                                .headers("userID", UserSessionStore.getUserId())
                                .headers("token", UserSessionStore.getToken())
                                .tag(this)
                                .params("otherUserID", person.userID)
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String s, Call call, Response response) {
                                        LogUtils.log("guanzhu-----" + s);
                                        try {
                                            StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                                            if (stateBean.flag.equals("success")) {
                                                ToastUtils.showToast("取消关注成功");
                                                fansInfo.list.remove(person);
                                                adapter.notifyDataSetChanged();
                                                EventBus.getDefault().post(new FocusChangedEvent());
                                            }
                                        } catch (Exception e) {
                                            // A null flag or an unparsable body lands here and
                                            // shows the failure toast, whereas a plain non-success
                                            // flag shows nothing.
                                            ToastUtils.showToast("取消关注失败");
                                        }
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        ToastUtils.showToast("取消关注失败");
                                    }
                                });
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return fansInfo.list == null ? 0 : fansInfo.list.size();
        }

        /**
         * The four views are looked up once per inflated row, so later binds reuse them without
         * searching the layout again.
         */
        class FansViewHolder extends RecyclerView.ViewHolder {

            CircularImage headerImage;
            TextView nameText;
            TextView focusButton;
            LinearLayout rootLayout;

            public FansViewHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.ll_all);
                headerImage = (CircularImage) view.findViewById(R.id.iv_teacher_header);
                nameText = (TextView) view.findViewById(R.id.tv_teacher_name);
                focusButton = (TextView) view.findViewById(R.id.tv_is_guanzhu);
            }
        }
    }
}

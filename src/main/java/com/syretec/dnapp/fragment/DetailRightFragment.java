/*
 * Shows, for one video, the users who bargained its price down, with avatar, name, amount and
 * time, in a pull-to-refresh list. loadUsers fetches the whole list in one unpaged request by
 * video ID and replaces userList with the server's array. The adapter reads userList directly, so
 * changing that field and notifying is all a reload needs. The same load runs on first view, on
 * pull-to-refresh and from the error view's retry button, and each reply chooses the list, empty
 * or error view.
 */
package com.syretec.dnapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.KanjiaListBean;
import com.syretec.dnapp.bean.VideoDetailsBean;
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

public class DetailRightFragment extends Fragment {

    private VideoDetailsBean video;
    private RecyclerView recyclerView;
    private KanjiaAdapter adapter;
    private View rootView;
    private FrameLayout loadingLayout;
    private View noDataView;
    private View noNetView;
    /**
     * Replaced as a whole by each successful load, never appended to.
     */
    private ArrayList<KanjiaListBean.UserInfo> userList = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;

    /**
     * The video travels in the arguments bundle under "info", so a recreated fragment still finds
     * it in onCreateView.
     */
    public static DetailRightFragment newInstance(VideoDetailsBean video) {
        DetailRightFragment fragment = new DetailRightFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info",video);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments()!=null){
            this.video = (VideoDetailsBean) getArguments().getSerializable("info");
        }
        rootView = inflater.inflate(R.layout.fragment_details_right,null);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The overlay stays up until the first reply or error hides it.
        AppUtils.setViewVisible(loadingLayout,true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A view made again for a kept fragment gets the kept adapter, which loadUsers then only
        // notifies.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no paging, a refresh simply repeats the full load.
                loadUsers();
            }
        });
        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        loadUsers();
        return rootView;
    }

    private void loadUsers() {
        // One request returns every entry for the video's ID; the fragment tag groups these
        // requests with the fragment.
        OkGo.get(AppConstants.BASE_URL+"/2/xddDN/bargainingVideoUserList")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("videoID",video.videoDetile._id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("bargainingVideoList-----"+s);
                        try {
                            KanjiaListBean bean = JsonUtils.fromJson(s,KanjiaListBean.class);
                            if (bean.flag.equals("success")){
                                userList.clear();
                                // After this assignment the field points at the server's array,
                                // which the adapter reads on its next call, whether it is created
                                // below or only notified.
                                userList = bean.bargainPeopleArray;
                                if (adapter == null){
                                    adapter = new KanjiaAdapter();
                                    recyclerView.setAdapter(adapter);
                                }else {
                                    adapter.notifyDataSetChanged();
                                }
                            }else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Runs after a failed parse too, so a list loaded earlier stays visible
                        // and an empty one shows the empty view.
                        if (userList.size() == 0){
                            showEmpty();
                        }else {
                            showList();
                        }
                        AppUtils.setViewVisible(loadingLayout,false);
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        // The error view hides the list even if an earlier load had filled it.
                        showError();
                        AppUtils.setViewVisible(loadingLayout,false);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Swaps the list for the no-network view; its retry button shows the overlay and reloads the
     * whole list.
     */
    private void showError() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setViewVisible(loadingLayout,true);
                loadUsers();
            }
        });
    }

    /**
     * Shows the no-data view with the no-bargaining message in place of the list.
     */
    private void showEmpty() {
        ((TextView)rootView.findViewById(R.id.tv_info)).setText("暂无砍价记录");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    private void showList() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Binds rows straight from the fragment's userList field, so its count follows whichever list
     * is current.
     */
    private class KanjiaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_kanjia, parent, false);
            KanjiaViewHolder holder = new KanjiaViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof KanjiaViewHolder){
                KanjiaViewHolder kanjiaHolder = (KanjiaViewHolder)holder;
                Glide.with(AppUtils.getContext())
                        .load(userList.get(position).wxImage).centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(kanjiaHolder.avatar);
                // The helper's name is followed by fixed text, and the amount goes in a separate
                // view.
                kanjiaHolder.infoText.setText(userList.get(position).wxName+"帮你砍掉");
                // Concatenating with a string turns the rounded amount into text before it reaches
                // setText.
                kanjiaHolder.priceText.setText(""+AppUtils.round2(userList.get(position).bargainingPrice));
                kanjiaHolder.timeText.setText(userList.get(position).bargainingTime);
            }

        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        /**
         * Holds the views of one list_item_kanjia row, looked up once when the holder is created.
         */
        class KanjiaViewHolder extends RecyclerView.ViewHolder{
            CircularImage avatar;
            TextView infoText;
            TextView priceText;
            TextView timeText;
            public KanjiaViewHolder(View itemView) {
                super(itemView);
                infoText = (TextView) itemView.findViewById(R.id.tv_info);
                priceText = (TextView) itemView.findViewById(R.id.tv_prize);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                avatar = (CircularImage) itemView.findViewById(R.id.iv_header);
            }
        }
    }
}

/*
 * Lists income records for one month. initData shows the loading overlay, labels the picker with
 * the current year and month, and calls loadBills; picking another month in PopBirthHelper
 * relabels the picker and reloads. loadBills posts year and month to billBillRecord and, on
 * success, refills the list shared with ShouruListAdapter. It then creates or notifies the adapter
 * and chooses among the rows, the no-data view and the network-error view.
 */
package com.syretec.dnapp.activity;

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
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.ShouruListBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.PopBirthHelper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 收入列表
 */
public class ShouruListActivity extends BaseActivity {

    private FrameLayout loadingLayout;
    private RecyclerView recyclerView;
    /**
     * Rows shared with ShouruListAdapter; cleared and refilled on each successful load.
     */
    private ArrayList<ShouruListBean.List> list = new ArrayList<>();

    /**
     * Created on the first successful load, after the list has been filled.
     */
    private ShouruListAdapter adapter;
    private TextView timeText;
    private View chooseTimeView;
    /**
     * Captured once at startup and never changed, so it always holds the month the screen opened
     * in.
     */
    private Calendar calendar;
    private View noDataView;
    private View noNetView;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_shouru_list);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, true);

        chooseTimeView = findViewById(R.id.ll_choose_time);
        timeText = findViewById(R.id.tv_time);
        calendar = Calendar.getInstance();

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);

        chooseTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopBirthHelper helper = new PopBirthHelper(AppUtils.getContext());
                helper.setOnClickOkListener(new PopBirthHelper.OnClickOkListener() {
                    @Override
                    public void onClickOk(String birth) {
                        timeText.setText(birth);
                        // The chosen text is split on hyphens; the first piece is sent as the year
                        // and the second as the month.
                        String[] split = birth.split("-");

                        AppUtils.setViewVisible(loadingLayout, true);
                        loadBills(split[0], split[1]);
                    }
                });
                helper.show(v);
            }
        });

        // 设置默认值
        timeText.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1));
        // Calendar.MONTH counts from 0, hence the +1. In March it reads 2, so the label ends in
        // "-3" and month is sent as "3", with no zero padding.
        loadBills(calendar.get(Calendar.YEAR) + "", (calendar.get(Calendar.MONTH) + 1) + "");

    }

    /**
     * 加载数据
     */
    private void loadBills(String year, String month) {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/billBillRecord")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .params("year", year)
                .params("month", month)
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("billBillRecord-----" + s);

                        try {
                            ShouruListBean bean = JsonUtils.fromJson(s, ShouruListBean.class);
                            if (bean.flag.equals("success")) {
                                // Both placeholders are cleared before refilling; the no-data view
                                // returns below only if the reply held no rows.
                                hideEmptyViews();

                                list.clear();
                                // A null list in the reply makes addAll throw after the clear, and
                                // the catch then shows the no-data view.
                                list.addAll(bean.list);
                                // The first success attaches the adapter, which reads the already
                                // filled list; later successes only notify it.
                                if (adapter == null) {
                                    adapter = new ShouruListAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                                if (list.size() == 0) {
                                    showNoData();
                                }

                            } else {
                                // A non-success flag leaves the old rows in the list but shows the
                                // no-data view and a toast.
                                showNoData();
                                ToastUtils.showToast("数据异常");
                            }

                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoData();
                        }

                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout, false);

                        // Hides the no-data view and shows the network-error view with its refresh
                        // button.
                        showNetError();
                    }
                });
    }

    private void showNetError() {
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        // The retry listener is set again each time the error view appears. It reloads the
        // calendar's month, which is the opening month, and resets the label to it even if another
        // month had been picked.
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setViewVisible(loadingLayout, true);
                timeText.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1));
                loadBills(calendar.get(Calendar.YEAR) + "", (calendar.get(Calendar.MONTH) + 1) + "");
            }
        });
    }

    /**
     * Shows only the no-data placeholder.
     */
    private void showNoData() {
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Hides both placeholders so the list is visible.
     */
    private void hideEmptyViews() {
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    @Override
    protected void initConfig() {

    }

    /**
     * recyclerView adapter
     */
    private class ShouruListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_shouru_list, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever creates ItemViewHolder, so this check always passes.
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // The price goes through AppUtils.round2 and gets a "+¥" prefix; subject, creation
                // time and userID fill the other three labels.
                itemHolder.prizeView.setText("+¥" + AppUtils.round2(list.get(position).price));
                itemHolder.courseNameView.setText("购买：" + list.get(position).subject);
                itemHolder.timeView.setText(list.get(position).createAt);
                itemHolder.userNameView.setText("用户：" + list.get(position).userID);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView timeView;
            TextView prizeView;
            TextView courseNameView;
            TextView userNameView;

            public ItemViewHolder(View itemView) {
                super(itemView);

                courseNameView = itemView.findViewById(R.id.tv_course_name);
                timeView = itemView.findViewById(R.id.tv_time);
                prizeView = itemView.findViewById(R.id.tv_prize);
                userNameView = itemView.findViewById(R.id.tv_user_name);
            }
        }
    }

}

/*
 * Lists the user's withdrawal records in a RecyclerView, with separate layouts for an empty result
 * and for a network error. initData shows the loading overlay and calls loadRecords once. A
 * successful response replaces the contents of records, which the inner WithdrawalAdapter reads
 * directly by position. Failures switch to the empty or no-network layout, and the no-network
 * layout's refresh button calls loadRecords again.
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
import com.syretec.dnapp.bean.TixianListBean;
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

/**
 * Note:提现列表页面
 */
public class TixianListActivity extends BaseActivity {
    private RecyclerView recordList;
    private FrameLayout loadingLayout;
    private View emptyLayout;
    private View noNetLayout;

    /**
     * Created and attached on the first successful load; later loads only notify it.
     */
    private WithdrawalAdapter adapter;
    /**
     * Backing list shared with the adapter, which keeps no copy. loadRecords clears and refills it
     * in place so that a notify shows the new rows.
     */
    private ArrayList<TixianListBean.List> records = new ArrayList<>();

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_tixian_list);
    }

    @Override
    protected void initConfig() {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // loadRecords does not show the overlay itself, so it is shown here before the first
        // request, and the refresh button shows it again before retrying.
        AppUtils.setViewVisible(loadingLayout, true);

        recordList = (RecyclerView) findViewById(R.id.rv);
        recordList.setLayoutManager(new LinearLayoutManager(this));

        emptyLayout = findViewById(R.id.rl_nodata);
        noNetLayout = findViewById(R.id.rl_nonet);

        loadRecords();
    }

    /**
     * GETs the record list with userID and token headers from UserSessionStore.
     */
    private void loadRecords() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getWithdrawalRecord")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("getWithdrawalRecord-----" + s);

                        try {
                            TixianListBean data = JsonUtils.fromJson(s, TixianListBean.class);
                            if (data.flag.equals("success")) {
                                // Both placeholder layouts are hidden before the rows are
                                // refilled. The empty layout comes back only if the response held
                                // zero records.
                                hideEmptyStates();

                                records.clear();
                                records.addAll(data.list);

                                if (adapter == null) {
                                    adapter = new WithdrawalAdapter();
                                    recordList.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                                if (records.size() == 0) {
                                    showEmpty();
                                }
                            } else {
                                // A non-success flag shows the empty layout, not the no-network
                                // one. records is not cleared and the adapter is not notified, so
                                // earlier rows remain behind it.
                                showEmpty();
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showEmpty();
                        }

                        // Placed after the try/catch so the parsed and the failed branches both
                        // clear the overlay.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                        ToastUtils.showToast("网络异常");

                        AppUtils.setViewVisible(loadingLayout, false);

                        // Only a transport error shows the no-network layout; server-flag failures
                        // and parse exceptions use the empty layout.
                        showNoNetwork();
                    }
                });
    }

    /**
     * The refresh listener is set again on each call, and setOnClickListener replaces the old one,
     * so there is one retry action that shows the overlay and reloads.
     */
    private void showNoNetwork() {
        emptyLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setViewVisible(loadingLayout, true);
                loadRecords();
            }
        });
    }

    private void showEmpty() {
        emptyLayout.setVisibility(View.VISIBLE);
        noNetLayout.setVisibility(View.GONE);
    }

    private void hideEmptyStates() {
        emptyLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.GONE);
    }

    /**
     * Binds each row from records: a state label from the audit and remittance statuses, a
     * destination line, date plus time, and the amount.
     */
    private class WithdrawalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tixian_list, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RecordViewHolder) {
                RecordViewHolder recordViewHolder = (RecordViewHolder) holder;

                // auditStatus is checked first, so "auditNo" or "auditFailed" takes precedence
                // over any remittance status. Only when neither matches does status choose among
                // the three remittance values. The four pending or failed states share one text
                // color, and remittance success uses another. A value outside these five sets
                // nothing on the state view.
                if (records.get(position).auditStatus.equals("auditNo")) {
                    recordViewHolder.stateText.setText("待审核");
                    recordViewHolder.stateText.setTextColor(Color.parseColor("#F13132"));
                } else if (records.get(position).auditStatus.equals("auditFailed")) {
                    recordViewHolder.stateText.setText("审核失败");
                    recordViewHolder.stateText.setTextColor(Color.parseColor("#F13132"));
                } else if (records.get(position).status.equals("remittanceNo")) {
                    recordViewHolder.stateText.setText("待汇款");
                    recordViewHolder.stateText.setTextColor(Color.parseColor("#F13132"));
                } else if (records.get(position).status.equals("remittanceFailed")) {
                    recordViewHolder.stateText.setText("汇款失败");
                    recordViewHolder.stateText.setTextColor(Color.parseColor("#F13132"));
                } else if (records.get(position).status.equals("remittanceSuccess")) {
                    recordViewHolder.stateText.setText("汇款成功");
                    recordViewHolder.stateText.setTextColor(Color.parseColor("#999999"));
                }

                // withdrawType "balance" gets the to-balance label. Any other type is shown as a
                // bank withdrawal with the bank name and the last four characters of
                // bankCardNumber; for example, a number ending in 6789 shows "(6789)".
                if (records.get(position).withdrawType.equals("balance")) {
                    recordViewHolder.nameText.setText("零钱提现-到我的余额");
                } else {
                    recordViewHolder.nameText.setText("零钱提现-到" + records.get(position).bankName
                            + "(" + records.get(position).bankCardNumber.substring(records.get(position).bankCardNumber.length() - 4,
                            records.get(position).bankCardNumber.length()) + ")");
                }

                recordViewHolder.timeText.setText(records.get(position).date + " " + records.get(position).time);
                // The amount is shown as received, with a currency prefix and no rounding.
                recordViewHolder.prizeText.setText("¥" + records.get(position).prices);
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {
            TextView prizeText;
            TextView timeText;
            TextView nameText;
            TextView stateText;

            public RecordViewHolder(View itemView) {
                super(itemView);
                prizeText = (TextView) itemView.findViewById(R.id.tv_prize);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                stateText = (TextView) itemView.findViewById(R.id.tv_state);
            }
        }
    }
}

/*
 * Shows a paged list of alerts and serves as the view half of an MVP pair with AlertPresenter.
 * initData builds the views and starts the first load. Scrolling near the end, pull-to-refresh and
 * the retry button each ask the presenter for alerts, and isLoading and noMoreData keep repeat
 * requests from piling up. The presenter answers through showAlerts, showList, showEmpty,
 * showLoadError, hideLoading and setNoMoreData, which switch between the list, the empty panel and
 * the no-network panel.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.alert.AlertListAdapter;
import com.syretec.dnapp.activity.alert.AlertPresenter;
import com.syretec.dnapp.activity.alert.AlertView;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.AlertInfoBean;
import com.syretec.dnapp.event.AlertEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.PreferenceHelper;

import java.util.ArrayList;

public class AlertListActivity extends BaseActivity implements AlertView
{
    //    MVP 模式的 presenter
    AlertPresenter presenter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FrameLayout loadingView;
    private AlertListAdapter adapter;
    private View noDataView;    //    空数据暂无静态展示页
    private View noNetView;     //    网络异常页面
    /**
     * True from the moment a page is requested until hideLoading runs; while it is set, the scroll
     * listener asks for no further page.
     */
    public boolean isLoading = false;
    /**
     * Set by the presenter through setNoMoreData; while true, scrolling never requests another page.
     */
    private boolean noMoreData = false;    //    是否已无更多数据可加载

    @Override
    protected void initConfig()
    {

    }

    @Override
    protected View inflateContentView()
    {
        return AppUtils.inflateView(R.layout.activity_alert_list);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState)
    {
//        设置状态栏颜色
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingView = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingView, true);

        // Created before any listener is attached, so every later callback and the first load
        // below can reach it.
        presenter = new AlertPresenter(this);

        TextView read = (TextView) findViewById(R.id.tv_alert_read);
        read.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clears the stored alert flag and posts an AlertEvent before the presenter marks
                // everything read, so subscribers update without waiting for that call.
                PreferenceHelper.putBoolean("alert", false);
                org.greenrobot.eventbus.EventBus.getDefault().post(new AlertEvent());
                presenter.markAllRead();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();          //    总 item 数量
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();  //    最后一个可见 item 的位置
                // Fetches the next page once the last visible position is within two of the end:
                // with 20 items, position 18 qualifies (20 < 21) but position 17 does not (20 < 20
                // is false).
                if (!isLoading && totalItemCount < (lastVisibleItem + 3) && !noMoreData)
                {
                    presenter.loadAlerts();
                    isLoading = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh starts again from an empty list and turns paging back on, since an
                // earlier end-of-data flag no longer applies.
                presenter.clearAlerts();
                noMoreData = false;
                isLoading = true;
                presenter.loadAlerts();
            }
        });

        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);

        presenter.loadAlerts();
    }

    @Override
    public void showLoadError()
    {
        // Swaps the list for the no-network panel; its retry button repeats the refresh steps but
        // also shows the full-screen loading overlay.
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        // Each error sets a new listener that replaces the previous one, so repeated errors don't
        // stack handlers.
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.clearAlerts();
                AppUtils.setViewVisible(loadingView, true);
                noMoreData = false;
                isLoading = true;
                presenter.loadAlerts();
            }
        });
    }

    @Override
    public void showEmpty()
    {
        ((TextView) findViewById(R.id.tv_info)).setText("暂无通知");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    @Override
    public void showList()
    {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading()
    {
        // Ends all three kinds of loading at once (overlay, paging flag and refresh spinner), so
        // the presenter can call it after any load.
        AppUtils.setViewVisible(loadingView, false);
        isLoading = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void setNoMoreData(boolean noMoreData)
    {
        this.noMoreData = noMoreData;
    }

    @Override
    public void showAlerts(final ArrayList<AlertInfoBean.PushList> alerts)
    {
        if (adapter == null)
        {
            adapter = new AlertListAdapter(alerts, this, presenter);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Later calls ignore the list passed in and only notify, so the adapter keeps showing
            // the list it was first built with.
            adapter.notifyDataSetChanged();
        }
    }

}

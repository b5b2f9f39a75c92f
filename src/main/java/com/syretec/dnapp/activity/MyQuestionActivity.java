package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.QuestionBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 我的问答: the signed-in user's own questions, paged like QuestionFragment; a tap opens the
 * question's details.
 */
public class MyQuestionActivity extends BaseActivity {

    private FrameLayout loadingLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private boolean isLoadingMore = false;
    private boolean isLastPage = false;
    private ArrayList<QuestionBean.Project> questionList = new ArrayList<>();
    private QuestionAdapter adapter;
    private View noNetLayout, noDataLayout;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_my_question);
    }

    @Override
    protected void initConfig() {

    }

    @RequiresApi(api = 21)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // 接近列表底部时加载下一页
                if (!isLoadingMore && layoutManager.getItemCount() < (layoutManager.findLastVisibleItemPosition() + 3) && !isLastPage) {
                    loadQuestions();
                    isLoadingMore = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                questionList.clear();
                isLastPage = false;
                isLoadingMore = true;
                loadQuestions();
            }
        });
        noDataLayout = findViewById(R.id.rl_nodata);
        noNetLayout = findViewById(R.id.rl_nonet);
        loadQuestions();
    }

    /**
     * Offset paging as in QuestionFragment: start is the number of questions already held.
     */
    private void loadQuestions() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAnQuLists")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("start", questionList.size())
                .params("count", 20)
                .params("userID", UserSessionStore.getUserId())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("getAnQuLists-----" + s);
                        try {
                            QuestionBean questionBean = JsonUtils.fromJson(s, QuestionBean.class);
                            if (questionBean.flag.equals("success")) {
                                showContent();
                                questionList.addAll(questionBean.list);
                                if (questionList.size() == questionBean.allCount) isLastPage = true;
                                if (adapter == null) {
                                    adapter = new QuestionAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                if (questionList.size() == 0) showNoData();
                            } else {
                                showNoData();
                                ToastUtils.showToast(questionBean.message);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoData();
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        showNoNetwork();
                        AppUtils.setViewVisible(loadingLayout, false);
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private void showNoNetwork() {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                isLastPage = false;
                isLoadingMore = true;
                loadQuestions();
            }
        });
    }

    private void showNoData() {
        ((TextView) findViewById(R.id.tv_info)).setText("你还没有发布过问答哦");
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noNetLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.GONE);
    }

    /**
     * Rows as QuestionFragment's (list_question_list); type 2 is the loading footer after the last
     * question while a page loads.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false));
            }
            return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_question_list, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof QuestionViewHolder) {
                QuestionViewHolder viewHolder = (QuestionViewHolder) holder;
                final QuestionBean.Project question = questionList.get(position);
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AppUtils.getContext(), QuestionDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("info", (Serializable) question);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                Glide.with(AppUtils.getContext()).load(question.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.headerView);
                if (TextUtils.isEmpty(question.anquImage)) {
                    viewHolder.imageView.setVisibility(View.GONE);
                } else {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    Glide.with(AppUtils.getContext()).load(question.anquImage).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.imageView);
                }
                viewHolder.nameText.setText(question.name);
                viewHolder.contentText.setText(question.content);
                viewHolder.gradeText.setText(question.grade + "  " + question.subjects);
                viewHolder.timeText.setText(question.time);
                viewHolder.browseText.setText(question.browseNum + "浏览");
                viewHolder.answerText.setText(question.answerNum + "回答");
            }
        }

        @Override
        public int getItemCount() {
            return isLoadingMore ? questionList.size() + 1 : questionList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isLoadingMore && position == questionList.size() ? 2 : 1;
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, contentText, gradeText, timeText, answerText, browseText;
            CircularImage headerView;
            ImageView imageView;
            LinearLayout layout;

            public QuestionViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                contentText = (TextView) itemView.findViewById(R.id.tv_q_name);
                gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                answerText = (TextView) itemView.findViewById(R.id.tv_answer);
                browseText = (TextView) itemView.findViewById(R.id.tv_see);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
                headerView = (CircularImage) itemView.findViewById(R.id.iv_header);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}

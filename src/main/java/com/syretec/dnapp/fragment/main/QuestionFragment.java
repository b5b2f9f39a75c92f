/*
 * Shows a paged list of questions from the getAnQuLists endpoint, optionally filtered by grade and
 * by the asker passed in the "userID" argument, and lets the user open a question or post a new
 * one. loadQuestions asks for 20 items starting at the current list size and appends the result.
 * isLoadingMore both keeps new scroll-triggered requests from starting and adds a footer row in
 * QuestionAdapter. Pull-to-refresh, a grade change, a returned post and the no-network retry
 * button all clear questionList before calling loadQuestions, so the next request starts again
 * from offset 0.
 */
package com.syretec.dnapp.fragment.main;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.PublishQuestionActivity;
import com.syretec.dnapp.activity.QuestionDetailsActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.QuestionBean;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.syretec.dnapp.view.DialogView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class QuestionFragment extends Fragment {

    private View rootView;
    private FrameLayout loadingLayout;
    private ImageView publishButton;
    private TextView gradeTextView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while a page request is pending; getItemCount and getItemViewType read it to add the
     * loading footer row.
     */
    private boolean isLoadingMore = false;
    /**
     * Set once the list holds allCount items; after that, scrolling to the end starts no request.
     */
    private boolean isLastPage = false;
    /**
     * "全部" means no grade filter and is sent to the server as an empty grade.
     */
    private String selectedGrade = "全部";
    /**
     * Pages are appended here in order, and its size is the start offset of the next request.
     */
    private ArrayList<QuestionBean.Project> questionList = new ArrayList<>();
    private QuestionAdapter adapter;
    private View noNetLayout, noDataLayout, footerView;
    /**
     * Replaced each time showGradeDialog runs; the cancel and grade listeners dismiss whichever
     * dialog was created last.
     */
    private DialogView dialog;
    private ArrayList<String> gradeList;
    /** Set by MyQuestionActivity: only this asker's questions are listed. Empty lists everyone's. */
    private String askerID = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calls loadQuestions at the end, so all views it touches, including the no-data and
        // no-network layouts, are looked up before that call.
        rootView = inflater.inflate(R.layout.fragment_question, null);
        if (getArguments() != null) askerID = getArguments().getString("userID", "");
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until the first response or error hides it.
        AppUtils.setViewVisible(loadingLayout, true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        publishButton = (ImageView) rootView.findViewById(R.id.iv_publish);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppUtils.getContext(), PublishQuestionActivity.class);
                // Request code 1 is the one onActivityResult checks before reloading.
                startActivityForResult(intent, 1);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Tracks where the publish button is, so each slide animation runs only once per
            // change of scroll direction.
            private boolean isButtonShown = true;
            boolean isScrollingDown = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // 判断是否滚动到底部
                if (!isLoadingMore && totalItemCount < (lastVisibleItem + 3) && !isLastPage) {
                    loadQuestions();
                    // 加载更多功能的代码
                    isLoadingMore = true;
                    adapter.notifyDataSetChanged();
                }
                if (dy > 0) isScrollingDown = true;
                else isScrollingDown = false;

                // 判断滚动距离
                if (dy > 10) {
                    if (isButtonShown) {
                        isButtonShown = false;
                        // Moves the button 500 pixels down from its resting place; the reverse
                        // animation below brings it back to 0.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(publishButton, "translationY", new float[]{0.0F, 500f});
                        objectAnimator.setDuration(500);
                        objectAnimator.setInterpolator(new OvershootInterpolator());
                        objectAnimator.start();
                    }
                } else if (dy < -10) {
                    if (!isButtonShown) {
                        isButtonShown = true;
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(publishButton, "translationY", new float[]{500f, 0.0F});
                        objectAnimator.setDuration(500);
                        objectAnimator.setInterpolator(new OvershootInterpolator());
                        objectAnimator.start();
                    }
                }

            }
        });

        // Pull-to-refresh restarts from offset 0. Setting isLoadingMore first stops the scroll
        // listener from also loading while the refresh request is in flight; a page still pending
        // would land in the cleared list, so it is dropped.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                OkGo.getInstance().cancelTag(QuestionFragment.this);
                questionList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isLastPage = false;
                isLoadingMore = true;
                loadQuestions();
            }
        });

        noDataLayout = rootView.findViewById(R.id.rl_nodata);
        noNetLayout = rootView.findViewById(R.id.rl_nonet);
        gradeTextView = (TextView) rootView.findViewById(R.id.tv2);
        gradeTextView.setText(selectedGrade);
        gradeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradeDialog();
            }
        });
        rootView.findViewById(R.id.iv2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradeDialog();
            }
        });
        // First load: the list is empty, so the request starts at offset 0.
        loadQuestions();
        return rootView;
    }

    /**
     * Builds a new dialog of 14 grade labels each time it runs, highlights the current choice, and
     * on a pick stores it and reloads through refreshGrade.
     */
    public void showGradeDialog() {
        View view = View.inflate(AppUtils.getContext(), R.layout.dialog_choose_grade_new, null);
        ((ImageView) view.findViewById(R.id.iv_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final ArrayList<TextView> textViewList = new ArrayList<>();
        textViewList.add((TextView) view.findViewById(R.id.tv_1));
        textViewList.add((TextView) view.findViewById(R.id.tv_2));
        textViewList.add((TextView) view.findViewById(R.id.tv_3));
        textViewList.add((TextView) view.findViewById(R.id.tv_4));
        textViewList.add((TextView) view.findViewById(R.id.tv_5));
        textViewList.add((TextView) view.findViewById(R.id.tv_6));
        textViewList.add((TextView) view.findViewById(R.id.tv_7));
        textViewList.add((TextView) view.findViewById(R.id.tv_8));
        textViewList.add((TextView) view.findViewById(R.id.tv_9));
        textViewList.add((TextView) view.findViewById(R.id.tv_10));
        textViewList.add((TextView) view.findViewById(R.id.tv_11));
        textViewList.add((TextView) view.findViewById(R.id.tv_12));
        textViewList.add((TextView) view.findViewById(R.id.tv_13));
        textViewList.add((TextView) view.findViewById(R.id.tv_14));
        // The order must match tv_1 to tv_14, because the loop pairs each label with the view at
        // the same index; "全部" goes to tv_14.
        gradeList = new ArrayList<>();
        gradeList.add("一年级");
        gradeList.add("二年级");
        gradeList.add("三年级");
        gradeList.add("四年级");
        gradeList.add("五年级");
        gradeList.add("六年级");
        gradeList.add("初一");
        gradeList.add("初二");
        gradeList.add("初三");
        gradeList.add("高一");
        gradeList.add("高二");
        gradeList.add("高三");
        gradeList.add("幼儿园");
        gradeList.add("全部");
        for (int i = 0; i < textViewList.size(); i++) {
            textViewList.get(i).setText(gradeList.get(i));
            // Only the label equal to selectedGrade gets the tag background; all others get the
            // plain grey fill.
            if (gradeList.get(i).equals(selectedGrade))
                textViewList.get(i).setBackgroundResource(R.drawable.grade_tag_bg);
            else
                textViewList.get(i).setBackgroundColor(Color.parseColor("#F8F8F7"));
            // Copied into a final local so each listener keeps its own index instead of the loop
            // variable.
            final int index = i;
            textViewList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before refreshGrade clears the list and requests the
                    // first page for the new grade.
                    selectedGrade = gradeList.get(index);
                    gradeTextView.setText(selectedGrade);
                    dialog.dismiss();
                    refreshGrade();
                }
            });
        }
        dialog = new DialogView(getActivity(), view, true, true);
        dialog.show();
    }

    /**
     * A posted question (PublishQuestionActivity's RESULT_OK) reloads the list from the top.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshGrade();
        }
    }

    /**
     * Unlike pull-to-refresh, shows the full loading overlay, because the list is emptied with no
     * refresh spinner visible.
     */
    public void refreshGrade() {
        AppUtils.setViewVisible(loadingLayout, true);
        // A page still pending, perhaps of the former grade, would land in the cleared list.
        OkGo.getInstance().cancelTag(this);
        questionList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        isLastPage = false;
        isLoadingMore = true;
        loadQuestions();
    }

    private void loadQuestions() {
        // Maps the "全部" label to an empty grade parameter.
        String requestGrades = selectedGrade.equals("全部") ? "" : selectedGrade;
        // Tagging the request with this fragment lets refreshGrade and the refresh listener cancel
        // it with cancelTag.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAnQuLists")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("start", questionList.size())
                .params("count", 20)
                .params("grade", requestGrades)
                .params("subjects", "")
                .params("userID", askerID)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("getAnQuLists-----" + s);
                        try {
                            QuestionBean questionBean = JsonUtils.fromJson(s, QuestionBean.class);
                            // Any exception in this block, such as a null flag or list, goes to
                            // the catch, which shows the no-data view.
                            if (questionBean.flag.equals("success")) {
                                showContent();
                                questionList.addAll(questionBean.list);
                                // With allCount 45, pages of 20, 20 and 5 bring the size to 45,
                                // which marks the last page.
                                if (questionList.size() == questionBean.allCount) isLastPage = true;
                                // The adapter is created on the first successful response; later
                                // responses only notify it.
                                if (adapter == null) {
                                    adapter = new QuestionAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // A successful response with no items at all, for example a grade
                                // with no questions, swaps the list for the no-data view.
                                if (questionList.size() == 0) showNoData();
                            } else {
                                showNoData();
                                ToastUtils.showToast(questionBean.message);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoData();
                        }
                        // Runs after success, server failure and parse failure alike, so the
                        // overlay, the loading flag and the refresh spinner are always reset.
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
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Shows only the no-network view and binds its retry button. The listener is set again on each
     * error, and only the latest one is kept.
     */
    private void showNoNetwork() {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.VISIBLE);
        // Retry starts over from offset 0 with the overlay shown. Unlike refreshGrade, it does not
        // cancel pending requests first.
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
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

    /**
     * Shows only the no-data view, with a prompt to post a question.
     */
    private void showNoData() {
        ((TextView) rootView.findViewById(R.id.tv_info)).setText("暂时没有相关问答信息哦，快去发布吧");
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noNetLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hides both empty-state views. It is called before items are added, so the
     * list is visible when the adapter updates.
     */
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.GONE);
    }

    /**
     * Binds questionList to rows. When isLoadingMore is set, it adds one extra footer row at
     * position questionList.size().
     */
    private class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // 1: question item, 2: loading footer
            switch (viewType) {
                case 1:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_question_list, parent, false);
                    viewHolder = new QuestionViewHolder(view);
                    break;
                case 2:
                    // The field holds the footer view most recently inflated.
                    footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    viewHolder = new FooterViewHolder(footerView);
                    break;
                default:
                    viewHolder = new QuestionViewHolder(null);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof QuestionViewHolder) {
                QuestionViewHolder viewHolder = (QuestionViewHolder) holder;
                // The row opens the question it shows, even once a refresh has cleared the list.
                final QuestionBean.Project question = questionList.get(position);
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AppUtils.getContext(), QuestionDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        // Passes the item to the details screen.
                        bundle.putSerializable("info", question);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                Glide.with(AppUtils.getContext())
                        .load(questionList.get(position).headPortrait)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.headerView);
                // TextUtils.isEmpty already returns true for null, so a null or empty image hides
                // the image view.
                if (TextUtils.isEmpty(questionList.get(position).anquImage) || questionList.get(position).anquImage == null) {
                    viewHolder.imageView.setVisibility(View.GONE);
                } else {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    Glide.with(AppUtils.getContext())
                            .load(questionList.get(position).anquImage)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(viewHolder.imageView);
                }
                viewHolder.nameText.setText(questionList.get(position).name);
                viewHolder.contentText.setText(questionList.get(position).content);
                // Grade and subject share one line, separated by two spaces.
                viewHolder.gradeText.setText(questionList.get(position).grade + "  " + questionList.get(position).subjects);
                viewHolder.timeText.setText(questionList.get(position).time);
                viewHolder.browseText.setText(questionList.get(position).browseNum + "浏览");
                viewHolder.answerText.setText(questionList.get(position).answerNum + "回答");
            } else if (holder instanceof FooterViewHolder) {
            }
        }

        @Override
        public int getItemCount() {
            // With 20 items and a page loading, the count is 21, and position 20 is the footer.
            return isLoadingMore ? questionList.size() + 1 : questionList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The footer type is returned only while loading, and only for the position just past
            // the last question.
            if (isLoadingMore) {
                if (position == questionList.size()) {
                    return 2;
                }
            }

            return 1;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            // Under a grid layout, the footer spans the whole row while questions take one cell
            // each; a linear layout needs no span lookup.
            if (manager instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = ((GridLayoutManager) manager);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return getItemViewType(position) == 2 ? gridManager.getSpanCount() : 1;
                    }
                });
            }
        }

        /**
         * Holds the views of one list_question_list row, looked up once when the holder is
         * created.
         */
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

        /**
         * The footer has no bound data, so onBindViewHolder does nothing for it.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

    }
}

/*
 * Lists a teacher's topics (projects) in a vertical list, with separate panels for empty and
 * no-network states. The host pushes data through setProjects, which copies the items into the
 * fragment's list, creates the adapter on the first non-empty call and refreshes it on later ones.
 * Tapping a row opens TopicActivity with the topic's projectID. When the host's userInfo marks the
 * page as the viewer's own, a long press offers a delete that posts to the server and drops the
 * row on success. onCreateView must have run before setProjects, since both use the views it
 * finds.
 */
package com.syretec.dnapp.fragment.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.TeacherDetailsActivity;
import com.syretec.dnapp.activity.TopicActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.UserInfoBean;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class TeacherTopicFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private View noNetView;
    private View emptyView;
    private ProjectAdapter adapter;

    /**
     * Backing list for the adapter; it is refilled only by copying in setProjects and shrunk by a
     * successful delete.
     */
    private ArrayList<UserInfoBean.ProjectInfo> projects = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_topic, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        return rootView;
    }

    /**
     * Null or empty input leaves projects as it is and only switches to the empty state; a
     * non-empty list replaces the contents and shows the list.
     */
    public void setProjects(ArrayList<UserInfoBean.ProjectInfo> projects) {
        if (projects!=null&&projects.size()!=0){
            this.projects.clear();
            this.projects.addAll(projects);
            if (adapter == null){
                adapter = new ProjectAdapter();
                recyclerView.setAdapter(adapter);
            }else {
                adapter.notifyDataSetChanged();
            }
            if (this.projects.size()==0){
                showEmptyMessage();
            }else {
                hideEmptyView();
            }
        }else {
            showEmptyMessage();
        }
    }

    public void showEmptyView(){
        showEmptyMessage();
    }

    /**
     * Hides the list, shows the empty panel and hides the no-network panel, so at most one of the
     * three is visible; hideEmptyView keeps the same rule the other way round.
     */
    private void showEmptyMessage(){
        TextView infoText = (TextView) rootView.findViewById(R.id.tv_info);
        infoText.setText("暂时没有相关视频信息");
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * The list is shown and both panels are hidden, which undoes showEmptyMessage.
     */
    private void hideEmptyView(){
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Binds each projects entry to a list_main_me_topic row; getItemCount reads projects directly,
     * so any change to it needs a notify call.
     */
    private class ProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_me_topic,parent,false);
            return new ProjectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Each bind sets the row's click listener again, replacing the one left from the item
            // the recycled row showed before.
            if (holder instanceof ProjectViewHolder){
                ProjectViewHolder projectHolder = (ProjectViewHolder)holder;
                projectHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), TopicActivity.class);
                        intent.putExtra("_id",projects.get(position).projectID);
                        startActivity(intent);
                    }
                });
                // The long-press menu is wired only when the host, cast to TeacherDetailsActivity,
                // has userInfo.ifMine equal to the string "true".
                if (((TeacherDetailsActivity)getActivity()).userInfo.ifMine.equals("true")) {
                    projectHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Unlike the video list, this sheet has only a delete item.
                            new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    //删除专题
                                    // The reply removes this topic wherever the list holds it by
                                    // then.
                                    final UserInfoBean.ProjectInfo project = projects.get(position);
                                    // The request carries the session's userID and token as
                                    // headers and the topic's projectID; the tag is the sheet
                                    // listener, under which OkGo can cancel it.
                                    OkGo.post(AppConstants.BASE_URL + "/2/xddDN/deleteProject")
                                            .headers("userID", UserSessionStore.getUserId())
                                            .headers("token", UserSessionStore.getToken())
                                            .tag(this)
                                            .params("projectID", projects.get(position).projectID)
                                            .execute(new StringCallback() {
                                                @Override
                                                public void onSuccess(String s, Call call, Response response) {
                                                    LogUtils.log("deleteMyVideo-----"+s);
                                                    try {
                                                        // A parse failure, or a reply without flag, throws
                                                        // and reaches the catch, which shows the same
                                                        // failure toast as a flag other than "success".
                                                        StateBean stateBean = JsonUtils.fromJson(s,StateBean.class);
                                                        if (stateBean.flag.equals("success")){
                                                            //删除成功
                                                            ToastUtils.showToast("删除成功");
                                                            // Removes the deleted topic and then redraws the
                                                            // whole list.
                                                            projects.remove(project);
                                                            adapter.notifyDataSetChanged();
                                                        }else {
                                                            //删除失败
                                                            ToastUtils.showToast("删除失败");
                                                        }
                                                    }catch (Exception e){
                                                        //删除失败
                                                        ToastUtils.showToast("删除失败");
                                                    }
                                                }

                                                @Override
                                                public void onError(Call call, Response response, Exception e) {
                                                    // On a request error only a toast is shown; projects
                                                    // and the rows stay unchanged.
                                                    ToastUtils.showToast("网络异常");
                                                }
                                            });
                                }
                            }).show();
                            // Consuming the long press keeps the row's tap listener from also
                            // firing when the finger lifts.
                            return true;
                        }
                    });
                }

                projectHolder.nameText.setText(projects.get(position).projectTitle);
                projectHolder.priceText.setText(projects.get(position).discountAfterPrice);
                projectHolder.gradeText.setText(projects.get(position).projectGrade);
                projectHolder.courseText.setText(projects.get(position).projectSubjects);
                // The lesson count is the size of projectVideoArr; for example, five videos give
                // "共5课".
                projectHolder.countText.setText("共" + projects.get(position).projectVideoArr.size() + "课");
            }
        }

        @Override
        public int getItemCount() {
            return projects.size();
        }

        /**
         * Keeps the row's views found once when the row is created, so each bind skips the layout
         * lookups.
         */
        class ProjectViewHolder extends RecyclerView.ViewHolder{
            LinearLayout container;
            TextView countText,nameText,priceText,gradeText,courseText;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.ll_all);
                countText = (TextView)itemView.findViewById(R.id.tv_count);
                nameText = (TextView)itemView.findViewById(R.id.tv_name);
                priceText = (TextView)itemView.findViewById(R.id.tv_prize);
                courseText = (TextView)itemView.findViewById(R.id.tv_course);
                gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
            }
        }
    }
}

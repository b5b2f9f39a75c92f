/*
 * Shows a teacher's published videos in a vertical list, with an empty-state panel when there are
 * none. The host TeacherDetailsActivity pushes data in through setVideoList, which copies the
 * items into the fragment's own list, creates the adapter on the first non-empty call and
 * refreshes it on later ones. Tapping a row opens the course details. When the host's userInfo
 * marks the page as the viewer's own, a long press offers delete, which posts to the server and
 * drops the row on success, and edit, which opens PublishVideoActivity and asks the host to reload
 * on a saved result. onCreateView must have run before setVideoList, since that method uses the
 * views it finds.
 */
package com.syretec.dnapp.fragment.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.TeacherDetailsActivity;
import com.syretec.dnapp.activity.publishvideo.PublishVideoActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.utils.AppUtils;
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

public class TeacherCourseListFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private View noNetView;
    private View emptyView;
    private VideoAdapter adapter;

    /**
     * Backing list for the adapter, owned by the fragment and refilled by copying, so later adds
     * or removals on the caller's list do not change the rows; a successful delete shrinks it.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_teacher_publish_list, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        // A RecyclerView lays out no rows without a layout manager; this one stacks them
        // vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = rootView.findViewById(R.id.rl_nodata);
        return rootView;
    }

    /**
     * Null or empty input leaves videoList as it is and only makes the empty panel visible; for
     * example, passing an empty list after three videos were shown keeps those three items in
     * videoList.
     */
    public void setVideoList(ArrayList<VideoList> videoList) {
        if (videoList!=null&&videoList.size()!=0){
            this.videoList.clear();
            this.videoList.addAll(videoList);
            // The first non-empty call attaches the adapter, which reads videoList directly; later
            // calls report the whole data set as changed, since the new list may differ in size
            // and order.
            if (adapter == null){
                adapter = new VideoAdapter();
                recyclerView.setAdapter(adapter);
            }else {
                adapter.notifyDataSetChanged();
            }
            if (this.videoList.size()==0){
                showEmptyMessage();
            }else {
                hideEmptyView();
            }
        }else {
            showEmptyMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edit saved in PublishVideoActivity reloads the teacher's page.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            ((TeacherDetailsActivity) getActivity()).loadUserInfo();
        }
    }

    /**
     * Public entry that lets the host show the empty panel, for example when a load returns
     * nothing.
     */
    public void showEmptyView(){
        showEmptyMessage();
    }

    /**
     * Shows the empty panel and writes its message into tv_info, which is looked up in the root
     * view on each call.
     */
    private void showEmptyMessage(){
        emptyView.setVisibility(View.VISIBLE);
        TextView infoText = (TextView) rootView.findViewById(R.id.tv_info);
        infoText.setText("暂时没有相关视频信息");
    }

    private void hideEmptyView(){
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Binds each videoList entry to a list_main row; because getItemCount reads videoList
     * directly, any change to that list must be followed by a notify call before the view next
     * lays out.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main,parent,false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof VideoViewHolder){
                VideoViewHolder videoHolder = (VideoViewHolder)holder;
                videoHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                        intent.putExtra("_id",videoList.get(position)._id);
                        startActivity(intent);
                    }
                });
                // The long-press menu is wired only when the host's userInfo.ifMine is the string
                // "true"; with any other value a tap is the only action set here.
                if (((TeacherDetailsActivity)getActivity()).userInfo.ifMine.equals("true")) {
                    videoHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Action sheet with a delete item and an edit item, dismissible by
                            // back or by a touch outside it.
                            new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    //删除视频
                                    // The reply removes this video wherever the list holds it by
                                    // then.
                                    final VideoList video = videoList.get(position);
                                    // The request carries the session's userID and token as
                                    // headers and the video's _id as the ID parameter; the tag is
                                    // the sheet listener, under which OkGo can cancel it.
                                    OkGo.post(AppConstants.BASE_URL + "/2/xddDN/deleteMyVideo")
                                            .headers("userID", UserSessionStore.getUserId())
                                            .headers("token", UserSessionStore.getToken())
                                            .tag(this)
                                            .params("ID", videoList.get(position)._id)
                                            .execute(new StringCallback() {
                                                @Override
                                                public void onSuccess(String s, Call call, Response response) {
                                                    LogUtils.log("deleteMyVideo-----"+s);
                                                    try {
                                                        // A parse failure, or a reply without flag, throws
                                                        // and lands in the catch below, so it shows the same
                                                        // failure toast as a flag other than "success".
                                                        StateBean stateBean = JsonUtils.fromJson(s,StateBean.class);
                                                        if (stateBean.flag.equals("success")){
                                                            //删除成功
                                                            ToastUtils.showToast("删除成功");
                                                            // Removes the deleted video and then redraws the
                                                            // whole list.
                                                            videoList.remove(video);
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
                                                    // On a request error only a toast is shown;
                                                    // videoList and the rows stay unchanged.
                                                    ToastUtils.showToast("网络异常");
                                                }
                                            });
                                }
                            }).addSheetItem("编辑", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // The edit screen gets the row's VideoList as a Serializable
                                    // under "info" plus type "edit"; starting it from the fragment
                                    // with code 1000 routes the result back to onActivityResult
                                    // above.
                                    Intent intent = new Intent(AppUtils.getContext(), PublishVideoActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("info",videoList.get(position));
                                    intent.putExtras(bundle);
                                    intent.putExtra("type","edit");
                                    startActivityForResult(intent,1000);
                                }
                            }).show();
                            // The long press is consumed, so no tap follows on release.
                            return true;
                        }
                    });
                }
                videoHolder.nameText.setText(videoList.get(position).title);
                // Appending "" turns each value into a String before setText, because setText
                // given a plain int would look it up as a string resource id.
                videoHolder.priceText.setText(videoList.get(position).price+"");
                videoHolder.collectCountText.setText(videoList.get(position).collectionNum +"");
                videoHolder.showCountText.setText(videoList.get(position).browseNum+"");
                videoHolder.buyCountText.setText(videoList.get(position).peopleBuy + "人已购买");
                // The cover is loaded with the application context, so the request is not bound to
                // this fragment's lifecycle; every cached form is kept on disk and dontAnimate
                // skips the fade-in.
                Glide.with(AppUtils.getContext())
                        .load(videoList.get(position).imageUrl)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(videoHolder.coverImage);
            }
        }

        @Override
        public int getItemCount() {
            return videoList.size();
        }

        /**
         * Keeps the row's views found once when the row is created, so each bind skips the layout
         * lookups.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder{
            LinearLayout container;
            TextView collectCountText,showCountText,buyCountText,nameText,priceText;
            ImageView coverImage;

            public VideoViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameText = (TextView)itemView.findViewById(R.id.tv_name);
                priceText = (TextView)itemView.findViewById(R.id.tv_prize);
                collectCountText = (TextView)itemView.findViewById(R.id.tv_collect_count);
                showCountText = (TextView)itemView.findViewById(R.id.tv_show_count);
                buyCountText = (TextView)itemView.findViewById(R.id.tv_buy_count);
                coverImage = (ImageView)itemView.findViewById(R.id.iv_img);
            }
        }
    }
}

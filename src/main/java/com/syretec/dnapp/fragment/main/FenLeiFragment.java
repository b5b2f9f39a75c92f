/*
 * Runs a home screen with a grade picker and a pager of subject tabs, both driven by values kept
 * in preferences. When the view is created it shows the stored grade, wires the grade dialog and
 * the channel button, then requests the label lists. Whether that request succeeds or fails, it
 * fills in any missing default lists, checks whether the user's grade is known, and builds the
 * pager. The pager holds a fixed first tab plus one tab per stored user channel, and it is rebuilt
 * on a channel change or a matching result from the channel screen. A grade change is saved under
 * NOW_GRADE and announced with a GradeChangeEvent, which this fragment also receives to update its
 * label and ask the lists to refresh.
 */
package com.syretec.dnapp.fragment.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.ChooseGradeActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseApplication;
import com.syretec.dnapp.bean.LabelsBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.event.ChannelChangeEvent;
import com.syretec.dnapp.event.GradeChangeEvent;
import com.syretec.dnapp.event.HomeListRefreshEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.DialogView;
import com.syretec.dnapp.activity.ChooseCourseActivity;
import com.syretec.dnapp.view.tab.ChannelItem;
import com.syretec.dnapp.view.tab.ChannelManage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FenLeiFragment extends Fragment {
    private View rootView;

    private LinearLayout gradeChooseLayout;
    private TextView gradeText;
    private DialogView gradeDialog;
    private ArrayList<TextView> gradeViews;
    private ArrayList<String> pageTitles;
    /**
     * Created once and kept for the life of the fragment, so setupPager can tell a first build
     * from a rebuild.
     */
    private MyFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabPageIndicator tabIndicator;
    private ImageView channelButton;
    private ArrayList<ChannelItem> channelItems;
    /**
     * Pages in tab order; index 0 is the free page and each later index is one channel page,
     * rebuilt by setupPager.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on every new view and unregistered in onDestroyView, so a recreated view
        // never registers twice.
        EventBus.getDefault().register(this);
        // With a null parent, the layout params of the layout's root are ignored.
        rootView = inflater.inflate(R.layout.fragment_fenlei,null);
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.vp);
        gradeChooseLayout = (LinearLayout) rootView.findViewById(R.id.ll_grade_choose);
        gradeText = (TextView) rootView.findViewById(R.id.tv_choose_grade);

        // An empty NOW_GRADE falls back to first grade and is also stored, so the dialog's
        // highlight check later finds a value.
        if(!TextUtils.isEmpty(PreferenceHelper.getString("NOW_GRADE"))){
            gradeText.setText(PreferenceHelper.getString("NOW_GRADE"));
        }else {
            gradeText.setText("一年级");
            PreferenceHelper.putString("NOW_GRADE","一年级");
        }
        gradeChooseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//选择年级
                View viewChooseGrade = View.inflate(AppUtils.getContext(), R.layout.dialog_choose_grade, null);
                ImageView cancel = (ImageView) viewChooseGrade.findViewById(R.id.iv_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gradeDialog.dismiss();
                    }
                });
                // The thirteen views and the thirteen names below pair up by index; the loop runs
                // over gradeViews, so gradeNames needs at least as many entries.
                gradeViews = new ArrayList<>();
                gradeViews.add((TextView) viewChooseGrade.findViewById(R.id.tv_1));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_2));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_3));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_4));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_5));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_6));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_7));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_8));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_9));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_10));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_11));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_12));
                gradeViews.add((TextView)viewChooseGrade.findViewById(R.id.tv_13));

                final ArrayList<String> gradeNames = new ArrayList<>();
                gradeNames.add("一年级");
                gradeNames.add("二年级");
                gradeNames.add("三年级");
                gradeNames.add("四年级");
                gradeNames.add("五年级");
                gradeNames.add("六年级");
                gradeNames.add("初一");
                gradeNames.add("初二");
                gradeNames.add("初三");
                gradeNames.add("高一");
                gradeNames.add("高二");
                gradeNames.add("高三");
                gradeNames.add("幼儿园");
                for (int i = 0; i < gradeViews.size(); i++) {
                   gradeViews.get(i).setText(gradeNames.get(i));
                    if(gradeNames.get(i).equals(PreferenceHelper.getString("NOW_GRADE"))){//当前年级使用选中背景，其余使用浅色背景
                        gradeViews.get(i).setBackgroundResource(R.drawable.grade_tag_bg);
                    }else {
                        gradeViews.get(i).setBackgroundColor(Color.parseColor("#F8F8F7"));
                    }
                    // A final copy of the loop index for the listener; each click stores its own
                    // name, dismisses the dialog and posts the event that refreshes the label.
                    final int index =i;
                    gradeViews.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gradeText.setText(gradeNames.get(index));
                            PreferenceHelper.putString("NOW_GRADE",gradeNames.get(index));
                            gradeDialog.dismiss();
                            EventBus.getDefault().post(new GradeChangeEvent());
                        }
                    });
                }
                // Assigned before show, so the cancel and grade listeners always find the dialog
                // when they dismiss it.
                gradeDialog = new DialogView(getActivity(), viewChooseGrade, true, true);
                gradeDialog.show();
            }
        });
        channelButton = (ImageView) rootView.findViewById(R.id.tv_choose);
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AppUtils.getContext(),ChooseCourseActivity.class);
                // Request code 10 is the one onActivityResult checks before rebuilding the tabs.
                startActivityForResult(intent,10);
            }
        });
        loadLabels();
        return rootView;
    }

    private void loadLabels() {
        // The request carries the session token and user id as headers, and it is tagged with this
        // fragment so onDestroyView can cancel it.
        OkGo.get(AppConstants.BASE_URL+"/2/xddDN/getHomeLabelList")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getHomeLabelList-----"+s);
                        try {
                            LabelsBean res = JsonUtils.fromJson(s,LabelsBean.class);
                            // Any exception while parsing or reading the reply, including a reply
                            // without a flag, ends in the catch and shows the same data error
                            // toast.
                            if(res.flag.equals("success")){
                                // A server list is saved only when it is non-empty, so an empty or
                                // missing list keeps whatever was stored before.
                                if(res.gradeList!=null && res.gradeList.size()>0){
                                    ArrayList<String> grades = res.gradeList;
                                    StrsBean bean = new StrsBean();
                                    bean.strs = grades;
                                    PreferenceHelper.putString("DNAPP_GRADE", JsonUtils.toJson(bean));
                                }
                                if(res.labelList!=null && res.labelList.size()>0){
                                    ArrayList<String> labels = res.labelList;
                                    StrsBean bean = new StrsBean();
                                    bean.strs = labels;
                                    PreferenceHelper.putString("DNAPP_LABELS", JsonUtils.toJson(bean));
                                }
                            }else {
                                ToastUtils.showToast("数据异常");
                            }
                        }catch (Exception e){
                            ToastUtils.showToast("数据异常");
                        }
                        // These three calls run after either outcome, so the lists are in the
                        // store before the grade check and the pager build.
                        saveDefaultLists();
                        fetchGrade();
                        setupPager();
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Network failure takes the same fallback path as a bad reply, just
                        // without the toast.
                        super.onError(call, response, e);
                        saveDefaultLists();
                        fetchGrade();
                        setupPager();
                    }
                });
    }

    /**
     * 兜底方案，本地没有年级或科目列表时写入默认列表; the screens that read the lists call it too.
     */
    public static void saveDefaultLists(){
        if(PreferenceHelper.getString("DNAPP_GRADE")==null||TextUtils.isEmpty(PreferenceHelper.getString("DNAPP_GRADE"))){
            ArrayList<String> temp = new ArrayList<>();
            temp.add("幼儿园");
            temp.add("一年级");
            temp.add("二年级");
            temp.add("三年级");
            temp.add("四年级");
            temp.add("五年级");
            temp.add("六年级");
            temp.add("初一");
            temp.add("初二");
            temp.add("初三");
            temp.add("高一");
            temp.add("高二");
            temp.add("高三");
            // Lists are stored as the JSON of a StrsBean whose strs field holds the names in
            // order.
            StrsBean bean = new StrsBean();
            bean.strs = temp;
            PreferenceHelper.putString("DNAPP_GRADE", JsonUtils.toJson(bean));
        }
        if(PreferenceHelper.getString("DNAPP_LABELS")==null||TextUtils.isEmpty(PreferenceHelper.getString("DNAPP_LABELS"))){
            ArrayList<String> temp = new ArrayList<>();
            temp.add("语文");
            temp.add("数学");
            temp.add("英语");
            temp.add("物理");
            temp.add("生物");
            temp.add("化学");
            temp.add("地理");
            temp.add("历史");
            temp.add("政治");
            temp.add("其它");
            StrsBean bean = new StrsBean();
            bean.strs = temp;
            PreferenceHelper.putString("DNAPP_LABELS", JsonUtils.toJson(bean));
        }
    }

    private void setupPager(){
        // The page and title lists are rebuilt from scratch each time, and the adapter reads both
        // lists by position.
        fragments.clear();
        fragments.add(new FreeFragment());
        pageTitles = new ArrayList<>();
        pageTitles.add("免费");
        // The channel list comes from the local store each time, so a change made in
        // ChooseCourseActivity shows up on the next rebuild.
        channelItems =(ArrayList) ChannelManage.getManage(BaseApplication.getInstance().getSqlHelper()).getUserChannel();
        for (int i = 0; i < channelItems.size(); i++) {
            LogUtils.log("chanel ----"+channelItems.get(i).getName());
            // A channel named 推荐 gets no tab. For example, channels [推荐, 数学, 英语] give three pages
            // and the titles 免费, " 数学 ", " 英语 ".
            if (!channelItems.get(i).getName().equals("推荐")) {
                fragments.add(MainItemsFragment.newInstance(channelItems.get(i).getName()));
                pageTitles.add(" "+channelItems.get(i).getName()+" ");
            }
        }

        if(pagerAdapter==null){
            pagerAdapter  = new MyFragmentPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        }else if(viewPager.getAdapter()==null){
            // A view made anew for this fragment has a pager without the adapter.
            viewPager.setAdapter(pagerAdapter);
        }else {
            // Moving the id counter on and notifying makes every page report POSITION_NONE and be
            // created again under fresh ids, so a changed channel list shows new pages.
            pagerAdapter.advanceRefreshId(1);
            pagerAdapter.notifyDataSetChanged();
        }
        // The limit equals the page count, so all pages stay created; three pages give a limit of
        // 3.
        viewPager.setOffscreenPageLimit(fragments.size());
        // TabPageIndicator.setViewPager returns early when it is handed the pager it already
        // holds; clearing the field makes it rebind and redraw its tabs.
        tabIndicator.mViewPager = null;
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setVisibility(View.VISIBLE);
    }

   @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Request code 10 matches the startActivityForResult call below. The tabs are rebuilt only
       // when ChooseCourseActivity also returns result code 10.
       if(requestCode==10&&resultCode==10){
           LogUtils.log("101010101");
           setupPager();
       }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 查询用户是否需要选择年级
     */
    private void fetchGrade() {
        // Only onSuccess is handled here, and its result depends on IS_SAVE_GRADE: once that flag
        // is true, neither branch below acts again.
        OkGo.get(AppConstants.BASE_URL + "/xddDN/getIfGrade")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getIfGrade-----" + s);
                        try {
                            StateBean res = JsonUtils.fromJson(s, StateBean.class);
                            if (res.flag.equals("success")) {
                                LogUtils.log("SpUtils.getBoolean(Const.IS_SAVE_GRADE)---"+ PreferenceHelper.getBoolean("IS_SAVE_GRADE"));
                                if (res.grade!=null && !TextUtils.isEmpty(res.grade)) {//保存服务器返回的年级，并发送年级更新通知
                                    // The server's grade is taken only the first time, and the
                                    // GradeChangeEvent reaches this fragment's own handler, which
                                    // updates the label.
                                    if(!PreferenceHelper.getBoolean("IS_SAVE_GRADE")){
                                        PreferenceHelper.putBoolean("IS_SAVE_GRADE",true);
                                        PreferenceHelper.putString("NOW_GRADE",res.grade);
                                        EventBus.getDefault().post(new GradeChangeEvent());
                                    }
                                }else{
                                    // With no grade on the server and none saved, the user is sent
                                    // to pick one.
                                    if(!PreferenceHelper.getBoolean("IS_SAVE_GRADE")) {
                                        startActivity(new Intent(AppUtils.getContext(), ChooseGradeActivity.class));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // 解析失败时忽略
                        }
                    }
                });
    }

    /**
     * Inner class, so it reads the fragment's fragments and pageTitles lists directly; setupPager
     * must fill them before the adapter is set or notified.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private long refreshId = 0;

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 returns a new free page on each call, while later positions return the
            // instances made in setupPager.
            if(i == 0) {
                return new FreeFragment();
            } else {
                return fragments.get(i);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

         @Override
        public long getItemId(int position) {
            refreshId++;
            return refreshId;
        }

        /**
         * Its only caller passes 1, which moves the counter on before a rebuild.
         */
        public void advanceRefreshId(int num) {
            refreshId += num;
        }

        @Override
        public CharSequence getPageTitle(int position) {
             return pageTitles.get(position);
        }

         @Override
         public int getItemPosition(Object object) {
             return POSITION_NONE;
         }
     }

    @Subscribe
    public void onEventMainThread(ChannelChangeEvent event) {
        setupPager();
    }

    /**
     * Runs for grade events posted by the dialog, by fetchGrade and by other senders, and
     * re-applies the first-grade fallback when NOW_GRADE is empty.
     */
    @Subscribe
    public void onEventMainThread(GradeChangeEvent event) {
        if(!TextUtils.isEmpty(PreferenceHelper.getString("NOW_GRADE"))){
            gradeText.setText(PreferenceHelper.getString("NOW_GRADE"));
        }else {
            gradeText.setText("一年级");
            PreferenceHelper.putString("NOW_GRADE","一年级");
        }
        // The subject tabs reload for the new grade.
        EventBus.getDefault().post(new HomeListRefreshEvent());
    }

    @Override
    public void onDestroyView() {
        // Pending replies are cancelled and the subscription is dropped together, so neither a
        // reply nor an event touches a view that is gone.
        super.onDestroyView();
        // The label and grade replies would build the pager or start a screen without a view.
        OkGo.getInstance().cancelTag(this);
        EventBus.getDefault().unregister(this);
    }

}

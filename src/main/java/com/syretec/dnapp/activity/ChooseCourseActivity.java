/*
 * Lets the user tick which subjects appear as channels, then rewrites the stored channel lists to
 * match. initData runs FenLeiFragment.saveDefaultLists and then loads the subject names from the
 * "DNAPP_LABELS" preference. It builds a parallel courseSelected list, seeded from the user's
 * current channels, and hands both lists to CourseAdapter for the grid. Taps in the grid flip
 * entries in courseSelected. The OK button turns the ticks into a user list and an other list,
 * saves both through ChannelManage, and posts ChannelChangeEvent and HomeListRefreshEvent; the
 * skip button closes without saving.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.BaseApplication;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.fragment.main.FenLeiFragment;
import com.syretec.dnapp.event.ChannelChangeEvent;
import com.syretec.dnapp.event.HomeListRefreshEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.view.tab.ChannelItem;
import com.syretec.dnapp.view.tab.ChannelManage;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择科目
 */

public class ChooseCourseActivity extends BaseActivity {
    private GridView courseGridView;
    /**
     * Index i here and index i in courseSelected refer to the same subject, so the two lists must
     * keep the same length and order.
     */
    ArrayList<String> courseNames = new ArrayList<String>();
    private ArrayList<Boolean> courseSelected = new ArrayList<Boolean>();

    @Override protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_choose_course);
    }

    @Override @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(ChooseCourseActivity.this, Color.parseColor("#FFC72F"));
        View tiaoguoView = findViewById(R.id.tv_tiaoguo);
        View okView = findViewById(R.id.tv_ok);

        tiaoguoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        courseNames.clear();
        FenLeiFragment.saveDefaultLists();
        StrsBean strsBean = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_LABELS"),StrsBean.class);
        // Subjects appear in the stored order; an empty stored list gives an empty grid.
        for(int i=0;i<strsBean.strs.size();i++)
            courseNames.add(strsBean.strs.get(i));

        // The user's current channels start ticked (none on the first run).
        final ChannelManage channelManage = ChannelManage.getManage(BaseApplication.getInstance().getSqlHelper());
        // Matching is by name, so a stored channel whose name is no longer among the labels leaves
        // every subject unticked for it.
        ArrayList<String> current = new ArrayList<>();
        for (ChannelItem item : channelManage.getUserChannel())
            current.add(item.getName());
        courseSelected.clear();
        for (int i=0;i<courseNames.size();i++)
             courseSelected.add(current.contains(courseNames.get(i)));

        courseGridView = (GridView) findViewById( R.id.gridview );
        CourseAdapter courseAdapter = new CourseAdapter();
        courseGridView.setAdapter( courseAdapter );

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are collected first and matched back against courseNames, so a label that
                // appears twice goes into the user list twice if either copy is ticked.
                ArrayList<String> selectedNames = new ArrayList<>();
                for (int i=0;i<courseNames.size();i++){
                    if (courseSelected.get(i)){
                        selectedNames.add(courseNames.get(i));
                        LogUtils.log("arrays---"+courseNames.get(i));
                    }
                }

                ArrayList<ChannelItem> userList = new ArrayList<ChannelItem>();
                ArrayList<ChannelItem> otherList = new ArrayList<ChannelItem>();
                // Existing channels are deleted before the two saves, so the stored lists end up
                // holding only what is built here.
                channelManage.deleteAllChannel();
                // The fixed first entry gets id 1 and always heads the user list. Subject i gets
                // id i+2, so the third subject (i=2) gets id 4 whichever list it lands in; the
                // third argument is 1 for user-list entries and 0 for the rest.
                userList.add(new ChannelItem(1, "推荐", 1));
                for (int i=0;i<courseNames.size();i++){
                    if (selectedNames.contains(courseNames.get(i)))
                        userList.add(new ChannelItem(i+2, courseNames.get(i), 1));
                    else
                        otherList.add(new ChannelItem(i+2, courseNames.get(i), 0));
                }
                channelManage.saveUserChannel(userList);
                channelManage.saveOtherChannel(otherList);

                // Both events are posted after the saves, so listeners that reload channels or the
                // home list read the new data.
                EventBus.getDefault().post(new ChannelChangeEvent());
                EventBus.getDefault().post(new HomeListRefreshEvent());

                finish();
            }
        });
    }

    @Override protected void initConfig() {

    }

    private class CourseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return courseNames.size();
        }

        @Override
        public Object getItem(int i) {
            // No item object is exposed; getView reads courseNames and courseSelected by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 111;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from( AppUtils.getContext()).inflate( R.layout.gridview_choose_teacher_infos, parent, false );
                view.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            // The text view is looked up on every bind and the listener below is reattached each
            // time, so a recycled cell always toggles the position it currently shows.
            holder.textView = (TextView) view.findViewById( R.id.text );
            holder.textView.setText(courseNames.get(position));
            holder.textView.setSelected(courseSelected.get(position));
            final ViewHolder finalHolder = holder;
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag for this position (an unticked subject becomes true) and
                    // updates the same cell's selected state without reloading the grid.
                    courseSelected.set(position, courseSelected.get(position)?false:true);
                    finalHolder.textView.setSelected(courseSelected.get(position));
                }
            });

            return view;
        }

        class ViewHolder {
            public TextView textView;
        }
    }

}

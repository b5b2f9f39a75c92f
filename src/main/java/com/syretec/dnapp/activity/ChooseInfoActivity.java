/*
 * Gathers the student profile (city, identity, grade and subject) on one form and saves it to the
 * session before opening MainActivity. The city is set through the public setLocation, the
 * identity through a two-item action sheet, and grade and subject through bottom dialogs holding a
 * wheel filled from the "DNAPP_GRADE" and "DNAPP_LABELS" preference lists. The two wheel dialogs
 * share the dialog and dialogItems fields, and each rebuilds them when it opens. The submit button
 * reads the four value views as they stand and passes them to UserSessionStore.saveStudentInfo.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.fragment.main.FenLeiFragment;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.ChooseCityDialog;
import com.syretec.dnapp.view.WheelViewMe;

import java.util.ArrayList;

/**
 * 完善信息
 */

public class ChooseInfoActivity extends BaseActivity {
    private TextView cityView,identityView,gradeView,submitView,courseView;
    private TextView cityValueView,identityValueView,gradeValueView,courseValueView;
    /**
     * Replaced each time a wheel dialog opens; the cancel and OK buttons dismiss whichever dialog
     * was built last.
     */
    private ButtomDialogView dialog;
    /**
     * Rebuilt by showGradeDialog or showCourseDialog; the OK button looks up the wheel's selected
     * index in this list, so it must hold the same items that were given to the wheel.
     */
    private ArrayList<String> dialogItems;

    @Override protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_choose_info);
    }

    @Override @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(ChooseInfoActivity.this, Color.parseColor("#FFC72F"));
        // Runs before either wheel dialog reads its list from preferences.
        FenLeiFragment.saveDefaultLists();
        cityView = (TextView) findViewById(R.id.tv_city);
        identityView = (TextView) findViewById(R.id.tv_identity);
        gradeView = (TextView) findViewById(R.id.tv_grade);
        courseView = (TextView) findViewById(R.id.tv_course);
        LinearLayout cityLayout = (LinearLayout) findViewById(R.id.ll_city);
        LinearLayout identityLayout = (LinearLayout) findViewById(R.id.ll_identity);
        LinearLayout gradeLayout = (LinearLayout) findViewById(R.id.ll_grade);
        LinearLayout courseLayout = (LinearLayout) findViewById(R.id.ll_course);
        submitView = (TextView) findViewById(R.id.tv_enter);
        cityValueView = (TextView) findViewById(R.id.tv_city1);
        identityValueView = (TextView) findViewById(R.id.tv_identity1);
        gradeValueView = (TextView) findViewById(R.id.tv_grade1);
        courseValueView = (TextView) findViewById(R.id.tv_course1);

        //选择城市
        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city value views are filled only through setLocation below.
                new ChooseCityDialog(ChooseInfoActivity.this).show();
            }
        });

        //选择身份
        identityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActionSheetDialog(ChooseInfoActivity.this)
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("老师", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // The identity is kept only as displayed text, which
                                        // submit reads back from identityValueView.
                                        identityValueView.setText("老师");
                                    }
                                })
                        .addSheetItem("家长", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        identityValueView.setText("家长");
                                    }
                                })
                        .show();
            }
        });

        //选择年级
        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradeDialog();
            }
        });

        //选择科目
        courseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCourseDialog();
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String city = cityValueView.getText().toString().trim();
                String identity = identityValueView.getText().toString().trim();
                String grade = gradeValueView.getText().toString().trim();
                String course = courseValueView.getText().toString().trim();
                // The label "其它" is sent as "other"; every other subject is stored as shown.
                if (course.equals("其它"))
                    course = "other";
                // The arguments go in the order city, grade, course, identity, which differs from
                // the order of the form rows. Nothing is checked first, so a row that was never
                // filled passes whatever text its view shows.
                UserSessionStore.saveStudentInfo(city,grade,course,identity);
                Intent intent = new Intent(AppUtils.getContext(),MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override protected void initConfig() {

    }

    /**
     * cityView gets the full location text, while cityValueView, the view read on submit, gets
     * province and city joined by a space, so "P" and "C" become "P C".
     */
    public void setLocation(String location,String province,String city,String district){
        cityView.setText(location);
        cityValueView.setText(province+" "+city);
    }

    //显示年级选择框
    private void showGradeDialog(){
        final View view = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = (WheelViewMe) view.findViewById(R.id.main_wv);
        dialogItems = new ArrayList<>();
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        TextView okView = (TextView) view.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The index is looked up in dialogItems as rebuilt by this call, so the pick comes
                // from the grade list loaded below.
                gradeValueView.setText(dialogItems.get(wheelView.getSeletedIndex()));
            }
        });

        // The wheel shows the stored grade strings in their stored order.
        StrsBean strsBean = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_GRADE"),StrsBean.class);
        for(int i=0;i<strsBean.strs.size();i++)
            dialogItems.add(strsBean.strs.get(i));

        wheelView.setOffset(1);
        wheelView.setItems(dialogItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {

            }
        });

        // Created after the wheel is filled and stored in the shared field that the cancel and OK
        // listeners dismiss.
        dialog = new ButtomDialogView(this, view, false, false);
        dialog.show();
    }

    //显示科目选择框
    private void showCourseDialog(){
        // Same layout and wiring as showGradeDialog; only the preference key and the view that
        // receives the pick differ.
        final View view = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = (WheelViewMe) view.findViewById(R.id.main_wv);
        dialogItems = new ArrayList<>();
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        TextView okView = (TextView) view.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reads from the subject list that this call put into dialogItems.
                courseValueView.setText(dialogItems.get(wheelView.getSeletedIndex()));
            }
        });

        StrsBean strsBean = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_LABELS"),StrsBean.class);
        for(int i=0;i<strsBean.strs.size();i++)
            dialogItems.add(strsBean.strs.get(i));

        wheelView.setOffset(1);
        wheelView.setItems(dialogItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {

            }
        });

        dialog = new ButtomDialogView(this, view, false, false);
        dialog.show();
    }

}

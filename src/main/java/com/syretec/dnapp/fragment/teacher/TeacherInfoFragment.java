/*
 * Shows a teacher's profile text (name, grades, subjects, teaching age and introduction) and an
 * edit button that only the profile's owner sees. The host calls showInfo with the data and
 * updateEditVisibility with the page's teacher id, both after onCreateView has found the views.
 * The edit button opens EditTeacherInfoActivity with the teacherInfo that showInfo stored, so
 * showInfo has to run before the button is tapped.
 */
package com.syretec.dnapp.fragment.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.EditTeacherInfoActivity;
import com.syretec.dnapp.bean.UserInfoBean;
import com.syretec.dnapp.utils.UserSessionStore;

public class TeacherInfoFragment extends Fragment {

    private View rootView;
    private TextView nameText;
    private TextView gradeText;
    private TextView courseText;
    private TextView ageText;
    private TextView introText;
    private TextView editButton;

    private UserInfoBean.MyInfo myInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_teacher_info,null);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        gradeText = (TextView) rootView.findViewById(R.id.tv_grade);
        courseText = (TextView) rootView.findViewById(R.id.tv_course);
        ageText = (TextView) rootView.findViewById(R.id.tv_age_teach);
        introText = (TextView) rootView.findViewById(R.id.tv_course_intro);
        editButton = (TextView) rootView.findViewById(R.id.tv_edit);
        return rootView;
    }

    /**
     * Stores info for the edit button, then fills the views; without teacherInfo only the name
     * changes and the other fields keep their earlier text.
     */
    public void showInfo(UserInfoBean.MyInfo info){
        this.myInfo = info;
        nameText.setText("姓名："+info.name);

        if (info.teacherInfo!=null){
            String grades = "";
            // Each grade is followed by a space, so grades [a, b] give "a b ".
            for (int i=0;i<info.teacherInfo.grade.size();i++){
                grades = grades+info.teacherInfo.grade.get(i)+" ";
            }
            gradeText.setText(grades);
            String course = "";
            for (int i=0;i<info.teacherInfo.subjects.size();i++){
                if (info.teacherInfo.subjects.get(i).equals("other")){
                    course = course + "其它"+" ";
                }else {
                    course = course+info.teacherInfo.subjects.get(i)+" ";
                }
            }
            courseText.setText(course);
            ageText.setText("教龄："+info.teacherInfo.first);
            introText.setText(info.teacherInfo.introduce);
        }
    }

    /**
     * The button is shown only when teacherId equals the logged-in user's id from
     * UserSessionStore, and hidden otherwise; teacherId must not be null, since equals is called
     * on it.
     */
    public void updateEditVisibility(String teacherId){
        if (teacherId.equals(UserSessionStore.getUserId())){
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), EditTeacherInfoActivity.class);
                    // With no teacherInfo the editor opens without a "myInfo" extra.
                    if (myInfo.teacherInfo!=null){
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("myInfo",myInfo.teacherInfo);
                        intent.putExtras(bundle);
                    }
                    startActivity(intent);
                }
            });
        }else {
            editButton.setVisibility(View.GONE);
        }
    }
}

/*
 * Lets a user build a topic from chosen videos and publish it as new, or, when started with type
 * "edit", load an existing project and save changes to it. initData binds the views; in edit mode
 * it also fetches the project detail to fill the name, intro, grade, subjects and video list.
 * loadAuditInfo asks the server for the user's audit state, and only its auditSuccess branch makes
 * the form's scroll view visible. The three wheel pickers store their chosen label in discount,
 * grade or subjects, and ChoosePublishActivity hands back the video list under request code 1000.
 * refreshCourseList and updatePrice keep the rows, totalPrice and discountedPrice in step, and
 * submitProject validates the form and posts the result to postProject or modifyProject.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.IdentifyStateBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.bean.TopicDetailsBean;
import com.syretec.dnapp.bean.TopicPublishBean;
import com.syretec.dnapp.bean.UserInfoBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.WheelViewMe;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Implements the three BaseActivity hooks initConfig, inflateContentView and initData. type starts
 * as "", so the type.equals checks in initData and submitProject never meet null, even when no
 * "type" extra is given.
 */
public class EditTopicActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText introEdit;
    private LinearLayout prizeLayout;
    private TextView prizeText;
    private TextView originPriceText;
    private TextView choosePrizeText;
    private LinearLayout gradeLayout;
    private TextView gradeText;
    private LinearLayout coursesLayout;
    private LinearLayout addCourseLayout;
    private LinearLayout courseLayout;
    private TextView courseText;
    private TextView saveText;
    private ButtomDialogView bottomDialog;
    /**
     * Shared by all three pickers. Each picker replaces it with a fresh list, and each ok listener
     * reads the field at click time, so the chosen index is resolved against the list of the
     * picker opened last.
     */
    private ArrayList<String> wheelItems;

    /**
     * The videos picked for the topic, in row order. It is replaced wholesale by the chooser's
     * result. The sum of its price values becomes totalPrice, and its _id values are what gets
     * submitted.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private TextView emptyHintText;
    private ImageView emptyImage;

    /**
     * An empty string means create. "edit" switches to loading an existing project and to calling
     * modifyProject instead of postProject.
     */
    private String type = "";
    /**
     * Set only in edit mode, from the "info" extra. It is sent as projectID to both
     * getProjectDetail and modifyProject.
     */
    private String projectId;
    private LinearLayout checkLayout;
    private ImageView checkImage;
    private ImageView addCourseImage;

    // 折扣，年级，科目
    private String discount = "";
    private String grade = "";
    private String subjects = "";

    private FrameLayout loadingView;
    private View noIdentifyView;
    private View noIdentifyNetView;
    private View scrollView;

    /**
     * The sum of the video prices, recomputed from scratch by updatePrice. submitProject sends it
     * as discountBeforePrice, and discountedPrice as discountAfterPrice, so both must be refreshed
     * after every change to the list or the discount. Both are 0 until updatePrice first runs.
     */
    int totalPrice = 0;
    double discountedPrice = 0;
    private TopicDetailsBean topicDetails;

    @Override
    protected void initConfig() {
        // The hasExtra check keeps type at "" when the extra is absent, so create mode is the
        // default.
        if (getIntent().hasExtra("type")) {
            type = getIntent().getStringExtra("type");
        }
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_edit_topic_info);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingView = findViewById(R.id.fl_loading);
        // Hidden at start. The detail request and the audit request each show it and hide it when
        // they finish; in edit mode both run at once, and the first one to complete hides it.
        AppUtils.setViewVisible(loadingView, false);

        addCourseImage = findViewById(R.id.iv_add_course);
        checkImage = findViewById(R.id.iv_check);
        checkLayout = findViewById(R.id.ll_check);
        TextView agreeTv = findViewById(R.id.tv_agreement);
        agreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppUtils.getContext(), AgreementActivity.class);
                startActivity(intent);
            }
        });
        // The agreement starts accepted. Tapping the row flips the selection, and submitProject
        // refuses to continue while it is unselected.
        checkImage.setSelected(true);
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkImage.isSelected()) {
                    checkImage.setSelected(false);
                } else {
                    checkImage.setSelected(true);
                }

            }
        });

        nameEdit = findViewById(R.id.et_name);
        introEdit = findViewById(R.id.et_intro);
        prizeLayout = findViewById(R.id.ll_prize);
        prizeText = findViewById(R.id.tv_prize);
        originPriceText = findViewById(R.id.tv_prize_origin);
        choosePrizeText = findViewById(R.id.tv_choose_prize);
        gradeLayout = findViewById(R.id.ll_grade);
        gradeText = findViewById(R.id.tv_grade);
        coursesLayout = findViewById(R.id.ll_courses_choose);
        addCourseLayout = findViewById(R.id.ll_add_course);
        courseLayout = findViewById(R.id.ll_course);
        courseText = findViewById(R.id.tv_course);
        saveText = findViewById(R.id.tv_save);
        emptyHintText = findViewById(R.id.tv);
        emptyImage = findViewById(R.id.iv);

        // Edit mode needs a UserInfoBean.ProjectInfo in the "info" extra. If that extra is
        // missing, getSerializableExtra returns null and reading projectID throws a
        // NullPointerException before any request is sent.
        if (type.equals("edit")) {
            AppUtils.setViewVisible(loadingView, true);
            projectId = ((UserInfoBean.ProjectInfo) getIntent().getSerializableExtra("info")).projectID;

            OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getProjectDetail")
                    .headers("token", UserSessionStore.getToken())
                    .headers("userID", UserSessionStore.getUserId())
                    .tag(this)
                    .params("projectID", projectId)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("getProjectDetail-----" + s);
                            // A parse failure or a missing nested field throws into the catch,
                            // which shows the data-error toast. Either way the loading view is
                            // hidden afterwards.
                            try {
                                topicDetails = JsonUtils.fromJson(s, TopicDetailsBean.class);
                                // The response fills the name, intro, grade and subjects, but not
                                // the discount. discount stays "", so the user must pick a
                                // discount again before submitProject accepts the form.
                                if (topicDetails.flag.equals("success")) {
                                    nameEdit.setText(topicDetails.project.projectTitle);
                                    introEdit.setText(topicDetails.project.projectIntro);
                                    grade = topicDetails.project.projectGrade;
                                    gradeText.setText(grade);
                                    subjects = topicDetails.project.projectSubjects;
                                    courseText.setText(subjects);
                                    // The server's videos are copied into the existing list rather
                                    // than replacing the reference. A null projectVideoArr makes
                                    // addAll throw, which lands in the catch.
                                    videoList.clear();
                                    videoList.addAll(topicDetails.projectVideoArr);
                                    refreshCourseList();
                                } else {
                                    ToastUtils.showToast("数据异常");
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast("数据异常");
                            }

                            AppUtils.setViewVisible(loadingView, false);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                            AppUtils.setViewVisible(loadingView, false);
                        }
                    });

        }

        // The picker and save listeners are bound in both modes, whether or not the edit fetch
        // succeeds.
        bindClickListeners();

        // The audit check runs on every open. The no-network panel's refresh button runs it again.
        loadAuditInfo();

    }

    /**
     * Looks up the three mutually exclusive panels (form, not-verified, no-network) and shows the
     * right one based on the server's audit state. It can run many times, because the refresh
     * button calls it again.
     */
    private void loadAuditInfo() {
        scrollView = findViewById(R.id.scroll);
        noIdentifyView = findViewById(R.id.view_no_identify);
        noIdentifyNetView = findViewById(R.id.rl_nonet);
        AppUtils.setViewVisible(loadingView, true);

        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAuditInfo")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getAuditInfo-----" + s);
                        try {
                            IdentifyStateBean bean = JsonUtils.fromJson(s, IdentifyStateBean.class);
                            if (bean.flag.equals("success")) {
                                // No audit data, status "audit" and status "auditFailed" all lead
                                // to the not-verified panel. A status that matches none of the
                                // four checks leaves every panel's visibility as it was. A null
                                // auditInfo throws into the catch and shows the no-network panel.
                                if (null == bean.auditInfo.data) {
                                    showNoIdentify();
                                } else if (bean.auditInfo.reviewStatus.equals("audit")) {
                                    showNoIdentify();
                                } else if (bean.auditInfo.reviewStatus.equals("auditFailed")) {
                                    showNoIdentify();
                                } else if (bean.auditInfo.reviewStatus.equals("auditSuccess")) {
                                    //已经认证成功
                                    noIdentifyNetView.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.VISIBLE);
                                    noIdentifyView.setVisibility(View.GONE);
                                }
                            } else {
                                ToastUtils.showToast("数据异常");
                                showNoNetwork();
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoNetwork();
                        }

                        AppUtils.setViewVisible(loadingView, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        showNoNetwork();
                        AppUtils.setViewVisible(loadingView, false);
                    }
                });

    }

    /**
     * Shows only the no-network panel. The refresh listener is set again on each call and replaces
     * the previous one, so repeated failures never stack listeners.
     */
    private void showNoNetwork() {
        noIdentifyView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        noIdentifyNetView.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setViewVisible(loadingView, true);
                loadAuditInfo();
            }
        });
    }

    /**
     * Shows only the not-verified panel, labelled with the stored user name. Tapping it opens
     * IdentifyActivity and finishes this screen, so the user has to reopen the topic editor after
     * verifying.
     */
    private void showNoIdentify() {
        noIdentifyView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        noIdentifyNetView.setVisibility(View.GONE);
        TextView nameView = findViewById(R.id.tv_teacher_name);
        nameView.setText(UserSessionStore.getUserName());
        findViewById(R.id.ll_me_no_verrify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EditTopicActivity.this, IdentifyActivity.class));
                finish();
            }
        });
    }

    /**
     * The add-course row and the add-course image behave the same way, and the save button is the
     * only path to submitProject.
     */
    private void bindClickListeners() {

        prizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountPicker();
            }
        });

        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradePicker();
            }
        });

        courseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectPicker();
            }
        });

        addCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection under "infos" so the chooser can start from it.
                // Request code 1000 is the one onActivityResult looks for.
                Intent intent = new Intent(EditTopicActivity.this, ChoosePublishActivity.class);
                if (videoList != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("infos", videoList);
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, 1000);
            }
        });

        addCourseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditTopicActivity.this, ChoosePublishActivity.class);
                if (videoList != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("infos", videoList);
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, 1000);
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }


    /**
     * Offers seven fixed labels. The chosen label string itself is stored in discount, and both
     * updatePrice and submitProject parse that string. "全价" and "免费" are matched literally, and
     * every other label is read by its first character.
     */
    private void showDiscountPicker() {
        View view = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = view.findViewById(R.id.main_wv);
        wheelItems = new ArrayList<>();
        wheelItems.clear();
        wheelItems.add("全价");
        wheelItems.add("9折");
        wheelItems.add("8折");
        wheelItems.add("7折");
        wheelItems.add("6折");
        wheelItems.add("5折");
        wheelItems.add("免费");

        TextView cancelView = view.findViewById(R.id.tv_cancel);
        TextView okView = view.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The original-price text is shown with a strike-through only after a discount has
                // been chosen. updatePrice then rewrites both price texts for the new discount.
                bottomDialog.dismiss();
                choosePrizeText.setText(wheelItems.get(wheelView.getSeletedIndex()));
                discount = wheelItems.get(wheelView.getSeletedIndex());
                prizeText.setVisibility(View.VISIBLE);
                // The strike-through bit is OR-ed into the existing paint flags, so the other
                // flags are kept.
                originPriceText.getPaint().setFlags(originPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                originPriceText.setVisibility(View.VISIBLE);
                updatePrice();
            }
        });
        wheelView.setOffset(1);
        wheelView.setItems(wheelItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });
        // The field always holds the dialog created last, and the cancel and ok listeners dismiss
        // it through this field.
        bottomDialog = new ButtomDialogView(this, view, true, true);
        bottomDialog.show();
    }

    /**
     * Grade choices come from the "DNAPP_GRADE" preference, which must hold JSON for a StrsBean
     * with a strs list. Nothing in this method catches a parse failure or a null list.
     */
    private void showGradePicker() {
        View view = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = view.findViewById(R.id.main_wv);
        wheelItems = new ArrayList<>();
        wheelItems.clear();
        TextView cancelView = view.findViewById(R.id.tv_cancel);
        TextView okView = view.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
                gradeText.setText(wheelItems.get(wheelView.getSeletedIndex()));
                grade = wheelItems.get(wheelView.getSeletedIndex());
            }
        });

        // Items are added after the listeners are set but before setItems, so the wheel receives
        // the full list.
        StrsBean bean = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_GRADE"), StrsBean.class);
        for (int i = 0; i < bean.strs.size(); i++) {
            wheelItems.add(bean.strs.get(i));
        }

        wheelView.setOffset(1);
        wheelView.setItems(wheelItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });
        bottomDialog = new ButtomDialogView(this, view, true, true);
        bottomDialog.show();
    }

    /**
     * Same flow as the grade picker, with its choices read from the "DNAPP_LABELS" preference. The
     * chosen label becomes subjects.
     */
    private void showSubjectPicker() {
        View view = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = view.findViewById(R.id.main_wv);
        wheelItems = new ArrayList<>();
        wheelItems.clear();
        TextView cancelView = view.findViewById(R.id.tv_cancel);
        TextView okView = view.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
                courseText.setText(wheelItems.get(wheelView.getSeletedIndex()));
                subjects = wheelItems.get(wheelView.getSeletedIndex());
            }
        });

        StrsBean bean = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_LABELS"), StrsBean.class);
        for (int i = 0; i < bean.strs.size(); i++) {
            wheelItems.add(bean.strs.get(i));
        }

        wheelView.setOffset(1);
        wheelView.setItems(wheelItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });
        bottomDialog = new ButtomDialogView(this, view, true, true);
        bottomDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    videoList = (ArrayList<VideoList>) data.getSerializableExtra("infos");
                    refreshCourseList();
                }
            }
        }
    }

    /**
     * Rebuilds every course row from videoList on each call. Each delete button captures its row
     * index, and that index stays valid because every delete rebuilds all rows. For example, with
     * three videos, deleting row 1 removes entry 1, and the rebuild gives the remaining two videos
     * indexes 0 and 1. The empty branch writes "¥0" to both price texts without calling
     * updatePrice.
     */
    private void refreshCourseList() {
        if (videoList.size() > 0) {
            coursesLayout.removeAllViews();
            for (int i = 0; i < videoList.size(); i++) {
                LogUtils.log("choose-------" + videoList.get(i).title);
                View courseView = AppUtils.inflateView(R.layout.item_course);
                TextView courseNameText = courseView.findViewById(R.id.tv_name);
                TextView coursePriceText = courseView.findViewById(R.id.tv_prize);
                ImageView deleteImage = courseView.findViewById(R.id.iv_delete);
                courseNameText.setText(videoList.get(i).title);
                coursePriceText.setText("¥" + videoList.get(i).price);

                final int index = i;
                deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // updatePrice runs before the rebuild so that totalPrice is 0 when the
                        // last video is removed, since the empty branch never recomputes it.
                        videoList.remove(index);
                        updatePrice();
                        refreshCourseList();
                    }
                });
                coursesLayout.addView(courseView);
            }
            coursesLayout.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            updatePrice();
        } else {
            coursesLayout.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            prizeText.setText("¥" + 0);
            originPriceText.setText("¥" + 0);
        }
    }

    /**
     * Sums the int prices into totalPrice, then picks a case by discount. With no discount chosen
     * and a total of 35, both texts show "¥35". "免费" sets discountedPrice to 0, shown as "¥0.0"
     * because it is a double. "全价" copies the total, shown as "¥35.0" next to the original "¥35".
     */
    private void updatePrice() {
        totalPrice = 0;
        for (int i = 0; i < videoList.size(); i++) {
            totalPrice = totalPrice + videoList.get(i).price;
        }
        if (TextUtils.isEmpty(discount)) {
            prizeText.setText("¥" + totalPrice);
            originPriceText.setText("¥" + totalPrice);
        } else {
            if (discount.equals("免费")) {
                discountedPrice = 0;
                prizeText.setText("¥" + discountedPrice);
                originPriceText.setText("¥" + totalPrice);
            } else if (discount.equals("全价")) {
                discountedPrice = totalPrice;
                prizeText.setText("¥" + discountedPrice);
                originPriceText.setText("¥" + totalPrice);
            } else {
                // The discount label's first character is read as the digit, so "8折" gives digit = 8;
                // a total of 35 becomes 35 * 8 / 10 = 28.0 before AppUtils.round2, shown as
                // "¥28.0". Only the labels from showDiscountPicker are expected here; "全价" and
                // "免费" are handled above.
                int digit = Integer.parseInt(discount.substring(0, 1));
                discountedPrice = (AppUtils.round2((double) totalPrice * digit / 10));
                prizeText.setText("¥" + discountedPrice);
                originPriceText.setText("¥" + totalPrice);
            }
        }
    }

    /**
     * Checks, in order, that the agreement is accepted, that name, intro, subjects, grade and
     * discount are non-empty after trimming, and that at least two videos are chosen. Only then
     * does it build the payload. Any exception thrown during validation or payload building ends
     * in the outer catch's toast.
     */
    private void submitProject() {
        try {
            if (!checkImage.isSelected()) {
                ToastUtils.showToast("请同意并接受上传协议");
                return;
            }
            if (!TextUtils.isEmpty(nameEdit.getText().toString().trim()) && !TextUtils.isEmpty(introEdit.getText().toString().trim()) && !TextUtils.isEmpty(subjects.trim()) &&
                    !TextUtils.isEmpty(grade.trim()) && !TextUtils.isEmpty(discount.trim())) {
                // An empty list or a single video is rejected. A topic needs two or more videos.
                if (videoList.size() == 0 || videoList.size() == 1) {
                    ToastUtils.showToast("请至少选择两个视频添加到专题里");
                } else {
                    AppUtils.setViewVisible(loadingView, true);
                    TopicPublishBean.ProjectInfo topic = new TopicPublishBean.ProjectInfo();
                    topic.projectTitle = nameEdit.getText().toString().trim();
                    topic.projectIntro = introEdit.getText().toString().trim();
                    topic.projectGrade = grade;
                    topic.projectSubjects = subjects;
                    // Every branch below overwrites this value. "免费" maps to "free", "全价" to "10",
                    // and a label such as "8折" to "8".
                    topic.discount = "";
                    // The prices are sent as strings as last computed by updatePrice. A total of
                    // 35 with "8折" sends "35" and "28.0".
                    topic.discountBeforePrice = totalPrice + "";
                    topic.discountAfterPrice = discountedPrice + "";
                    if (discount.equals("免费")) {
                        topic.discount = "free";
                    } else if (discount.equals("全价")) {
                        topic.discount = "10";
                    } else {
                        int digit = Integer.parseInt(discount.substring(0, 1));
                        topic.discount = digit + "";
                    }
                    // Only the video ids are sent, in the same order as the rows.
                    ArrayList<String> arrayIDList = new ArrayList<>();
                    for (int i = 0; i < videoList.size(); i++) {
                        arrayIDList.add(videoList.get(i)._id);
                    }
                    topic.projectVideoArr = arrayIDList;
                    TopicPublishBean topicPublishBean = new TopicPublishBean();
                    topicPublishBean.projectInfo = topic;

                    // Edit mode posts to modifyProject with projectID, and create mode posts to
                    // postProject. Both send the ProjectInfo serialized to JSON as projectInfo.
                    if (type.equals("edit")) {
                        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/modifyProject")
                                .headers("userID", UserSessionStore.getUserId())
                                .headers("token", UserSessionStore.getToken())
                                .tag(this)
                                .params("projectID", projectId)
                                .params("projectInfo", JsonUtils.toJson(topic))
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String s, Call call, Response response) {
                                        LogUtils.log("type-----" + s);
                                        try {
                                            StateBean result = JsonUtils.fromJson(s, StateBean.class);
                                            // On success, RESULT_OK goes back to the caller before
                                            // the screen finishes. Any other flag, or a parse
                                            // failure, keeps the screen open with a failure toast.
                                            if (result.flag.equals("success")) {
                                                ToastUtils.showToast("专题修改成功");
                                                setResult(RESULT_OK);
                                                finish();
                                            } else {
                                                ToastUtils.showToast("专题修改失败");
                                            }
                                        } catch (Exception e) {
                                            ToastUtils.showToast("专题修改失败");
                                        }

                                        AppUtils.setViewVisible(loadingView, false);
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        ToastUtils.showToast("网络异常");
                                        AppUtils.setViewVisible(loadingView, false);
                                    }
                                });
                    } else {
                        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postProject")
                                .headers("userID", UserSessionStore.getUserId())
                                .headers("token", UserSessionStore.getToken())
                                .tag(this)
                                .params("projectInfo", JsonUtils.toJson(topic))
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String s, Call call, Response response) {
                                        LogUtils.log("type-----" + s);
                                        try {
                                            StateBean result = JsonUtils.fromJson(s, StateBean.class);
                                            // Same result handling as the modify call, with the
                                            // create-specific toasts.
                                            if (result.flag.equals("success")) {
                                                ToastUtils.showToast("专题生成成功");
                                                setResult(RESULT_OK);
                                                finish();
                                            } else {
                                                ToastUtils.showToast("专题生成失败");
                                            }
                                        } catch (Exception e) {
                                            ToastUtils.showToast("专题生成失败");
                                        }

                                        AppUtils.setViewVisible(loadingView, false);
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        ToastUtils.showToast("网络异常");
                                        AppUtils.setViewVisible(loadingView, false);
                                    }
                                });
                    }
                }
            } else {
                ToastUtils.showToast("请填写完整的信息");
            }
        } catch (Exception exception) {
            ToastUtils.showToast("昵称格式不正确");
        }
    }
}

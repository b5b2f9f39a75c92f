/*
 * Shows the signed-in user's profile page: avatar, name, grade line, follow and fan counts, a dot
 * for unread messages, and many entries that open other screens. loadUserInfo fetches the profile
 * with the session's userID and token headers, fills the views, writes the avatar and name back
 * into UserSessionStore, and then starts loadMessageAlert for the dot. Both requests run once per
 * view made and again on each UserInfoChangedEvent, while an AlertEvent sets the dot from a stored
 * preference without a request. The profile callback stores its result in myInfo, which the
 * edit-info entry later reads to prefill the edit screen.
 */
package com.syretec.dnapp.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.AlertListActivity;
import com.syretec.dnapp.activity.EditPersonInfoActivity;
import com.syretec.dnapp.activity.EditTopicActivity;
import com.syretec.dnapp.activity.FansActivity;
import com.syretec.dnapp.activity.IdentifyActivity;
import com.syretec.dnapp.activity.InviteActivity;
import com.syretec.dnapp.activity.MyBuyListActivity;
import com.syretec.dnapp.activity.MyCollectActivity;
import com.syretec.dnapp.activity.MyKanjiaActivity;
import com.syretec.dnapp.activity.MyPrizeActivity;
import com.syretec.dnapp.activity.MyPublishActivity;
import com.syretec.dnapp.activity.MyQuestionActivity;
import com.syretec.dnapp.activity.SettingActivity;
import com.syretec.dnapp.activity.TeacherDetailsActivity;
import com.syretec.dnapp.activity.TixianActivity;
import com.syretec.dnapp.activity.publishvideo.PublishVideoActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.MainInfoBean;
import com.syretec.dnapp.bean.MyInfoBean;
import com.syretec.dnapp.event.AlertEvent;
import com.syretec.dnapp.event.UserInfoChangedEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeFragment extends Fragment {
    private View rootView;
    private CircularImage ivHeader;
    private TextView tvName;
    private ImageView ivSetting;
    private TextView tvInfo;
    private TextView tvFocusCount;
    private TextView tvFansCount;
    private LinearLayout llMyCollect;
    private LinearLayout llMyBuy;
    private LinearLayout llWithdraw;
    private LinearLayout llInvite;
    private LinearLayout llEditInfo;
    private LinearLayout llBalance;
    private LinearLayout llMyPublish;
    private LinearLayout llBrowse;
    private LinearLayout llIdentify;
    private LinearLayout llDetails;
    private LinearLayout llFocus;
    private LinearLayout llFans;
    private LinearLayout llPublish;
    private LinearLayout llKanjia;
    private LinearLayout llQuestion;
    /**
     * Opens the alert list; the dot it owns is a separate view, alert_point, looked up from
     * rootView each time it changes.
     */
    private View           tvAlert;
    /**
     * Last parsed profile response, whatever its flag; null until a body parses, in which case the
     * edit screen opens without extras.
     */
    private MyInfoBean myInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens here and removal in onDestroyView, once for each view made.
        EventBus.getDefault().register(this);
        // Inflated with no parent, so the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_main_me_new, null);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);
        ivHeader = (CircularImage) rootView.findViewById(R.id.iv_header);
        ivSetting = (ImageView) rootView.findViewById(R.id.iv_setting);
        tvInfo = (TextView) rootView.findViewById(R.id.tv_info);
        tvFocusCount = (TextView) rootView.findViewById(R.id.tv_guanzhu_count);
        tvFansCount = (TextView) rootView.findViewById(R.id.tv_fensi_count);
        llMyBuy = (LinearLayout) rootView.findViewById(R.id.ll_mybuy);
        llWithdraw = (LinearLayout) rootView.findViewById(R.id.ll_tixian);
        llInvite = (LinearLayout) rootView.findViewById(R.id.ll_invite);
        llEditInfo = (LinearLayout) rootView.findViewById(R.id.ll_edit_info);
        llMyCollect = (LinearLayout) rootView.findViewById(R.id.ll_mycollect);
        llBalance = (LinearLayout) rootView.findViewById(R.id.ll_yu_e);
        llMyPublish = (LinearLayout) rootView.findViewById(R.id.ll_fabu);
        llBrowse = (LinearLayout) rootView.findViewById(R.id.ll_learn);
        llIdentify = (LinearLayout) rootView.findViewById(R.id.ll_renzheng);
        llDetails = (LinearLayout) rootView.findViewById(R.id.ll_me_details);
        llPublish = (LinearLayout) rootView.findViewById(R.id.ll_publish);
        llFocus = (LinearLayout) rootView.findViewById(R.id.ll_guanzhu);
        llFans = (LinearLayout) rootView.findViewById(R.id.ll_fensi);
        llKanjia = (LinearLayout) rootView.findViewById(R.id.ll_kanjia);
        llQuestion = (LinearLayout) rootView.findViewById(R.id.ll_question);
        tvAlert = rootView.findViewById(R.id.tv_alert);
        tvAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppUtils.getContext(), AlertListActivity.class));
            }
        });

        loadUserInfo();

        bindClickListeners();

        return rootView;
    }

    /**
     * Wires each entry to the screen it opens. Shared screens are told what to show by a "type"
     * extra: MyPublishActivity gets "publish" or "browse", and FansActivity gets "facus" or
     * "fans".
     */
    private void bindClickListeners() {
        llKanjia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyKanjiaActivity.class));
            }
        });
        llMyCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyCollectActivity.class));
            }
        });
        llPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet offers two items, publishing a video or building a topic; each has its
                // own listener, so the which index is not needed.
                new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                        .addSheetItem("发布视频", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent=new Intent(getActivity(), PublishVideoActivity.class);
                                        startActivity(intent);
                                    }
                                }).addSheetItem("生成专题", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent=new Intent(getActivity(), EditTopicActivity.class);
                                startActivity(intent);
                            }
                        }).show();
            }
        });
        llMyBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyBuyListActivity.class);
                startActivity(intent);
            }
        });
        llQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyQuestionActivity.class);
                startActivity(intent);
            }
        });
        llBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyPrizeActivity.class));
            }
        });
        // This entry and the next open the same activity and differ only in the "type" extra.
        llMyPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyPublishActivity.class);
                intent.putExtra("type", "publish");
                startActivity(intent);
            }
        });
        llBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyPublishActivity.class);
                intent.putExtra("type", "browse");
                startActivity(intent);
            }
        });
        llIdentify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), IdentifyActivity.class));
            }
        });
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppUtils.getContext(), SettingActivity.class);
                startActivity(intent);
            }
        });
        llDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppUtils.getContext(), TeacherDetailsActivity.class);
                // Passes the session's own user id, so the details screen shows the signed-in
                // user.
                intent.putExtra("userId", UserSessionStore.getUserId());
                startActivity(intent);
            }
        });
        llFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FansActivity.class);
                // Uses the same "facus" type that MainNewFragment passes for its avatar row.
                intent.putExtra("type", "facus");
                startActivity(intent);
            }
        });
        llFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FansActivity.class);
                intent.putExtra("type", "fans");
                startActivity(intent);
            }
        });
        llWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TixianActivity.class);
                startActivity(intent);
            }
        });
        llInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InviteActivity.class);
                startActivity(intent);
            }
        });
        llEditInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppUtils.getContext(), EditPersonInfoActivity.class);
                // Without a parsed profile the intent carries no extras, and the edit screen opens
                // with nothing prefilled.
                if (myInfo != null) {
                    intent.putExtra("name", myInfo.name);
                    intent.putExtra("header", myInfo.headPortrait);
                    intent.putExtra("intro", myInfo.personalProfile);
                    intent.putExtra("grade", myInfo.grade);
                    // An exception while adding gender is swallowed, so the screen still opens
                    // with the other fields.
                    try {
                        intent.putExtra("gender", myInfo.gender);
                    } catch (Exception e) {
                    }
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Called when the view is made and on each UserInfoChangedEvent; each call sends two requests,
     * profile and messages.
     */
    public void loadUserInfo() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getNumAndHead")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // On failure only a toast appears, and the views keep whatever they showed
                        // before.
                        ToastUtils.showToast("网络异常");
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        // Logs the raw response body before parsing.
                        LogUtils.log("getNumAndHead-----" + s);
                        try {
                            myInfo = JsonUtils.fromJson(s, MyInfoBean.class);
                            // myInfo is already replaced at this point, so a response without
                            // "success" leaves the views unchanged but still changes what the edit
                            // entry sends.
                            if (myInfo.flag.equals("success")) {

                                // The avatar address and name are copied into the session store so
                                // other screens can read them without this request.
                                UserSessionStore.setUserHeader(myInfo.headPortrait);

                                Glide.with(AppUtils.getContext()).load(myInfo.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivHeader);
                                // TextUtils.isEmpty treats both null and "" as empty, so a user
                                // with no grade sees a prompt instead of a blank line.
                                if (TextUtils.isEmpty(myInfo.grade)) {
                                    tvInfo.setText("快来选择你所关注的年级吧");
                                } else {
                                    tvInfo.setText(myInfo.grade);
                                }
                                tvName.setText(myInfo.name);
                                UserSessionStore.setUserName(myInfo.name);

                                // Appending "" makes the count text; if the count is an int,
                                // passing it bare to setText would be read as a string resource
                                // id.
                                tvFansCount.setText(myInfo.fans + "");
                                tvFocusCount.setText(myInfo.focus + "");
                            }
                        } catch (Exception e) {
                            // Any exception, such as a null flag or a body that does not parse,
                            // shows a toast and leaves the views as they were.
                            ToastUtils.showToast("数据异常");
                        }

                    }

                });

        // Started as soon as the profile request is sent, not after its response, so the two
        // requests run side by side.
        loadMessageAlert();
    }

    private void loadMessageAlert() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getHomeLunDate").tag(this)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        try {
                            MainInfoBean mainInfoBean = JsonUtils.fromJson(s, MainInfoBean.class);
                            if (mainInfoBean.flag.equals("success")) {

                                // Any count above zero shows the dot, and zero or less hides it; a
                                // failed request or an unparsable body leaves the dot as it was.
                                if (mainInfoBean.messageCount > 0) {
                                    rootView.findViewById(R.id.alert_point).setVisibility(View.VISIBLE);
                                } else {
                                    rootView.findViewById(R.id.alert_point).setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * A profile change reloads the profile and, through loadUserInfo, the message dot as well.
     */
    @Subscribe
    public void onEventMainThread(UserInfoChangedEvent event) {
        loadUserInfo();
    }

    @Subscribe
    public void onEventMainThread(AlertEvent event) {
        // The dot follows the stored "alert" preference here, not the server count; a later
        // loadMessageAlert response can overwrite it.
        if(PreferenceHelper.getBoolean("alert")){
            rootView.findViewById(R.id.alert_point).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.alert_point).setVisibility(View.GONE);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so the next view made can register this
        // instance again.
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Runs a two-page pager whose header swaps controls by page: page 0 shows the search icon and the
 * first two tab labels, and page 1 shows the other two labels and a row of avatars from the
 * caller's "facus" list. loadFansPreview fills that row when the view is made and again on every
 * FocusChangedEvent, so the row follows changes to that list. The network callback stores the
 * parsed response in fansInfo, and the page listener reads that field to decide whether the row
 * shows on page 1. EventBus registration in onCreateView is paired with unregistration in
 * onDestroyView, once for each view made.
 */
package com.syretec.dnapp.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.FansActivity;
import com.syretec.dnapp.activity.SearchActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.bean.FansInfoBean;
import com.syretec.dnapp.event.FocusChangedEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainNewFragment extends Fragment {
    private View rootView;

    private MainAdapter adapter;
    private ViewPager viewPager;
    private TextView tvTab1;
    private TextView tvTab2;
    private TextView tvTab3;
    private TextView tvTab4;
    private View searchIcon;
    private LinearLayout fansLayout;
    /**
     * Holds the last parsed response, whatever its flag; it stays null until a body parses, and
     * the page-1 visibility check treats null as empty.
     */
    private FansInfoBean fansInfo;
    /**
     * This list object is the one handed to the adapter when the adapter is first built, and it is
     * refilled with new page fragments on every onCreateView.
     */
    private ArrayList<Fragment> fragments = new  ArrayList<Fragment>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // greenrobot EventBus throws if a subscriber registers while already registered, so the
        // unregister in onDestroyView must run before the view is made again.
        EventBus.getDefault().register(this);
        // Inflated with no parent, so the returned view is attached by the fragment manager, not
        // here.
        rootView = inflater.inflate(R.layout.fragment_main_new, null);

        viewPager = (ViewPager) rootView.findViewById(R.id.vp);
        tvTab1 = (TextView) rootView.findViewById(R.id.tv_1);
        tvTab2 = (TextView) rootView.findViewById(R.id.tv_2);
        tvTab3 = (TextView) rootView.findViewById(R.id.tv_3);
        tvTab4 = (TextView) rootView.findViewById(R.id.tv_4);
        searchIcon= rootView.findViewById(R.id.iv_search);
        fansLayout= (LinearLayout) rootView.findViewById(R.id.ll_fans);

        // Opens the list screen with the same "facus" type that loadFansPreview requests, so the
        // full list matches the avatar preview.
        fansLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FansActivity.class);
                intent.putExtra("type", "facus");
                startActivity(intent);
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppUtils.getContext(), SearchActivity.class));
            }
        });

        // Clearing first keeps exactly two pages when the view is made again, while the adapter
        // itself is built only once per fragment instance.
        fragments.clear();
        fragments.add(new TopicNewFragment());
        fragments.add(new GuanzhuFragment());
        if (adapter == null) {
            adapter = new MainAdapter(getChildFragmentManager(), fragments);
        }
        // A view made again for a kept fragment has a new pager, which needs the adapter too.
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With two pages the else branch is page 1, where the row shows only when fansInfo
                // has at least one entry; before any response arrives it stays hidden.
                if (position == 0) {
                    searchIcon.setVisibility(View.VISIBLE);
                    fansLayout.setVisibility(View.GONE);

                    tvTab1.setVisibility(View.VISIBLE);
                    tvTab2.setVisibility(View.VISIBLE);
                    tvTab3.setVisibility(View.GONE);
                    tvTab4.setVisibility(View.GONE);
                } else {
                    searchIcon.setVisibility(View.GONE);
                    fansLayout.setVisibility(View.VISIBLE);
                    if (fansInfo!=null&&fansInfo.list!=null&&fansInfo.list.size()>0) {
                        fansLayout.setVisibility(View.VISIBLE);
                    }else{
                        fansLayout.setVisibility(View.GONE);
                    }
                    tvTab1.setVisibility(View.GONE);
                    tvTab2.setVisibility(View.GONE);
                    tvTab3.setVisibility(View.VISIBLE);
                    tvTab4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tvTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        tvTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        // Each label pair is visible on only one page, so tab 3 mirrors tab 1 and tab 4 mirrors
        // tab 2, giving page 1 its own way back to page 0.
        tvTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        tvTab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        // The request is asynchronous; the row is filled later by its callback, after this method
        // has returned the view.
        loadFansPreview();
        return rootView;
    }

    /**
     * Fetches the caller's "facus" list with the session's userID and token headers. On a
     * "success" flag with a non-empty list, fansLayout is rebuilt as up to three avatars plus one
     * trailing item. For example, 5 entries give 3 avatars + 1 trailing item = 4 children, and 1
     * entry gives 2 children. An empty list empties it; on page 1 it shows only while non-empty.
     */
    private void loadFansPreview() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyFacusOrFans")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("controlType", "facus")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // A failed request empties the row but leaves its visibility and fansInfo
                        // as they were.
                        fansLayout.removeAllViews();
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        try {
                            // fansInfo is replaced before the flag is checked, so a response
                            // without "success" still becomes what the page listener reads.
                            fansInfo = JsonUtils.fromJson(s, FansInfoBean.class);
                            if (fansInfo.flag.equals("success")) {
                                // Cleared before adding so that repeated loads triggered by
                                // FocusChangedEvent do not stack avatars or keep unfollowed ones.
                                fansLayout.removeAllViews();
                                // Visibility is only adjusted while page 1 is current; on page 0
                                // the row stays hidden, and a later switch reads the new fansInfo.
                                if (viewPager.getCurrentItem() == 1) {
                                    fansLayout.setVisibility(fansInfo.list.size() > 0 ? View.VISIBLE : View.GONE);
                                }
                                if (fansInfo.list.size() > 0) {

                                    // at most three avatars, followed by a trailing item
                                    for (int i = 0; i < fansInfo.list.size(); i++) {
                                        // The loop walks the whole list but inflates only indexes
                                        // 0, 1 and 2.
                                        if (i < 3) {
                                            View view = AppUtils.inflateView(R.layout.item_iv_circle);
                                            CircularImage civHeader = (CircularImage) view.findViewById(R.id.civ_header);
                                            Glide.with(AppUtils.getContext()).load(fansInfo.list.get(i).headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(civHeader);
                                            fansLayout.addView(view);
                                        }
                                    }
                                    // The trailing item is added once, after the avatars, whenever
                                    // the list is non-empty.
                                    View view = AppUtils.inflateView(R.layout.item_iv_circle_tv);
                                    fansLayout.addView(view);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, such as a null flag or list in the parsed object,
                            // leaves the row empty.
                            fansLayout.removeAllViews();
                        }
                    }
                });
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, whatever the method is
     * named; each event sends a new request.
     */
    @Subscribe
    public void onEventMainThread(FocusChangedEvent event){
        loadFansPreview();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView; without it a later onCreateView would
        // register the same instance twice.
        EventBus.getDefault().unregister(this);
    }
}

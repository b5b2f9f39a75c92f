/*
 * Sells one topic: it shows the topic passed in the launching Intent, lets the user pick WeChat or
 * wallet-balance payment, and runs that payment against the backend. initData looks up the views,
 * then bindTopicDetails fills them and sets the discountPrice, originalPrice and goodsId fields
 * that every later request reuses, so it must run before any payment starts. The enabled state of
 * wxCheck is the only record of which method is picked. Balance payment fetches the wallet,
 * confirms in a bottom dialog, then creates an order and pays it. WeChat payment fetches signed
 * parameters and hands a PayReq to the WeChat SDK.
 */
package com.syretec.dnapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.TopicDetailsBean;
import com.syretec.dnapp.bean.WXBean;
import com.syretec.dnapp.bean.WalletBean;
import com.syretec.dnapp.event.RefreshEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class BuyTopicActivity extends BaseActivity {

	private TextView courseView;
	private TextView gradeView;
	private TextView nameView;
	private TextView introView;
	private CircularImage teacherHeader;
	private TextView teacherName;
	private TextView buyCountView;
	private TextView prizeView;
	private TextView originalPriceView;
	private TextView buyButton;
	private LinearLayout wxPayLayout;
	private LinearLayout balancePayLayout;
	private ImageView wxCheck;
	private ImageView balanceCheck;
	/**
	 * Read from the "course_info" extra; its project part supplies every text shown here and the
	 * subject and body sent with both payment requests.
	 */
	private TopicDetailsBean topicDetails;
	/**
	 * Price after discount, rounded by AppUtils.round2. It is the price shown in three places, the
	 * amount charged, and the value the wallet balance is compared against.
	 */
	private double discountPrice;
	private double originalPrice;
	/**
	 * Comes from the "_id" extra and is sent as goodsID with each order.
	 */
	private String goodsId;
	private TextView prizesView;
	private TextView payButton;
	/**
	 * Dialog of the WeChat path only; the balance path builds its own local dialog.
	 */
	private ButtomDialogView payDialog;

	@Override
	protected View inflateContentView() {
		return AppUtils.inflateView(R.layout.activity_buy_topic);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void initData(Bundle savedInstanceState) {
		AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
		courseView = (TextView) findViewById(R.id.tv_course);
		gradeView = (TextView) findViewById(R.id.tv_grade);
		nameView = (TextView) findViewById(R.id.tv_name);
		introView = (TextView) findViewById(R.id.tv_intro);
		teacherHeader = (CircularImage) findViewById(R.id.iv_teacher_header);
		teacherName = (TextView) findViewById(R.id.tv_teacher_name);
		buyCountView = (TextView) findViewById(R.id.tv_buy_count);
		prizeView = (TextView) findViewById(R.id.tv_prize);
		originalPriceView = (TextView) findViewById(R.id.tv_prizes_ori);
		// The strike-through marks the pre-discount price as the old one.
		originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		prizesView = (TextView) findViewById(R.id.tv_prizes);
		buyButton = (TextView) findViewById(R.id.tv_buy);
		wxCheck = (ImageView) findViewById(R.id.iv_wx_check);
		balanceCheck = (ImageView) findViewById(R.id.iv_yu_e_check);
		wxPayLayout = (LinearLayout) findViewById(R.id.ll_wx_pay);
		balancePayLayout = (LinearLayout) findViewById(R.id.ll_yu_e_pay);
		// Views must be looked up first, because bindTopicDetails writes into them and the
		// listeners read the check images.
		bindTopicDetails();
		setClickListeners();
	}

	private void setClickListeners() {
		// WeChat is the default choice. The two check images are always flipped together, so
		// exactly one is enabled and wxCheck.isEnabled() alone decides the method.
		wxCheck.setEnabled(true);
		balanceCheck.setEnabled(false);
		wxPayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxCheck.setEnabled(true);
				balanceCheck.setEnabled(false);
			}
		});
		balancePayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxCheck.setEnabled(false);
				balanceCheck.setEnabled(true);
			}
		});
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The balance path makes a wallet request before its dialog appears, while the
				// WeChat dialog opens at once.
				if (wxCheck.isEnabled()) {
					showWechatPayDialog();
				} else {
					showBalancePayDialog();
				}
			}
		});
	}

	@Override
	protected void initConfig() {

	}

	private void bindTopicDetails() {
		topicDetails = (TopicDetailsBean) getIntent().getSerializableExtra(
				"course_info");
		goodsId = getIntent().getStringExtra("_id");
		// Both prices are rounded once here so the labels and the amount and originalPrice params
		// carry the same value; if round2 yields 19.9, the labels read ¥19.9 and amount=19.9 is
		// posted.
		discountPrice = AppUtils.round2(topicDetails.project.discountAfterPrice);
		originalPrice = AppUtils.round2(topicDetails.project.discountBeforePrice);
		nameView.setText(topicDetails.project.projectTitle);
		introView.setText(topicDetails.project.projectIntro);
		gradeView.setText(topicDetails.project.projectGrade);
		courseView.setText(topicDetails.project.projectSubjects);
		// buyNumber is joined with a fixed suffix, so a count of 12 shows as 12人已购买.
		buyCountView.setText(topicDetails.project.buyNumber + "人已购买");
		prizeView.setText("¥" + discountPrice);
		prizesView.setText("¥" + discountPrice);
		originalPriceView.setText("¥" + originalPrice);
		// Loads the teacher avatar through the application context with no fade animation, caching
		// both the source and the transformed image on disk.
		Glide.with(AppUtils.getContext()).load(topicDetails.project.headPortrait)
				.dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into
				(teacherHeader);
		teacherName.setText("老师：" + topicDetails.project.name);
	}

	/**
	 * Two chained calls: walletPayOrder creates the order, and only if its flag is success does
	 * walletPay run to do the charge. Any failure, unparsable reply or network error stops the
	 * chain with a toast and leaves the activity open.
	 */
	private void payByBalance() {
		//先生成订单
		OkGo.post(AppConstants.BASE_URL + "/2/xddDN/walletPayOrder")
				.headers("userID", UserSessionStore.getUserId())
				.headers("token", UserSessionStore.getToken())
				.tag(this).params("goodsID", goodsId).params("subject",
				topicDetails.project.projectTitle).params("body", "购买·"
				+ topicDetails.project.name + "·的专题：《" + topicDetails.project
				.projectTitle + "》").params("amount", discountPrice)
				.params("originalPrice", originalPrice).params("payType",
				"topUpBuy").params("goodsType", "project").execute(new
				StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				LogUtils.log("walletPayOrder---" + s);
				try {
					StateBean stateBean = JsonUtils.fromJson(s, StateBean
							.class);
					if (stateBean.flag.equals("success")) {
						//发起余额支付
						OkGo.post(AppConstants.BASE_URL + "/2/xddDN/walletPay")
								.headers("userID", UserSessionStore.getUserId())
								.headers("token", UserSessionStore.getToken())
								.tag(this).upJson(s)
								.execute(new StringCallback() {
									@Override
									public void onSuccess(String s, Call
											call, Response response) {
										LogUtils.log("walletPay---" + s);
										try {
											StateBean stateBean = JsonUtils
													.fromJson(s, StateBean
															.class);
											if (stateBean.flag.equals
													("success")) {
												ToastUtils.showToast("课程购买成功");
												// The activity closes and a RefreshEvent is posted
												// on the default EventBus for any subscribers.
												finish();
												EventBus
														.getDefault()
														.post(new
																RefreshEvent());
											} else {
												ToastUtils.showToast("请求失败");
											}
										} catch (Exception e) {
											// Also catches a null flag or malformed JSON, since
											// calling equals on a null flag throws inside the try.
											ToastUtils.showToast("数据异常");
										}
									}

									@Override
									public void onError(Call call,
									                    Response response,
									                    Exception e) {
										ToastUtils.showToast("网络异常");
									}
								});

					} else {
						ToastUtils.showToast("请求失败");
					}
				} catch (Exception e) {
					ToastUtils.showToast("数据异常");
				}
			}

			@Override
			public void onError(Call call, Response response, Exception e) {
				ToastUtils.showToast("网络异常");
			}
		});

	}

	/**
	 * A single GET returns signed prepay data. This method only launches the WeChat client and
	 * does not itself learn whether the payment succeeded.
	 */
	private void payByWechat() {
		OkGo.get(AppConstants.BASE_URL + "/2/xddDN/wxPay")
				.headers("userID", UserSessionStore.getUserId())
				.headers("token", UserSessionStore.getToken())
				.tag(this).params("goodsID", goodsId).params("subject",
				topicDetails.project.projectTitle).params("body", "购买·"
				+ topicDetails.project.name + "·的专题：《" + topicDetails.project
				.projectTitle + "》").params("amount", discountPrice)
				.params("originalPrice", originalPrice).params("payType",
				"buy").params("goodsType", "project").execute(new
				StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				LogUtils.log("wx---" + s);
				try {
					WXBean wxBean = JsonUtils.fromJson(s, WXBean.class);
					if (wxBean.flag.equals("success")) {
						IWXAPI api = WXAPIFactory.createWXAPI
								(BuyTopicActivity.this,
								"YOUR_WECHAT_APP_ID");
						// The nonce and trade id are written to preferences so they outlive this
						// callback.
						String nonce_str = wxBean.result.nonce_str;
						String outTradeId = wxBean.result.outTradeId;
						PreferenceHelper.putString("nonce_str", nonce_str);
						PreferenceHelper.putString("out_trade_no", outTradeId);
						PayReq req = new PayReq();
						req.appId = wxBean.result.appId;
						req.partnerId = wxBean.result.partnerId;
						req.prepayId = wxBean.result.prepayId;
						req.packageValue = wxBean.result.package_value;
						req.nonceStr = wxBean.result.nonce_str;
						// time_stamp is turned into a String by concatenation, since
						// PayReq.timeStamp is a String field.
						req.timeStamp = wxBean.result.time_stamp + "";
						req.sign = wxBean.result.sign;
						// sendReq hands the request to the WeChat client; no result comes back to
						// this callback.
						api.sendReq(req);
					} else {
						ToastUtils.showToast("请求失败");
					}
				} catch (Exception e) {
					ToastUtils.showToast("数据异常");
				}
			}

			@Override
			public void onError(Call call, Response response, Exception e) {
				ToastUtils.showToast("网络异常");
			}
		});
	}

	/**
	 * Fetches the wallet before showing anything, so the balance shown in the dialog is current. A
	 * non-success flag and a parse error both give the 数据异常 toast.
	 */
	private void showBalancePayDialog() {
		OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getMyWallet")
				.headers("token", UserSessionStore.getToken())
				.headers("userID", UserSessionStore.getUserId())
				.tag(this)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call,
					                      Response response) {
						LogUtils.log("getMyWallet-----" + s);
						try {
							WalletBean walletBean = JsonUtils.fromJson(s,
									WalletBean.class);
							if (walletBean.flag.equals("success")) {
								// Equal counts as enough: with assets 49.9 and discountPrice 49.9
								// the dialog opens, and with 49.8 only the 余额不足 toast shows.
								if (walletBean.assets >= discountPrice) {
									View payDialogView = View
											.inflate(AppUtils.getContext(),
													R.layout.dialog_pay, null);
									// Each dialog's buttons act on this dialog, not on one built
									// by a later tap.
									final ButtomDialogView payDialog = new ButtomDialogView
											(BuyTopicActivity.this, payDialogView, false, false);
									View cancelView = payDialogView
											.findViewById(R.id.iv_cancel);
									TextView payHint = (TextView)
											payDialogView.findViewById(R.id
											.tv_info);
									payHint.setText("购买专题");
									// Closing asks for confirmation first: 取消 only cancels the
									// alert, and 退出 dismisses the pay dialog.
									cancelView.setOnClickListener(new View
											.OnClickListener() {
										@Override
										public void onClick(View v) {
											final AlertDialog dialog = new
													AlertDialog.Builder
													(BuyTopicActivity.this)
													.create();
											dialog.setMessage("确认退出此次操作？");
											dialog.setButton(
													DialogInterface
															.BUTTON_NEGATIVE,
													"取消",
													new DialogInterface
															.OnClickListener() {
														@Override
														public
														void onClick
																(DialogInterface
																		dialog,
																 int which) {
															dialog.cancel();
														}
													});
											dialog.setButton(DialogInterface
															.BUTTON_POSITIVE,
													"退出", new
													DialogInterface
															.OnClickListener() {
														@Override
														public
														void onClick(
																DialogInterface
																		dialog,
																int which) {
															payDialog.dismiss();
														}
													});
											dialog.show();
										}
									});
									TextView
											prize = (TextView) payDialogView
											.findViewById(R.id.tv_prize);
									TextView
											payMethod = (TextView)
											payDialogView.findViewById(R.id
											.tv_yu_e);
									prize.setText("¥" + discountPrice);
									payMethod.setText("余额支付(您的余额还有" +
											walletBean.assets + "元)");
									final TextView payButton = (TextView)
											payDialogView.findViewById(R.id
											.tv_pay);
									// The button turns unclickable on its first tap, so repeated
									// taps on this dialog start only one balance payment.
									payButton.setClickable(true);
									payButton.setOnClickListener(new View
											.OnClickListener() {
										@Override
										public void onClick(View v) {
											payButton.setClickable(false);
											// payByBalance runs asynchronously, so the dialog is
											// dismissed right away rather than after the charge
											// completes.
											payByBalance();
											payDialog.dismiss();
										}
									});
									payDialog.show();
								} else {
									ToastUtils.showToast("您的余额不足");
								}
							} else {
								ToastUtils.showToast("数据异常");
							}
						} catch (Exception e) {
							ToastUtils.showToast("数据异常");
						}
					}

					@Override
					public void onError(Call call, Response response,
					                    Exception e) {
						super.onError(call, response, e);
						ToastUtils.showToast("网络异常");
					}
				});
	}

	/**
	 * Uses the same dialog layout as the balance path but makes no server call before it appears,
	 * and the method label reads 微信支付.
	 */
	private void showWechatPayDialog() {
		View payDialogView = View.inflate(AppUtils.getContext(), R.layout
				.dialog_pay, null);
		View cancelView = payDialogView.findViewById(R.id.iv_cancel);
		TextView payHint = (TextView) payDialogView.findViewById(R.id
				.tv_info);
		payHint.setText("购买专题");
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = new AlertDialog.Builder
						(BuyTopicActivity.this).create();
				dialog.setMessage("确认退出此次操作？");
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int
									                    which) {
								dialog.cancel();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出", new
						DialogInterface
								.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Refers to the payDialog field, which is assigned below before the dialog
						// is shown, and so before this listener can run.
						payDialog.dismiss();
					}
				});
				dialog.show();

			}
		});
		TextView prize = (TextView) payDialogView.findViewById(R.id.tv_prize);
		TextView payMethod = (TextView) payDialogView.findViewById(R.id
				.tv_yu_e);
		prize.setText("¥" + discountPrice);
		payMethod.setText("微信支付");
		payButton = (TextView) payDialogView.findViewById(R.id.tv_pay);
		payButton.setClickable(true);
		// Disables the button on the first tap so one dialog sends only one WeChat request.
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payButton.setClickable(false);
				payByWechat();
				payDialog.dismiss();
			}
		});
		// Created last, once the view is wired, and kept in the field that the listeners above
		// dismiss.
		payDialog = new ButtomDialogView(BuyTopicActivity.this,
				payDialogView,
				false, false);
		payDialog.show();
	}
}

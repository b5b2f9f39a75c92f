/*
 * Lets a teacher edit their profile: name, grades, subjects, a teaching-experience range and an
 * introduction, prefilled from an optional serialized TeacherInfo extra. The grades and subjects
 * lists are shared with two grid adapters that show them as chips; tapping a chip removes it. Two
 * dialogs rebuild the shared labelOptions list from JSON string lists kept in preferences, keep
 * toggle flags parallel to it, and commit the checked labels back into grades or subjects on OK. A
 * wheel picker sets selectedFirst. Save validates the fields, posts them as JSON, and on a
 * "success" flag broadcasts a refresh event, stores the name and finishes with RESULT_OK.
 */
package com.syretec.dnapp.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.bean.UserInfoBean;
import com.syretec.dnapp.event.UserInfoRefreshEvent;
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

import org.greenrobot.eventbus.EventBus;

public class EditTeacherInfoActivity extends BaseActivity {

	private EditText etName;
	private EditText etIntro;
	private GridView gvCourse;
	private TextView tvGrade;
	private TextView tvSubject;
	private TextView tvSave;
	private TextView tvFirst;
	private TextView tvChooseFirst;
	private CourseAdapter courseAdapter;

	private GridView gvGrade;
	private GradeAdapter gradeAdapter;
	private AlertDialog dialog;
	/**
	 * Scratch option list shared by both chooser dialogs and the experience picker. Each opening
	 * refills it, so the chooser adapters and OK handlers read whatever the most recently opened
	 * dialog loaded.
	 */
	private ArrayList<String> labelOptions = new ArrayList<String>();
	private ArrayList<String> subjects = new ArrayList<>();
	private ArrayList<String> grades = new ArrayList<>();
	/**
	 * Parallel to labelOptions by index, and rebuilt each time the subject dialog opens; entry i
	 * says whether label i is ticked.
	 */
	private ArrayList<Boolean> subjectChecked=new ArrayList<>();
	/**
	 * Same as subjectChecked, but for the grade dialog.
	 */
	private ArrayList<Boolean> gradeChecked=new ArrayList<>();
	private ImageView ivSubject;
	private ImageView ivGrade;
	/**
	 * Chosen experience range; save is refused while it is null or empty.
	 */
	private String selectedFirst;
	private ButtomDialogView bottomDialog;
	/**
	 * Null when the intent carries no "myInfo" extra; bindData then fills only the name and leaves
	 * the other fields blank.
	 */
	private UserInfoBean.TeacherInfo teacherInfo;
	
	@Override
	protected void initConfig() {
		if (getIntent().hasExtra("myInfo")) {
			teacherInfo = (UserInfoBean.TeacherInfo) getIntent().getSerializableExtra("myInfo");
		}
	}

	@Override
	protected View inflateContentView() {
		return AppUtils.inflateView(R.layout.activity_edit_teacher_info);
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	protected void initData(Bundle savedInstanceState) {
		AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
		etName = (EditText) findViewById(R.id.et_name);
		etIntro = (EditText) findViewById(R.id.et_intro);
		tvGrade = (TextView) findViewById(R.id.tv_grade);
		tvSubject = (TextView) findViewById(R.id.tv_subject);
		tvSave = (TextView) findViewById(R.id.tv_save);
		tvFirst = (TextView) findViewById(R.id.tv_first);
		tvChooseFirst = (TextView) findViewById(R.id.tv_choose_first);
		ivSubject = (ImageView) findViewById(R.id.iv_subject);
		ivGrade = (ImageView) findViewById(R.id.iv_grade);
		gvGrade = (GridView) findViewById(R.id.gv_grade);
		gvCourse = (GridView) findViewById(R.id.gv_course);
		// Both adapters read the subjects and grades fields directly, so changing those lists and
		// calling notifyDataSetChanged redraws the grids.
		courseAdapter = new CourseAdapter();
		gradeAdapter = new GradeAdapter();
		gvGrade.setAdapter(gradeAdapter);
		gvCourse.setAdapter(courseAdapter);
		bindData();
	}

	private void bindData() {
		// The name comes from the session store, not from teacherInfo.
		etName.setText(UserSessionStore.getUserName());
		//设置年级
		if (teacherInfo!=null) {
			// Each entry is followed by one space, e.g. ["G1","G2"] gives "G1 G2 ". The OK
			// handlers and chip removal build the same trailing-space format.
			String grade="";
			for (int i = 0; i < teacherInfo.grade.size(); i++) {
				grade=grade+teacherInfo.grade.get(i)+" ";
			}
			tvGrade.setText(grade);
			// The elements are copied into the existing grades list, so later edits change grades,
			// not teacherInfo.grade.
			grades.clear();
			grades.addAll(teacherInfo.grade);
			gradeAdapter.notifyDataSetChanged();
			//设置科目
			String subject="";
			for (int i = 0; i < teacherInfo.subjects.size(); i++) {
				subject=subject+teacherInfo.subjects.get(i)+" ";
			}
			tvSubject.setText(subject);
			subjects.clear();
			subjects.addAll(teacherInfo.subjects);
			courseAdapter.notifyDataSetChanged();
			//设置教龄
			tvFirst.setText(teacherInfo.first);
			// Prefilling selectedFirst lets a save pass validation without reopening the picker.
			selectedFirst=teacherInfo.first;
			//设置个人介绍
			etIntro.setText(teacherInfo.introduce);
		}
		
		// The listeners are registered whether or not teacherInfo was supplied.
		ivSubject.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubjectDialog();
			}
		});

		ivGrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGradeDialog();
			}
		});

		tvChooseFirst.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFirstPicker();
			}
		});

		tvSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTeacherInfo();
			}
		});

	}

	// 添加科目，弹出dialog
	private void showSubjectDialog() {
		// If the stored label JSON is absent or does not parse, the resulting null access is
		// caught here: no dialog is shown, only the data-error toast.
		try {
			View customView = View.inflate(this, R.layout.dialog_choose_tea_info, null);
			// The dialog is kept in a field so the OK handler can dismiss it; each opening
			// replaces it.
			dialog = new AlertDialog.Builder(this, R.style.transparentDialog).create();
			dialog.setView(customView, AppUtils.dp2px(30), 0, AppUtils.dp2px(30), 0);
			TextView tvOk = (TextView) customView.findViewById(R.id.tv_ok);
			GridView gridView = (GridView) customView.findViewById(R.id.gridview);
			// Labels come from the "DNAPP_LABELS" preference. Flag i is true when subjects already
			// holds label i, e.g. labels [A,B,C] with subjects [B] gives [false,true,false].
			labelOptions.clear();
			String strJson = PreferenceHelper.getString("DNAPP_LABELS");
			StrsBean subjectBean = JsonUtils.fromJson(strJson, StrsBean.class);
			for (int i = 0; i < subjectBean.strs.size(); i++) {
				labelOptions.add(subjectBean.strs.get(i));
			}
			subjectChecked.clear();
			for (int i = 0; i < labelOptions.size(); i++) {
				if (subjects.contains(labelOptions.get(i))) {
					subjectChecked.add(true);
				}else {
					subjectChecked.add(false);
				}
			}
			SubjectChooserAdapter subjectChooserAdapter = new SubjectChooserAdapter();
			gridView.setAdapter(subjectChooserAdapter);
			// OK rebuilds subjects in label order from the flags, so any current subject missing
			// from the stored label list is dropped.
			tvOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> subjectSelected =new ArrayList<String>();
					for (int i = 0; i <  labelOptions.size(); i++) {
						if (subjectChecked.get(i)) {
							subjectSelected.add(labelOptions.get(i));
						}
					}
					subjects.clear();
					subjects.addAll(subjectSelected);
					courseAdapter.notifyDataSetChanged();
					String subjectUi="";
					for (int i = 0; i <subjectSelected.size(); i++) {
						subjectUi=subjectUi+subjectSelected.get(i)+" ";
					}
					tvSubject.setText(subjectUi);
					dialog.dismiss();
					
				}
			});
			dialog.show();
		} catch (Exception e) {
			ToastUtils.showToast("数据异常");
		}
	}

	// 添加年级，弹出dialog
	private void showGradeDialog() {
		// If the stored grade JSON is absent or does not parse, the exception is caught here: no
		// dialog is shown, only the data-error toast.
		try {
			// Same flow as showSubjectDialog, but it works on grades and gradeChecked.
			View customView = View.inflate(this, R.layout.dialog_choose_tea_info, null);
			dialog = new AlertDialog.Builder(this, R.style.transparentDialog).create();
			dialog.setView(customView, AppUtils.dp2px(30), 0, AppUtils.dp2px(30), 0);
			TextView tvOk = (TextView) customView.findViewById(R.id.tv_ok);
			GridView gridView = (GridView) customView.findViewById(R.id.gridview);
			labelOptions.clear();
			// Grade options come from the "DNAPP_GRADE" preference.
			String strJson = PreferenceHelper.getString("DNAPP_GRADE");
			StrsBean gradeBean = JsonUtils.fromJson(strJson, StrsBean.class);
			for (int i = 0; i < gradeBean.strs.size(); i++) {
				labelOptions.add(gradeBean.strs.get(i));
			}
			gradeChecked.clear();
			for (int i = 0; i < labelOptions.size(); i++) {
				// A grade is pre-ticked only when it exactly matches an option, e.g. options
				// [G1,G2] with grades [G2] gives [false,true].
				if (grades.contains(labelOptions.get(i))) {
					gradeChecked.add(true);
				}else {
					gradeChecked.add(false);
				}
			}
			GradeChooserAdapter gradeChooserAdapter = new GradeChooserAdapter();
			gridView.setAdapter(gradeChooserAdapter);
			// OK replaces grades with the ticked options in option order, refreshes the chip grid
			// and rewrites the summary text with trailing spaces.
			tvOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> gradeSelected =new ArrayList<String>();
					for (int i = 0; i <  labelOptions.size(); i++) {
						if (gradeChecked.get(i)) {
							gradeSelected.add(labelOptions.get(i));
						}
					}
					grades.clear();
					grades.addAll(gradeSelected);
					gradeAdapter.notifyDataSetChanged();
					String gradeUi="";
					for (int i = 0; i <gradeSelected.size(); i++) {
						gradeUi=gradeUi+gradeSelected.get(i)+" ";
					}
					tvGrade.setText(gradeUi);
					dialog.dismiss();
					
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ToastUtils.showToast("数据异常");
		}
	}
	
	//教龄选择器
	private void showFirstPicker() {

		View wheelLayout = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
		final WheelViewMe wheelView = (WheelViewMe) wheelLayout.findViewById(R.id.main_wv);
		// labelOptions is replaced with a fresh list holding the four fixed ranges; the chooser
		// dialogs clear and refill it when they next open.
		labelOptions = new ArrayList<>();
		TextView tvCancel = (TextView) wheelLayout.findViewById(R.id.tv_cancel);
		TextView tvOk = (TextView) wheelLayout.findViewById(R.id.tv_ok);
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				bottomDialog.dismiss();

			}
		});
		// The wheel's onSelected callback below does nothing, so the choice is read from
		// getSeletedIndex only when OK is tapped.
		tvOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomDialog.dismiss();
				// The wheel's selected index indexes the four-item list, e.g. index 2 gives
				// "5-10年".
				tvFirst.setText(labelOptions.get(wheelView.getSeletedIndex()));
				selectedFirst=labelOptions.get(wheelView.getSeletedIndex());
			}
		});

		labelOptions.add("1-3年");
		labelOptions.add("3-5年");
		labelOptions.add("5-10年");
		labelOptions.add("10年以上");

		wheelView.setOffset(1);
		wheelView.setItems(labelOptions);
		wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
			}
		});
		// Kept in a field so both button handlers can dismiss it.
		bottomDialog = new ButtomDialogView(this, wheelLayout, true, true);
		bottomDialog.show();
	}
	
	//保存老师个人信息
	private void saveTeacherInfo() {
		try {
			// The name and introduction are checked after trimming; grades and subjects must each
			// have at least one entry.
			if (TextUtils.isEmpty(etName.getText().toString().trim()) || TextUtils.isEmpty(etIntro.getText().toString().trim()) || grades.size()==0 || subjects.size()==0 || TextUtils.isEmpty(selectedFirst)) {
				ToastUtils.showToast("请填写完整的信息");
			}else if (etName.getText().toString().getBytes("GBK").length<4 || etName.getText().toString().getBytes("GBK").length>16) {
				ToastUtils.showToast("请输入2-8个汉字/4-16个字符的昵称");
			}else {
				UserInfoBean.TeacherInfo editedInfo=new UserInfoBean.TeacherInfo();
				editedInfo.name=etName.getText().toString().trim();
				// The live grades and subjects lists are assigned, not copied; toJson serializes
				// them straight away below.
				editedInfo.grade=grades;
				editedInfo.subjects=subjects;
				editedInfo.first=selectedFirst;
				editedInfo.introduce=etIntro.getText().toString().trim();
				UserInfoBean.MyInfo updateTeacherInfo=new UserInfoBean.MyInfo();
				updateTeacherInfo.teacherInfo=editedInfo;
				// The POST carries the session's userID and token as headers and wraps the edited
				// TeacherInfo in a MyInfo body. Tagging with this activity groups the request
				// under it in OkGo.
				OkGo.post(AppConstants.BASE_URL + "/2/xddDN/updateMyMainInfo")
						.headers("userID", UserSessionStore.getUserId())
						.headers("token", UserSessionStore.getToken())
						.tag(this)
						.upJson(JsonUtils.toJson(updateTeacherInfo)).execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						LogUtils.print("type-----"+s);
						try {
							// A parse failure or a missing flag throws and lands in the catch
							// below, which gives the same failure toast as a non-"success" flag.
							StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
							if (stateBean.flag.equals("success")) {
								ToastUtils.showToast("数据修改成功");
								// Listeners refresh through the event, the session name is updated
								// with the trimmed name, and the caller gets RESULT_OK.
								EventBus.getDefault().post(new UserInfoRefreshEvent());
								UserSessionStore.setUserName(etName.getText().toString().trim());
								setResult(RESULT_OK);
								finish();
							}else {
								ToastUtils.showToast("修改失败");
							}
						} catch (Exception e) {
							ToastUtils.showToast("修改失败");
						}
					}

					@Override
					public void onError(Call call, Response response, Exception e) {
						// Transport or HTTP errors only show a toast; the screen stays open with
						// its edits.
						ToastUtils.showToast("网络异常");
					}
				});
			}
		} catch (Exception e) {
			// Any exception thrown while validating or sending, including an unsupported GBK
			// encoding, shows the nickname-format toast whatever its cause.
			ToastUtils.showToast("昵称格式不正确");
		}
	}
	
	/**
	 * Shows the current subjects as chips; tapping a chip deletes that subject.
	 */
	private class CourseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return subjects.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * A constant id; items are identified only by position.
		 */
		@Override
		public long getItemId(int position) {
			return 111;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final CourseAdapter.ViewHolder holder;

			if (convertView == null) {
				holder = new CourseAdapter.ViewHolder();
				convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.gridview_delete_teacher_info, parent, false);
				convertView.setTag(holder);
			} else {
				holder = (CourseAdapter.ViewHolder) convertView.getTag();
			}
			// The child views are looked up on every bind, not only when the row is first
			// inflated.
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setText(subjects.get(position));
			// A new listener is set on every bind and captures this row's position. A tap removes
			// that entry and rebuilds the summary, e.g. [A,B] minus A gives "B ", and an empty
			// list gives "".
			holder.layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					subjects.remove(position);
					CourseAdapter.this.notifyDataSetChanged();
					tvSubject.setText(subjects.isEmpty() ? "" : TextUtils.join(" ", subjects) + " ");
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView text;
			public LinearLayout layout;
		}
	}
	
	/**
	 * Mirror of CourseAdapter for grades: it shows them as removable chips and rewrites tvGrade on
	 * removal.
	 */
	private class GradeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return grades.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 111;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final GradeAdapter.ViewHolder holder;

			if (convertView == null) {
				holder = new GradeAdapter.ViewHolder();
				convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.gridview_delete_teacher_info, parent, false);
				convertView.setTag(holder);
			} else {
				holder = (GradeAdapter.ViewHolder) convertView.getTag();
			}
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setText(grades.get(position));
			holder.layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position captured at bind time is removed; notifyDataSetChanged then
					// rebinds every chip with its new position.
					grades.remove(position);
					GradeAdapter.this.notifyDataSetChanged();
					tvGrade.setText(grades.isEmpty() ? "" : TextUtils.join(" ", grades) + " ");
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView text;
			public LinearLayout layout;
		}
	}
	
	/**
	 * One toggle per entry in labelOptions; each view's selected state mirrors subjectChecked at
	 * the same index.
	 */
	private class SubjectChooserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return labelOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 111;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final SubjectChooserAdapter.ViewHolder holder;
			if (convertView == null) {
				holder = new SubjectChooserAdapter.ViewHolder();
				convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.gridview_choose_teacher_info, parent, false);
				convertView.setTag(holder);
			} else {
				holder = (SubjectChooserAdapter.ViewHolder) convertView.getTag();
			}
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setText(labelOptions.get(position));
			holder.text.setSelected(subjectChecked.get(position));
			holder.text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the flag and this view's selected state change, with no full refresh;
					// the flag is what the dialog's OK handler reads.
					subjectChecked.set(position, !subjectChecked.get(position));
					holder.text.setSelected(subjectChecked.get(position));
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView text;
		}
	}
	
	/**
	 * Same as SubjectChooserAdapter, but it is backed by gradeChecked for the grade dialog.
	 */
	private class GradeChooserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return labelOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 111;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final GradeChooserAdapter.ViewHolder holder;
			if (convertView == null) {
				holder = new GradeChooserAdapter.ViewHolder();
				convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.gridview_choose_teacher_info, parent, false);
				convertView.setTag(holder);
			} else {
				holder = (GradeChooserAdapter.ViewHolder) convertView.getTag();
			}
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setText(labelOptions.get(position));
			holder.text.setSelected(gradeChecked.get(position));
			holder.text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the grade flag read on OK and updates only this view's highlight.
					gradeChecked.set(position, !gradeChecked.get(position));
					holder.text.setSelected(gradeChecked.get(position));
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView text;
		}
	}
}

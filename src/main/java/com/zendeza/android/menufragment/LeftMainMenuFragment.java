/*
 * Turns the side menu layout into a launcher: each row either opens one feature screen or shows a
 * toast explaining why it won't. onViewCreated looks up every row in the inflated layout and
 * registers this fragment as the row's click listener. onClick then maps the clicked view's id to
 * the activity to start. The preferences handle is created in onViewCreated and read in onClick
 * for the traffic chart row, so clicks depend on onViewCreated having run first. That always
 * holds, because listeners are only attached there.
 */
package com.zendeza.android.menufragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendeza.android.anniversarytimer.AnniversaryList;
import com.zendeza.android.applock.AppPrivacyLockActivity;
import com.zendeza.android.batterysaver.BatterySaverActivity;
import com.zendeza.android.batteryusage.BatteryUsageActivity;
import com.zendeza.android.fashiontimer.FashionTimerActivity;
import com.zendeza.android.feedback.FeedBackActivity;
import com.zendeza.android.filescleaner.FilesCleanerActivity;
import com.zendeza.android.filetransit.MainActivity;
import com.zendeza.android.financialcalc.FinancialCalcActivity;
import com.zendeza.android.frag.softmanager.SoftManagerActivity;
import com.zendeza.android.gamebrain.GameBrainActivity;
import com.zendeza.android.ntpsync.NtpSyncActivity;
import com.zendeza.android.onekeyclean.tools.Api;
import com.zendeza.android.phoneinfo.LcdTestActivity;
import com.zendeza.android.phoneinfo.PhoneInfoActivity;
import com.zendeza.android.phoneusefrequency.PhoneUseFreqActivity;
import com.zendeza.android.QuickAlarm.QuickAlarmActivity;
import com.zendeza.android.quickpicnote.NotesList;
import com.zendeza.android.sdapkmanager.ApkManagerActivity;
import com.zendeza.android.standardweight.StandardWeightActivity;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.touchdetect.TouchDetectActivity;
import com.zendeza.android.trafficrank.TrafficRankActivity;
import com.zendeza.android.trafficwindow.AppTrafficActivity;
import com.zendeza.android.wechatcleaner.WechatCleanerActivity;
import com.zendeza.android.wifireader.WifiReaderActivity;

// 左侧菜单
public class LeftMainMenuFragment extends Fragment implements View.OnClickListener {

	// 侧滑菜单列表
	private RelativeLayout rlSoftManagerBtn;
	private RelativeLayout rlTrafficMonitorBtn;
	private RelativeLayout rlTrafficRankBtn;
	private RelativeLayout rlAppLockBtn;
	private RelativeLayout rlBatterySaverBtn;
	private RelativeLayout rlBatteryUsage;
	private RelativeLayout rlApkManagerBtn;
	private RelativeLayout rlFileTransitBtn;
	private RelativeLayout rlPhoneInfoBtn;
	private RelativeLayout rlNtpSyncBtn;
	private RelativeLayout rlVolumeSetting;
	private RelativeLayout rlQuickAlarm;
	private RelativeLayout rlWechatFileCleaner;
	private RelativeLayout rlWifiShowPassword;
	private RelativeLayout rlScreenTestBtn;
	private RelativeLayout rlTouchScreenTest;
	private RelativeLayout rlQuickpicNote;
	private RelativeLayout rlAnniversaryTimer;
	private RelativeLayout rlFashionTimer;
	private RelativeLayout rlFileCleaner;
	private RelativeLayout rlFinancialCalc;
	private RelativeLayout rlPhoneUseFreq;
	private RelativeLayout rlStandardWeight;
	private RelativeLayout rlPhoneNumberQuery;
	private RelativeLayout rlGame2048Btn;
	private RelativeLayout rlGameBrainBtn;
	private RelativeLayout rlGameCrazyCat;
	private RelativeLayout rlGameFlappyBird;
	private RelativeLayout rlGameBrainTest;
	private RelativeLayout rlFeedbackBtn;

	/**
	 * Handle to the private "TaskManager" preferences file. It is assigned in onViewCreated and
	 * read only by the traffic chart case in onClick. The file name and the bTrafficRecord key
	 * must match wherever that flag is written, or the check will always see the default value.
	 */
	private SharedPreferences mPrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null root, the inflated view is not attached here; the fragment manager adds the
		// returned view to the container itself.
		return inflater.inflate(R.layout.left_main_menu_fragment,
				null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// MODE_PRIVATE is a static Context constant reached through the activity instance. It
		// keeps the file private to this app.
		mPrefs = getActivity().getSharedPreferences("TaskManager",
				getActivity().MODE_PRIVATE);

		// Every row follows the same find, cast and register pattern. The layout must contain each
		// of these ids: a missing id makes findViewById return null, and the following
		// setOnClickListener then throws a NullPointerException.
		rlSoftManagerBtn = (RelativeLayout) view
				.findViewById(R.id.rlSoftManagerBtn);
		rlSoftManagerBtn.setOnClickListener(this);

		rlTrafficMonitorBtn = (RelativeLayout) view
				.findViewById(R.id.rlTrafficMonitorBtn);
		rlTrafficMonitorBtn.setOnClickListener(this);

		rlTrafficRankBtn = (RelativeLayout) view
				.findViewById(R.id.rlTrafficRankBtn);
		rlTrafficRankBtn.setOnClickListener(this);

		// Passing this as the listener sends all row clicks to the single onClick below, which
		// tells them apart by view id.
		rlAppLockBtn = (RelativeLayout) view.findViewById(R.id.rlAppLockBtn);
		rlAppLockBtn.setOnClickListener(this);

		rlBatterySaverBtn = (RelativeLayout) view
				.findViewById(R.id.rlBatterySaverBtn);
		rlBatterySaverBtn.setOnClickListener(this);

		rlBatteryUsage = (RelativeLayout) view.findViewById(R.id.rlBatteryUsage);
		rlBatteryUsage.setOnClickListener(this);

		rlApkManagerBtn = (RelativeLayout) view
				.findViewById(R.id.rlApkManagerBtn);
		rlApkManagerBtn.setOnClickListener(this);

		rlFileTransitBtn = (RelativeLayout) view
				.findViewById(R.id.rlFileTransitBtn);
		rlFileTransitBtn.setOnClickListener(this);

		rlPhoneInfoBtn = (RelativeLayout) view
				.findViewById(R.id.rlPhoneInfoBtn);
		rlPhoneInfoBtn.setOnClickListener(this);

		rlNtpSyncBtn = (RelativeLayout) view.findViewById(R.id.rlNtpSyncBtn);
		rlNtpSyncBtn.setOnClickListener(this);

		rlVolumeSetting = (RelativeLayout) view
				.findViewById(R.id.rlVolumeSetting);
		rlVolumeSetting.setOnClickListener(this);

		rlQuickAlarm = (RelativeLayout) view
				.findViewById(R.id.rlQuickAlarm);
		rlQuickAlarm.setOnClickListener(this);

		rlWechatFileCleaner = (RelativeLayout) view
				.findViewById(R.id.rlWechatFileCleaner);
		rlWechatFileCleaner.setOnClickListener(this);

		rlWifiShowPassword = (RelativeLayout) view
				.findViewById(R.id.rlWifiShowPassword);
		rlWifiShowPassword.setOnClickListener(this);

		rlScreenTestBtn = (RelativeLayout) view
				.findViewById(R.id.rlScreenTestBtn);
		rlScreenTestBtn.setOnClickListener(this);
		
		// Rows are wired in a different order from the field declarations and the onClick cases.
		// Order doesn't matter, since each row is matched only by its unique id.
		rlTouchScreenTest = (RelativeLayout) view
				.findViewById(R.id.rlTouchScreenTest);
		rlTouchScreenTest.setOnClickListener(this);

		rlQuickpicNote = (RelativeLayout) view
				.findViewById(R.id.rlQuickpicNote);
		rlQuickpicNote.setOnClickListener(this);
		
		rlAnniversaryTimer = (RelativeLayout) view
				.findViewById(R.id.rlAnniversaryTimer);
		rlAnniversaryTimer.setOnClickListener(this);
		
		rlFashionTimer = (RelativeLayout) view
				.findViewById(R.id.rlFashionTimer);
		rlFashionTimer.setOnClickListener(this);

		rlFileCleaner = (RelativeLayout) view
				.findViewById(R.id.rlFileCleaner);
		rlFileCleaner.setOnClickListener(this);

		rlFinancialCalc = (RelativeLayout) view
				.findViewById(R.id.rlFinancialCalc);
		rlFinancialCalc.setOnClickListener(this);
		
		rlPhoneUseFreq = (RelativeLayout) view
				.findViewById(R.id.rlPhoneUseFreq);
		rlPhoneUseFreq.setOnClickListener(this);

		rlStandardWeight = (RelativeLayout) view
				.findViewById(R.id.rlStandardWeight);
		rlStandardWeight.setOnClickListener(this);
		
		rlPhoneNumberQuery = (RelativeLayout) view
				.findViewById(R.id.rlPhoneNumberQuery);
		rlPhoneNumberQuery.setOnClickListener(this);
		
		rlGame2048Btn = (RelativeLayout) view
				.findViewById(R.id.rlGame2048Btn);
		rlGame2048Btn.setOnClickListener(this);

		rlGameFlappyBird = (RelativeLayout) view
				.findViewById(R.id.rlGameFlappyBird);
		rlGameFlappyBird.setOnClickListener(this);
		
		rlGameBrainBtn = (RelativeLayout) view
				.findViewById(R.id.rlGameBrainBtn);
		rlGameBrainBtn.setOnClickListener(this);

		rlGameBrainTest = (RelativeLayout) view
				.findViewById(R.id.rlGameBrainTest);
		rlGameBrainTest.setOnClickListener(this);
		
		rlGameCrazyCat = (RelativeLayout) view
				.findViewById(R.id.rlGameCrazyCat);
		rlGameCrazyCat.setOnClickListener(this);

		// Feedback is the last row wired. Any row added to the layout needs both a lookup here and
		// a case in onClick, or tapping it does nothing.
		rlFeedbackBtn = (RelativeLayout) view
				.findViewById(R.id.rlFeedbackBtn);
		rlFeedbackBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Switching on R.id values needs them to be
		// compile-time constants, which they are in an application module. An id with no case
		// reaches default and is ignored.
		switch (v.getId()) {

		case R.id.rlSoftManagerBtn:
			// 软件管理
			startActivity(new Intent(getActivity(), SoftManagerActivity.class));
			break;
		case R.id.rlTrafficMonitorBtn:
			// 流量悬浮窗
			Intent intent = new Intent(getActivity(), AppTrafficActivity.class);
			// This is the only launch in the menu that carries an extra: the boolean bFromMain set
			// to true. The target can read it with getBooleanExtra. Every other case starts its
			// activity with a bare intent.
			intent.putExtra("bFromMain", true);
			startActivity(intent);
			break;
		case R.id.rlTrafficRankBtn:
			// 流量统计图表
			if (mPrefs.getBoolean("bTrafficRecord", false)) {
				startActivity(new Intent(getActivity(), TrafficRankActivity.class));
			} else {
			    // A long toast asks the user to switch on the traffic record chart feature first.
			    // The click then ends without starting anything.
			    Toast.makeText(getActivity(), "请先开启 流量记录图表 功能，谢谢！", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rlAppLockBtn:
			// 应用锁
			startActivity(new Intent(getActivity(),
					AppPrivacyLockActivity.class));
			break;
		case R.id.rlBatterySaverBtn:
			// 电池管理
			startActivity(new Intent(getActivity(), BatterySaverActivity.class));
			break;
		case R.id.rlBatteryUsage:
			// 电池用量
			startActivity(new Intent(getActivity(), BatteryUsageActivity.class));
			break;
		case R.id.rlApkManagerBtn:
			// 安装包管理
			startActivity(new Intent(getActivity(), ApkManagerActivity.class));
			break;
		case R.id.rlFileTransitBtn:
			// 文件拷贝中转站
			startActivity(new Intent(getActivity(), MainActivity.class));
			break;
		case R.id.rlFileCleaner:
			// 文件清理
			startActivity(new Intent(getActivity(), FilesCleanerActivity.class));
			break;
		case R.id.rlPhoneInfoBtn:
			// 手机信息
			startActivity(new Intent(getActivity(), PhoneInfoActivity.class));
			break;
		case R.id.rlNtpSyncBtn:
			// 网络对时
			startActivity(new Intent(getActivity(), NtpSyncActivity.class));
			break;
		case R.id.rlVolumeSetting:
			// 音量调节
			startActivity(new Intent(getActivity(), com.zendeza.android.volumnadjust.MainActivity.class));
			break;
		case R.id.rlQuickAlarm:
			// 快速闹钟
			startActivity(new Intent(getActivity(), QuickAlarmActivity.class));
			break;
		case R.id.rlWifiShowPassword:
			// 显示Wifi密码，需要ROOT权限
			if (!Api.hasRootAccess(getActivity(), false)) {
				Toast.makeText(getActivity(), "请先将手机ROOT，谢谢！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Reached only when the root check passed.
			startActivity(new Intent(getActivity(), WifiReaderActivity.class));
			break;
		case R.id.rlWechatFileCleaner:
			// 微信文件清理器
			startActivity(new Intent(getActivity(), WechatCleanerActivity.class));
			break;
		case R.id.rlTouchScreenTest:
			// 多点触摸测试
			startActivity(new Intent(getActivity(), TouchDetectActivity.class));
			break;
		case R.id.rlScreenTestBtn:
			// 屏幕检测
			startActivity(new Intent(getActivity(), LcdTestActivity.class));
			break;
		case R.id.rlQuickpicNote:
			// 速记备忘录
			startActivity(new Intent(getActivity(), NotesList.class));
			break;
		case R.id.rlAnniversaryTimer:
			// 纪念日计时器
			startActivity(new Intent(getActivity(), AnniversaryList.class));
			break;
		case R.id.rlFashionTimer:
			// 趣味计时器
			startActivity(new Intent(getActivity(), FashionTimerActivity.class));
			break;
		case R.id.rlPhoneUseFreq:
			// 手机使用频率记录
			startActivity(new Intent(getActivity(), PhoneUseFreqActivity.class));
			break;
		case R.id.rlPhoneNumberQuery:
			// 手机归属地查询
			startActivity(new Intent(getActivity(), com.zendeza.android.phonenumberquery.MainActivity.class));
			break;
		case R.id.rlFinancialCalc:
			// 理财计算器
			startActivity(new Intent(getActivity(), FinancialCalcActivity.class));
			break;
		case R.id.rlStandardWeight:
			// 标准体重计算
			startActivity(new Intent(getActivity(), StandardWeightActivity.class));
			break;
		case R.id.rlGame2048Btn:
			// 2048游戏
			startActivity(new Intent(getActivity(), com.zendeza.android.game2048.MainActivity.class));
			break;
		case R.id.rlGameBrainBtn:
			// 记忆游戏
			startActivity(new Intent(getActivity(), GameBrainActivity.class));
			break;
		case R.id.rlGameCrazyCat:
			// CrazyCat游戏
			startActivity(new Intent(getActivity(), com.zendeza.android.gamecrazycat.MainActivity.class));
			break;
		case R.id.rlGameFlappyBird:
			// FlappyBird游戏
			startActivity(new Intent(getActivity(), com.zendeza.android.flappybird.MainActivity.class));
			break;
		case R.id.rlGameBrainTest:
			// 脑力测试
			startActivity(new Intent(getActivity(), com.zendeza.android.braintest.MainActivity.class));
			break;
		case R.id.rlFeedbackBtn:
			// 用户反馈
			startActivity(new Intent(getActivity(), FeedBackActivity.class));
			break;
		// Any other clicked id, including views with no id, falls through here and has no effect.
		default:
			break;
		}
	}

}

/*
 * Main screen: a TabActivity whose four tabs (jokes, pictures, GIFs and more) each run their own
 * activity. The tabs are switched by four custom bottom buttons. onCreate records network
 * availability in ParamGlobal.netConnect, offers an update when the server version is newer, and
 * makes the joke channel the current ParamGlobal.channel_select. It then builds the tab intents,
 * the tabs and the button views in that order. Button clicks keep mCurTabId, the bottom icons and
 * ParamGlobal.channel_select in step with the tab that is shown. The back key opens an exit dialog
 * whose confirm button kills the process.
 */
package com;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;

import global.CustomToast;
import global.ParamGlobal;

import login.LoginActivity;
import login.UserInfoActivity;
import login.model.LoginModel;

import updateVersion.service.UpdateService;
import updateVersion.upgrade.MyApplication;

/**
 * 程序主界面类
 */
public class BottomActivity extends TabActivity implements View.OnClickListener
{

	private Button setuploing;
	private Button myCommentBtn;// 我的评论
	private Button myTieZiBtn;// 我的帖子
	private Button mySetUpBtn;// 设置
	private Button mySaveBtn;// 我的收藏
	private Button myExitBtn;// 退出
	ImageView mBut1, mBut2, mBut3, mBut4;
	/**
	 * Starts at channel1, matching the first tab added, so tapping channel1 first does nothing.
	 */
	int mCurTabId = R.id.channel1;
	/**
	 * Static so that other screens can switch tabs through setCurrentTabByTag.
	 */
	public static TabHost mTabHost;

	/** 各个Tab对应的Intent */
	Intent mCrossTalkIntent, mPicIntent, mGifIntent, mSettingIntent;
	public static String TAB_CROSSTALK = "crosstalk";// 段子
	public static String TAB_PICTURE = "pictrue";// 图片
	public static String TAB_GIF = "gif";// 动图
	public static String TAB_SETTING = "setting";// 设置

	PopupWindow popupWindow;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Title removal must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_menu);

		// 检查网络是否连接
		if (checkNetWorkStatus())
		{
			ParamGlobal.netConnect = true;
		}
		else
		{
			ParamGlobal.netConnect = false;
		}
		// 检查程序是否需要更新
		checkVersion();
		/** 默认打开程序是笑话模块 */
		ParamGlobal.channel_select = ParamGlobal.channel_cross_talk;
		// prepareIntent has to run before setupIntent, because the tab specs take these intents as
		// their content.
		prepareIntent();
		setupIntent();
		prepareView();

	}

	/** 准备好控件 */
	private void prepareView()
	{
		mBut1 = (ImageView) findViewById(R.id.imageView1);
		mBut2 = (ImageView) findViewById(R.id.imageView2);
		mBut3 = (ImageView) findViewById(R.id.imageView3);
		mBut4 = (ImageView) findViewById(R.id.imageView4);
		findViewById(R.id.channel1).setOnClickListener(this);
		findViewById(R.id.channel2).setOnClickListener(this);
		findViewById(R.id.channel3).setOnClickListener(this);
		findViewById(R.id.channel4).setOnClickListener(this);// 设置或更多
	}

	/** 初始化各个显示视图 */
	private void prepareIntent()
	{
		mCrossTalkIntent = new Intent(this, CrossTalkActivity.class);
		mPicIntent = new Intent(this, PicActivity.class);
		mGifIntent = new Intent(this, GifActivity.class);
		mSettingIntent = new Intent(this, MoreActivity.class);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean flag;
		// Only the first down event of a back press opens the dialog, and super is not called for
		// it; other keys and events go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			flag=false;
			dialog();
		}
		else
		{
			flag =super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * 退出程序的方式
	 */
	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("每天开心福利社,明天还要来哦~");
		builder.setTitle("退出开心福利社");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Killing the app's own process ends all of its activities at once, not just this
				// one.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/** 使用Tab标签，由四个Tab标签组成 */
	private void setupIntent()
	{
		mTabHost = getTabHost();

		// Labels are empty, so each tab shows only its icon; the tags are the TAB_ constants used
		// by setCurrentTabByTag.
		mTabHost.addTab(buildTabSpec(TAB_CROSSTALK, "", R.drawable.duanzi2, mCrossTalkIntent));// 笑话
		mTabHost.addTab(buildTabSpec(TAB_PICTURE, "", R.drawable.pic2, mPicIntent));// 美图
		mTabHost.addTab(buildTabSpec(TAB_GIF, "", R.drawable.dongtu2, mGifIntent));// gif

		mTabHost.addTab(buildTabSpec(TAB_SETTING, "", R.drawable.more2, mSettingIntent));// 设置

		TabWidget tabWidget = mTabHost.getTabWidget();
		if (tabWidget.getChildCount() > 0)
		{
			// The first tab's layout height is stored in ParamGlobal.TAB_HEIGHT; it may be a
			// LayoutParams constant such as MATCH_PARENT rather than a pixel size.
			final View tab = tabWidget.getChildAt(0);
			final LayoutParams lp = tab.getLayoutParams();
			ParamGlobal.TAB_HEIGHT = lp.height;
		}
	}

	/** 构建Tab标签，设置tag，title，图标和对应的视图 */
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, final int resIcon, final Intent content)
	{
		return mTabHost.newTabSpec(tag).setIndicator(resLabel, getResources().getDrawable(resIcon)).setContent(content);
	}

	/** 使用在其他视图中 */
	public static void setCurrentTabByTag(String tab)
	{
		// mTabHost is null until a BottomActivity has run setupIntent, so a call made earlier
		// throws a NullPointerException.
		mTabHost.setCurrentTabByTag(tab);
	}

	/** 点击事件的响应 */
	@Override
	public void onClick(View v)
	{
		// A second tap on the current channel returns early, so its icon and any toast stay as
		// they are.
		if (mCurTabId == v.getId())
		{
			return;
		}
		// Each icon is first reset to its default drawable, and then the switch gives only the
		// clicked channel its alternate drawable.
		mBut1.setImageResource(R.drawable.duanzi2);
		mBut2.setImageResource(R.drawable.pic2);
		mBut3.setImageResource(R.drawable.dongtu2);
		mBut4.setImageResource(R.drawable.more1);
		int id = v.getId();
		if (mCurTabId < id)
		{
		}
		// A toast still showing from the previous channel is removed before switching.
		CustomToast.destroyToast();/** 销毁已显示的Toast */
		switch (id)
		{
		case R.id.channel1:
			/** 段子 */
			ParamGlobal.channel_select = ParamGlobal.channel_cross_talk;
			mTabHost.setCurrentTabByTag(TAB_CROSSTALK);
			mBut1.setImageResource(R.drawable.duanzi1);
			break;
		case R.id.channel2:
			/** 美图 */
			ParamGlobal.channel_select = ParamGlobal.channel_pic;
			mTabHost.setCurrentTabByTag(TAB_PICTURE);
			mBut2.setImageResource(R.drawable.pic1);
			break;
		case R.id.channel3:
			/** gif */
			ParamGlobal.channel_select = ParamGlobal.channel_gif;
			mTabHost.setCurrentTabByTag(TAB_GIF);
			mBut3.setImageResource(R.drawable.dongtu1);
			break;
		// The more tab leaves ParamGlobal.channel_select at the last content channel chosen.
		case R.id.channel4:
			/** 设置 */
			mTabHost.setCurrentTabByTag(TAB_SETTING);
			mBut4.setImageResource(R.drawable.more2);
			break;
		default:
			break;
		}

		// Stored after the switch, so even an id not in the switch becomes current and blocks
		// repeat taps.
		mCurTabId = id;
	}

	/**
	 * 初始化设置弹出窗口
	 */
	private void initPopupWindow()
	{
		// Builds a full-width, content-height popup from setup_layout that takes focus; all six of
		// its buttons share one SetBtnListner for both clicks and touches.
		view = LayoutInflater.from(this).inflate(R.layout.setup_layout, null, false);
		// A background drawable is set so outside touches can dismiss the popup.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		setuploing = (Button) view.findViewById(R.id.setuploing);
		myCommentBtn = (Button) view.findViewById(R.id.setup_pinlun);
		myTieZiBtn = (Button) view.findViewById(R.id.setup_tiezi);
		mySetUpBtn = (Button) view.findViewById(R.id.setup_shezhi);
		mySaveBtn = (Button) view.findViewById(R.id.setup_shoucang);
		myExitBtn = (Button) view.findViewById(R.id.setup_tuichu);

		SetBtnListner setBtnListner = new SetBtnListner();
		setuploing.setOnClickListener(setBtnListner);
		setuploing.setOnTouchListener(setBtnListner);
		myCommentBtn.setOnClickListener(setBtnListner);
		myCommentBtn.setOnTouchListener(setBtnListner);
		myTieZiBtn.setOnClickListener(setBtnListner);
		myTieZiBtn.setOnTouchListener(setBtnListner);
		mySetUpBtn.setOnClickListener(setBtnListner);
		mySetUpBtn.setOnTouchListener(setBtnListner);
		mySaveBtn.setOnClickListener(setBtnListner);
		mySaveBtn.setOnTouchListener(setBtnListner);
		myExitBtn.setOnClickListener(setBtnListner);
		myExitBtn.setOnTouchListener(setBtnListner);
	}

	/**
	 * 设置PopupWindow选择项的回调
	 */
	class SetBtnListner implements View.OnClickListener, View.OnTouchListener
	{

		@Override
		public void onClick(View v)
		{
			// The popup is dismissed before any action runs, so it is gone when the next screen
			// opens.
			if (BottomActivity.this.popupWindow != null)
			{
				BottomActivity.this.popupWindow.dismiss();
			}

			switch (v.getId())
			{
			case R.id.setuploing:
				// 登录
				if (LoginModel.loginBoolean)
				{
					Intent intent = new Intent();
					intent.setClass(BottomActivity.this, UserInfoActivity.class);
					BottomActivity.this.startActivity(intent);
				}
				else
				{
					Intent b = new Intent();
					b.setClass(BottomActivity.this, LoginActivity.class);
					BottomActivity.this.startActivity(b);
				}
				break;
			case R.id.setup_pinlun:
				// 我的评论
				Toast.makeText(BottomActivity.this, "功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
				break;
			case R.id.setup_tiezi:
				// 我的帖子
				Toast.makeText(BottomActivity.this, "功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
				break;
			case R.id.setup_shezhi:
				// 设置
				Toast.makeText(BottomActivity.this, "功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
				break;
			case R.id.setup_shoucang:
				// 收藏
				Toast.makeText(BottomActivity.this, "功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
				break;
			case R.id.setup_tuichu:
				// 退出
				android.os.Process.killProcess(android.os.Process.myPid());
				break;

			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event){
			// Returning false leaves the touch unconsumed, so clicks still reach onClick.
			return false;
		}
	}

	public void checkVersion()
	{
		MyApplication app = (MyApplication) this.getApplication();
		// The update dialog appears only when the server version number is larger than the local
		// one; equal numbers show nothing.
		if (app.localVersion < app.serverVersion)
		{
			// 发现新版本
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.").setPositiveButton("更新", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// 开启更新服务UpdateService
					Intent updateIntent = new Intent(BottomActivity.this, UpdateService.class);
					// The app name is passed to UpdateService as the "app_name" extra.
					updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
					startService(updateIntent);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			alert.create().show();
		}
	}

	/**
	 * @return boolean 检查网络是否连接
	 */
	private boolean checkNetWorkStatus()
	{
		boolean netStatus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no active network gives false; otherwise the result is that network's
		// isAvailable().
		if (cwjManager.getActiveNetworkInfo() != null)
		{
			netStatus = cwjManager.getActiveNetworkInfo().isAvailable();
		}

		return netStatus;
	}

}

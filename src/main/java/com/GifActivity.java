/*
 * Hosts two tabs, each running its own list activity, and switches between them through two custom
 * image buttons that swap their icons. On creation it checks connectivity and stores the result in
 * ParamGlobal.netConnect, then builds the tab intents, adds the tabs and wires up the buttons.
 * Each tab change also sets ParamGlobal.child_channel_select. A submit button opens the submission
 * screen for a logged-in user; otherwise it shows a dialog that can lead to the login screen.
 */
package com;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

import com.jalsavan.imgtxt.R;

import global.CustomToast;
import global.ParamGlobal;
import global.QQCount;

import login.LoginActivity;
import login.model.LoginModel;

import secondActivity.SubmitDraftActivity;

/**
 * GIF 频道，最热/最新 两个标签
 */

public class GifActivity extends TabActivity implements View.OnClickListener {
	/**
	 * Static so that setCurrentTabByTag can switch tabs from elsewhere; it is set in setupIntent,
	 * so that method must run first.
	 */
	public  static TabHost mTabHost;
	public static String ZUI_HUORE = "huore";// 最热 标签
	public static String ZUI_XINXIAN = "xianxian";// 最新切换标签
	Intent zuiHuoreIntent, zuiXinxianIntent;
	/**
	 * The tab currently shown; clicks on it are ignored.
	 */
	int mCurTabId = R.id.tab_left;
	ImageView leftBtn,rightBtn;
	
	ImageButton tgBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_layout);

	
		
		
		// Checked once per creation. The child list activities read ParamGlobal.netConnect and do
		// not check again.
		if (checkNetWorkStatus()) {
			// 网络可用

				ParamGlobal.netConnect=true;
				
				

		} else {
			ParamGlobal.netConnect=false;
		}

		
	
		QQCount.onActivityOpen(GifActivity.this, "gif_id");

		// 2 marks the left tab and 1 the right; onClick updates it on each switch.
		ParamGlobal.child_channel_select=2;
		// The intents must exist before setupIntent builds tab specs from them.
		prepareIntent();
		setupIntent();
		prepareView();

	}

	private void prepareView() {
		leftBtn = (ImageView) findViewById(R.id.tab_left);
		rightBtn = (ImageView) findViewById(R.id.tab_right);
		tgBtn=(ImageButton) findViewById(R.id.tougaopic);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		tgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Reads the global login flag set by the login module.
				if (LoginModel.loginBoolean) {
					Intent tougaoIntent=new Intent(GifActivity.this,
							SubmitDraftActivity.class);
					startActivity(tougaoIntent);
				} else {
					AlertDialog.Builder b = new AlertDialog.Builder(GifActivity.this);
					b.setMessage("亲，登陆或者注册之后才能投稿!");
					b.setTitle("提示");

					b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent=new Intent(GifActivity.this,
									LoginActivity.class);
							startActivity(intent);
							
						}
					});
					
					b.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
			
					AlertDialog ad = b.create();
			
					ad.show();
					
				}
				
				
					
	
				
			}
		});
	
	}

	private void prepareIntent() {

		zuiHuoreIntent = new Intent(this, Gif_HottestActivity.class);
			zuiXinxianIntent = new Intent(this, Gif_FreshestActivity.class);
	
	}

	private void setupIntent() {
		this.mTabHost = getTabHost();
		// The first tab added is shown first, which is why it starts with its "0" icon and the
		// other tab with its "1" icon.
		mTabHost.addTab(buildTabSpec(ZUI_HUORE, "", R.drawable.zuihuore0,
				zuiHuoreIntent));

		
		mTabHost.addTab(buildTabSpec(ZUI_XINXIAN, "", R.drawable.zuixinxian1,
				zuiXinxianIntent));
		

	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon,
			final Intent content) {
		// The label is empty, so each tab indicator shows only its icon.
		return this.mTabHost
				.newTabSpec(tag)
				.setIndicator(resLabel, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	public static void setCurrentTabByTag(String tab) {
		mTabHost.setCurrentTabByTag(tab);

	}

	@Override
	public void onClick(View v) {
		// mCurTabId starts as R.id.tab_left, the tab shown first. Both icons are reset to the "1"
		// image, then the chosen tab gets its "0" image, matching the initial icons.
		if (mCurTabId != v.getId()) { // 同一标签无需多次加载
			CustomToast.destroyToast();			
			leftBtn.setImageResource(R.drawable.zuihuore1);
			rightBtn.setImageResource(R.drawable.zuixinxian1);
			
			int checkedId = v.getId();
			if (mCurTabId < checkedId) {

			}
			
			switch (checkedId) {

			case R.id.tab_left:
				ParamGlobal.child_channel_select=2;
				mTabHost.setCurrentTabByTag(ZUI_HUORE);
				leftBtn.setImageResource(R.drawable.zuihuore0);
				break;
			
			case R.id.tab_right:
				ParamGlobal.child_channel_select=1;
				mTabHost.setCurrentTabByTag(ZUI_XINXIAN);
				rightBtn.setImageResource(R.drawable.zuixinxian0);
				break;
			
			}


			// Remembered so that a repeat click on the same tab does nothing.
			mCurTabId = checkedId;

		}
	}
	/**
	 * 判断网络是否可用
	 */
	private boolean checkNetWorkStatus() {
		boolean netStatus = false;
		// 检查网络连接

		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network the method returns false; otherwise it returns that network's
		// availability.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netStatus = cwjManager.getActiveNetworkInfo().isAvailable();
		}

		return netStatus;

	}

	}

/*
 * Hosts two child screens as tabs, a "hottest" list and a "freshest" list, and switches between
 * them when one of two image views is tapped. It also has a submit button that opens the draft
 * screen for a logged-in user, or otherwise offers to open the login screen. On creation it sets
 * the shared channel selection to 2 and stores whether a network is available in a global flag
 * that the child screens read. The tab host is kept in a static field, so setCurrentTabByTag can
 * be called from elsewhere once onCreate has run.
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
import android.view.View.OnClickListener;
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

public class CrossTalkActivity extends TabActivity implements OnClickListener{
	Intent zuiHuoreIntent;
	Intent zuiXinxianIntent;
	public static TabHost mTabHost;
	public static String  ZUI_HUORE ="huore";
	public static String  ZUI_XINXIAN ="xianxian";
	ImageView leftBtn,rightBtn;
	ImageButton tgBtn;
	/**
	 * Starts as the left tab because the first tab added is the one shown at first; a tap on the
	 * left image before any other tap is ignored.
	 */
	int mCurTabId = R.id.tab_left;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.title_layout);
		ParamGlobal.child_channel_select = 2;
		QQCount.onActivityOpen(this, "cross_talk");
		// Checked only once, at creation, so the flag does not track later changes in
		// connectivity.
		if (checkNetWorkStatus() == true) {
			ParamGlobal.netConnect = true;
		} else {
			ParamGlobal.netConnect = false;
		}
		// The intents must exist before the tabs are built from them.
		prepareIntent();
		setupIntent();
		prepareView();
	}

	private void prepareView() {
		leftBtn = (ImageView) findViewById(R.id.tab_left);
		rightBtn = (ImageView) findViewById(R.id.tab_right);
		tgBtn = (ImageButton) findViewById(R.id.tougaopic);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		tgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Posting requires a login; otherwise a dialog lets the user go to the login
				// screen or cancel.
				if(LoginModel.loginBoolean){
					Intent tougaoIntent = new Intent(CrossTalkActivity.this,SubmitDraftActivity.class);
					startActivity(tougaoIntent);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(CrossTalkActivity.this);
					builder.setMessage("亲，登陆或者注册之后才能投稿!");
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(CrossTalkActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}				
			}
		});
	}

	private void prepareIntent() {
		zuiHuoreIntent = new Intent(this, CrossTalkHottestActivity.class);
		zuiXinxianIntent = new Intent(this, CrossTalkFreshestActivity.class);
	}

	private void setupIntent() {
		mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(ZUI_HUORE,"",R.drawable.zuihuore0,zuiHuoreIntent));
		mTabHost.addTab(buildTabSpec(ZUI_XINXIAN,"", R.drawable.zuixinxian1,zuiXinxianIntent));
	}
    /**
     * The label is passed as an empty string, and the icon drawable is looked up from the given
     * resource id.
     */
    private TabHost.TabSpec buildTabSpec(String tag, String resLabel,int resIcon, final Intent content) {
    	return mTabHost.newTabSpec(tag).setIndicator(resLabel, getResources().getDrawable(resIcon)).setContent(content);
    }
    
    /**
     * Needs mTabHost to have been set by onCreate; until then the static field is null.
     */
    public static void setCurrentTabByTag(String tab){
    	mTabHost.setCurrentTabByTag(tab);
    }

	public void onClick(View v) {
		// A tap on the tab that is already current does nothing.
		if (mCurTabId != v.getId()) {
			CustomToast.destroyToast();
			// Both images are first reset to the unselected look, then the chosen side is switched
			// to its selected image.
			leftBtn.setImageResource(R.drawable.zuihuore1);
			rightBtn.setImageResource(R.drawable.zuixinxian1);
			int checkedId = v.getId();
			if(mCurTabId<checkedId){
			}
			switch (checkedId) {
			case R.id.tab_left:
				// The left tab sets channel selection 2 and the right tab sets 1, the same value
				// that onCreate sets for the initial left tab.
				ParamGlobal.child_channel_select = 2;
				mTabHost.setCurrentTabByTag(ZUI_HUORE);
				leftBtn.setImageResource(R.drawable.zuihuore0);
				break;
			case R.id.tab_right:
				ParamGlobal.child_channel_select = 1;
				mTabHost.setCurrentTabByTag(ZUI_XINXIAN);
				rightBtn.setImageResource(R.drawable.zuixinxian0);
				break;
			}
			mCurTabId = checkedId;
		}
	}

	private boolean checkNetWorkStatus() {
		boolean netStatus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns false when there is no active network, and otherwise reports whether that
		// network is available.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netStatus = cwjManager.getActiveNetworkInfo().isAvailable();
		}

		return netStatus;
	}
}

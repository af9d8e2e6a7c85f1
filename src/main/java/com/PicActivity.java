/*
 * Hosts two tabs, PicHottestActivity and PicFreshestActivity, inside a TabActivity, with two image
 * views acting as the tab switch. onCreate records network availability in ParamGlobal, logs the
 * open through QQCount and sets child_channel_select to 2 to match the left tab. It then calls
 * prepareIntent, setupIntent and prepareView in that order. The submit button opens
 * SubmitDraftActivity when logged in; otherwise it shows a dialog that can lead to LoginActivity.
 */
package com;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class PicActivity extends TabActivity implements View.OnClickListener {

	
	/**
	 * Static, so setCurrentTabByTag can switch tabs without an instance; it is null until
	 * setupIntent runs, and afterwards it refers to the most recently created instance's host.
	 */
	public static TabHost mTabHost;

	public static String ZUI_HUORE = "huore";
	public static String ZUI_XINXIAN = "xianxian";
	
	
	Intent zuiHuoreIntent;
	Intent zuiXinxianIntent;
	ImageView leftBtn;
	ImageView rightBtn;
	ImageButton tgBtn;
	
	/**
	 * Starts as the left tab's id because the first tab added is the one shown, so tapping the
	 * left button first does nothing.
	 */
	int mCurTabId = R.id.tab_left;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_layout);

		if(checkNetWorkStatus()){
			ParamGlobal.netConnect = true;
		}else{
			ParamGlobal.netConnect = false;
		}
		
		QQCount.onActivityOpen(this, "pic_id");
		ParamGlobal.child_channel_select = 2;
		// Order matters: buildTabSpec reads both intents from prepareIntent and mTabHost from
		// setupIntent.
		prepareIntent();
		setupIntent();
		prepareView();
	}

	private void prepareView() {
		leftBtn = (ImageView)findViewById(R.id.tab_left);
		rightBtn = (ImageView)findViewById(R.id.tab_right);
		 tgBtn = (ImageButton) findViewById(R.id.tougaopic);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		 tgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(LoginModel.loginBoolean){
						Intent tougaoIntent = new Intent(PicActivity.this, SubmitDraftActivity.class);
						startActivity(tougaoIntent);
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(PicActivity.this); 
						builder.setMessage("亲，登陆或者注册之后才能投稿!");
						builder.setTitle("提示");
		                builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() { 
		                    @Override 
		                    public void onClick(DialogInterface dialog, int which) { 
		                    	dialog.dismiss();
		                    	Intent intent = new Intent(PicActivity.this, LoginActivity.class);
								startActivity(intent);
		                    } 
		                }); 
		                builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() { 
		                    @Override 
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
		zuiHuoreIntent = new Intent(this, PicHottestActivity.class);
		zuiXinxianIntent = new Intent(this, PicFreshestActivity.class);
	}

	private void setupIntent() {
		mTabHost = this.getTabHost();
		// The first tab added is displayed initially, so its icon uses the selected variant
		// zuihuore0 and the other tab uses zuixinxian1.
		mTabHost.addTab(buildTabSpec(ZUI_HUORE, "", R.drawable.zuihuore0, zuiHuoreIntent));
		mTabHost.addTab(buildTabSpec(ZUI_XINXIAN, "", R.drawable.zuixinxian1, zuiXinxianIntent));

		
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, final int resIcon, final Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(resLabel, getResources().getDrawable(resIcon)).setContent(content);
	}
	public static void setCurrentTabByTag(String tab) {
		mTabHost.setCurrentTabByTag(tab);
	}
	@Override
	public void onClick(View v) {
		  // Taps on the current tab are ignored. For a new tab, both images are reset to their
		  // unselected variants and the chosen one is then marked selected; left sets
		  // child_channel_select to 2 and right sets it to 1.
		  if (mCurTabId != v.getId()) {  
			  CustomToast.destroyToast();
			  leftBtn.setImageResource(R.drawable.zuihuore1);
			  rightBtn.setImageResource(R.drawable.zuixinxian1);
			  int checkedId = v.getId();
	            if (mCurTabId < checkedId) {  
	               
	            }  
	        	switch (checkedId) {
	        	case R.id.tab_left:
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
	
	/**
	 * Returns true only when there is an active network that reports itself available; with no
	 * active network it returns false.
	 */
	private boolean   checkNetWorkStatus(){          

		  boolean  result = false;   
		  ConnectivityManager cm = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE); 
		  NetworkInfo netinfo = cm.getActiveNetworkInfo(); 
		  if (netinfo != null)  {    
			   result = cm.getActiveNetworkInfo().isAvailable();     
		  }     
		  return result; 
		}
}

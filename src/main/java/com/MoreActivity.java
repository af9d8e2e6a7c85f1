/*
 * Builds the account and settings screen: it shows login state from LoginModel.loginBoolean and a
 * stored nickname, swaps the login and view-info buttons, saves the image-loading toggle and
 * routes taps to other activities. onCreate wires the views and registers MyBroadcastReceiver for
 * the logout action. When a logout broadcast arrives, the receiver resets the header, unregisters
 * itself and sets br to null, so onDestroy does not unregister it a second time. The clear-cache
 * dialog deletes the database and an external "data" folder, sets ParamGlobal.deleteBool and
 * broadcasts a delete notice.
 */
package com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalsavan.imgtxt.R;

import dataObj.DBHelper;

import global.ParamGlobal;
import global.SettingUtils;

import java.io.File;

import login.LoginActivity;
import login.UserInfoActivity;
import login.model.LoginModel;

import secondActivity.MyPublishActivity;
import secondActivity.MySaveActivity;

public class MoreActivity extends Activity implements View.OnClickListener{
	
	
	/**
	 * Static, so every instance shares it; it is recomputed in onCreate and cleared by the logout
	 * receiver, and it is passed to init to choose which header button shows.
	 */
	private static Boolean button_Show = false;
	LinearLayout userInfoLayout;
	TextView userNameTextView;
	ImageButton loginButton;
	ImageButton lookButton;
	 /**
	  * Null once a logout broadcast has unregistered it; onDestroy checks this before
	  * unregistering.
	  */
	 MyBroadcastReceiver br;
	 
	LinearLayout myPublishLayout;
	LinearLayout mySaveLayout;
	LinearLayout myCheckLayout;
	ToggleButton myLoadToggle;
	ToggleButton myNightToggle;
	LinearLayout myDeleteLayout;
	
	LinearLayout mySuggestLayout;
	LinearLayout myAboutLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Window features must be requested before setContentView, otherwise Android throws, so
		 // this line has to stay first.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_layout);
		
		userInfoLayout = (LinearLayout)findViewById(R.id.more_userInfo);
		userNameTextView = (TextView)findViewById(R.id.more_user_nick);
		 loginButton = (ImageButton)findViewById(R.id.now_login);
		  lookButton = (ImageButton)findViewById(R.id.look_info);
		// When logged in, the nickname is read from preferences; otherwise placeholder text is
		// shown and only the login button is made visible.
		if(LoginModel.loginBoolean){
			initNickText();
			button_Show = true;
		}else{
			userNameTextView.setText("未登录");
			button_Show = false;
		}
		init(button_Show);
		// The receiver stays registered until a logout broadcast removes it or the activity is
		// destroyed, whichever comes first.
		IntentFilter filter=new IntentFilter("com.exitLogin.mybroadcast");
		      br=new MyBroadcastReceiver();
		  
		registerReceiver(br,filter);   
		
		myPublishLayout = (LinearLayout)findViewById(R.id.more_my_publish);
		mySaveLayout = (LinearLayout)findViewById(R.id.more_my_save);
		myCheckLayout = (LinearLayout)findViewById(R.id.more_my_check);
		myLoadToggle = (ToggleButton)findViewById(R.id.more_my_load);
		myNightToggle = (ToggleButton)findViewById(R.id.more_my_night);
		myDeleteLayout = (LinearLayout)findViewById(R.id.more_my_delete);
		mySuggestLayout = (LinearLayout)findViewById(R.id.more_my_suggest);
		myAboutLayout = (LinearLayout)findViewById(R.id.more_my_about);
		
		// The saved value is applied before the listener is attached, so setting the initial state
		// does not write the preference back.
		boolean selectBool = SettingUtils.get(getApplicationContext(), "load_type", false);
		myLoadToggle.setChecked(selectBool);
		myLoadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingUtils.set(getApplicationContext(), "load_type", isChecked);
			}
		});
		// Changing this toggle only shows a toast; no preference is stored.
		myNightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Toast.makeText(MoreActivity.this, "功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
			}
		});
		
		
		// Every view listed here is dispatched by its id in onClick.
		userInfoLayout.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		lookButton.setOnClickListener(this);
		myPublishLayout.setOnClickListener(this);
		mySaveLayout.setOnClickListener(this);
		myCheckLayout.setOnClickListener(this);
		myDeleteLayout.setOnClickListener(this);
		mySuggestLayout.setOnClickListener(this);
		myAboutLayout.setOnClickListener(this);
	}
	/**
	 * With true (logged in), the view-info button shows and the login button hides; with false it
	 * is the reverse. INVISIBLE keeps each button's layout space, so the header does not shift.
	 */
	private void init(Boolean showBoolean){
		if(!showBoolean){
			loginButton.setVisibility(View.VISIBLE);
			lookButton.setVisibility(View.INVISIBLE);
		}else{
			loginButton.setVisibility(View.INVISIBLE);
			lookButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The login type stored in "login_info" selects both the preferences file and the key: own
	 * account uses "login_nick", QQ uses "nickname" and Weibo uses "screen_name". An empty or
	 * unknown type leaves the text as the layout set it, and a missing key yields an empty name.
	 */
	private void initNickText(){
		SharedPreferences loginInfo = this.getSharedPreferences("login_info",
				Activity.MODE_PRIVATE);
		String loginType = loginInfo.getString("login", "");
		
		if (loginType.equals(ParamGlobal.OUR_TYPEString)) {
			String nameString = loginInfo.getString("login_nick", "");
			userNameTextView.setText(nameString);
		} else if (loginType.equals(ParamGlobal.QQ_TYPEString)) {
			SharedPreferences userInfo = getSharedPreferences(
					"qq_back_user_info", Context.MODE_PRIVATE);
			String nameString = userInfo.getString("nickname", "");
			userNameTextView.setText(nameString);
		}else if (loginType.equals(ParamGlobal.WEIBO_TYPEString)) {
			SharedPreferences sinaInfo = getSharedPreferences(
					"weibo_back_user_info", Activity.MODE_PRIVATE);
			 String nameString = sinaInfo.getString("screen_name", "");
			 userNameTextView.setText(nameString);
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		int checkId = v.getId();
		switch(checkId){
		case R.id.more_userInfo:
			if(LoginModel.loginBoolean){
			 intent = new Intent();
			 intent.setClass(MoreActivity.this, UserInfoActivity.class);
			startActivity(intent);
			}else{
				intent = new Intent();
				intent.setClass(MoreActivity.this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.now_login:
			 intent = new Intent();
			 intent.setClass(MoreActivity.this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.look_info:
			 intent = new Intent();
			 intent.setClass(MoreActivity.this, UserInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.more_my_publish:
			if(LoginModel.loginBoolean){
			intent = new Intent();
			intent.setClass(MoreActivity.this, MyPublishActivity.class);
			startActivity(intent);
			}else{
				intent = new Intent();
				intent.setClass(MoreActivity.this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.more_my_save:
			if(LoginModel.loginBoolean){
			intent = new Intent();
			intent.setClass(MoreActivity.this, MySaveActivity.class);
			startActivity(intent);
			}else{
				intent = new Intent();
				intent.setClass(MoreActivity.this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.more_my_check:
			Toast.makeText(MoreActivity.this, "功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.more_my_delete:
			alertDeleteTip();
			break;
		case R.id.more_my_suggest:
			Intent suggestIntent = new Intent(MoreActivity.this, SuggestActivity.class);
			startActivity(suggestIntent);
			break;
		case R.id.more_my_about:
			Intent aboutIntent = new Intent(MoreActivity.this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		}
	}
	
	 
	/**
	 * The positive button deletes the database through DBHelper, deletes the external data folder
	 * recursively, sets ParamGlobal.deleteBool and broadcasts "com.example.action.mybroadcast"
	 * with delete=true for other screens. The negative button only dismisses the dialog.
	 */
	private void alertDeleteTip(){
		 Dialog alertDialog = new AlertDialog.Builder(this).
			        setTitle("删除缓存数据").
			        setMessage("您确定删除缓存数据吗？").
			        setIcon(R.drawable.thumb_avatar).
			        setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DBHelper help = new DBHelper(getApplicationContext());
							help.deleteDatabase(getApplicationContext());

							// The path is the external storage root plus the separator plus
							// "data", for example "<root>/data".
							File file = new File(
									android.os.Environment
											.getExternalStorageDirectory()
											.toString()
											+ java.io.File.separator
											+ "data");
							delete(file);
							ParamGlobal.deleteBool = true;
							Intent broadIntent = new Intent("com.example.action.mybroadcast");
							broadIntent.putExtra("delete", true);
							sendBroadcast(broadIntent);
							
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).
			        create();
			    alertDialog.show();
	}
	
	/**
	 * Works depth-first: a file is deleted directly, while a directory has its children deleted
	 * before itself, because File.delete fails on a non-empty directory. A null listing is treated
	 * as empty, a path that does not exist is ignored and failed deletes go unreported.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();

			} else {
				for (int i = 0; i < files.length; i++) {
					delete(files[i]);
				}
				file.delete();
			}
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		// The receiver is still registered unless a logout already removed it.
		if (br != null) {
			unregisterReceiver(br);
		}
		super.onDestroy();
	}

	/**
	 * Inner class, so it can update the activity's views and clear the br field.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
			
		   @Override
		   public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (action.equals("com.exitLogin.mybroadcast")) {
		    	Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// getBoolean returns false when the key is missing, so only an explicit true
					// resets the screen.
					Boolean exitLogin = bundle.getBoolean("exitLogin");
					if (exitLogin) {
						userNameTextView.setText("未登录");
						// Setting br to null stops onDestroy from unregistering again, which would
						// throw IllegalArgumentException.
						unregisterReceiver(br);
						br = null;
						button_Show = false;
						init(button_Show);
					}

				}
		    }
		   }
		  }
}

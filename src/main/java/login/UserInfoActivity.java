/*
 * Profile screen that shows the signed-in user's nickname, avatar and linked platforms, and starts
 * linking or sign-out. onCreate fills the view in three passes. initBindIcon hides both platform
 * icons, initNickText picks the name and avatar from the preferences of the current login type,
 * and splitBind sets the icons from LoginModel.open_platform_binding. Linking QQ reuses the
 * inherited login() with open_bind set. Signing out clears the stored sessions, resets the static
 * login flags and broadcasts the exit.
 */
package login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;

import getBitmap.AsyncImageLoader;

import global.ParamGlobal;

import jsonToListmap.JsonUtils;

import login.model.LoginModel;

public class UserInfoActivity extends QqActivity implements View.OnClickListener {
	ImageButton backButton;//返回
	LinearLayout weiboBindButton;//跳转到微博用户绑定界面
	LinearLayout qqBindButton;//qq用户绑定
	ImageView headImageView;
	TextView nickTextView;
	ImageView qqImageView;
	ImageView weiboImageView;
    ImageButton exitLoginButton;
    /**
     * Loads avatar images and caches them as files under the app cache directory.
     */
    AsyncImageLoader loader;
    /**
	 * 保存绑定信息
	 */
    public String sinaBind;
    /**
     * Together with sinaBind, these hold the parts of the binding string in order; they stay null
     * until splitBind finds a string longer than two characters.
     */
    public String qqBind;
    public String qqHome;
	public String  qqWeibo;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	//去掉标题栏
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title-bar request above must come before setContentView below, since the platform
		// does not accept window features once content is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		
		loader = new AsyncImageLoader(this.getApplicationContext());
		loader.setCache2File(true);
		loader.setCachedDir(getCacheDir().getAbsolutePath());
		
		backButton = (ImageButton)findViewById(R.id.user_info_backbtn);
		backButton.setOnClickListener(this);
		headImageView = (ImageView)findViewById(R.id.user_info_head11);
		headImageView.setOnClickListener(this);
		qqImageView = (ImageView)findViewById(R.id.qq_bind_icon);
		weiboImageView = (ImageView)findViewById(R.id.weibo_bind_icon);
		initBindIcon();
		nickTextView = (TextView)findViewById(R.id.login_nick);
		// A name from login_nick_info is shown first; initNickText overwrites it when the login
		// type is one it handles.
		SharedPreferences loginInfo = getSharedPreferences("login_nick_info",Context.MODE_PRIVATE);
		String nickString = loginInfo.getString("login_nick", "");
		nickTextView.setText(nickString);
		initNickText();//昵称
		
		qqBindButton = (LinearLayout)findViewById(R.id.qqLayout_user_info);
		qqBindButton.setOnClickListener(this);
		weiboBindButton = (LinearLayout)findViewById(R.id.sinaLayout_user_info);
		weiboBindButton.setOnClickListener(this);
		exitLoginButton =(ImageButton)findViewById(R.id.exit_login);
		exitLoginButton.setOnClickListener(this);
		//分割绑定字符串
		splitBind();
	}
 /**
  * 拆分字符串
  */
	private void splitBind() {
		// Needs more than two characters, so an empty list such as [] is skipped and the icons
		// keep what initNickText set. The text must split into at least four comma-separated
		// parts; with the brackets removed, 1,0,0,0 gives sinaBind 1 and qqBind 0, showing only
		// the Weibo icon.
		if(!LoginModel.open_platform_binding.equals("")&&LoginModel.open_platform_binding.length()>2)
		{
			//去掉[
			String codeString = JsonUtils.zhengReplace("[", "", LoginModel.open_platform_binding);
			//去掉]
			codeString = JsonUtils.zhengReplace("]", "", codeString);
			String[] codeStrings = codeString.split(",");
		    sinaBind = codeStrings[0];
		     qqBind = codeStrings[1];
		    qqHome = codeStrings[2];
			qqWeibo = codeStrings[3];
			if(qqBind.equals("1"))
			{
				qqImageView.setVisibility(View.VISIBLE);
			}
			else {
				qqImageView.setVisibility(View.INVISIBLE);
			}
			if(sinaBind.equals("1"))
			{
				weiboImageView.setVisibility(View.VISIBLE);
			}
			else {
				weiboImageView.setVisibility(View.INVISIBLE);
			}
		}

	}
	/**
	 * 初始化绑定的图标
	 */
	private void initBindIcon() {
		qqImageView.setVisibility(View.INVISIBLE);
		weiboImageView.setVisibility(View.INVISIBLE);
	}
	private void initNickText() {
		SharedPreferences loginInfo=getSharedPreferences("login_info", Context.MODE_PRIVATE);
		String loginType = loginInfo.getString("login", "");
		// loginType comes from the login key written at sign-in; an unknown or empty type leaves
		// the name and avatar as they were.
		if(loginType.equals(ParamGlobal.OUR_TYPEString))//我们的用户登陆
		{
			String nameString = loginInfo.getString("login_nick", "");
			nickTextView.setText(nameString);
			headImageView.setBackgroundResource(R.drawable.thumb_avatar);
		}
		else if (loginType.equals(ParamGlobal.QQ_TYPEString)) 
		{
			SharedPreferences userInfo = getSharedPreferences("qq_back_user_info",Context.MODE_PRIVATE);
			String nameString = userInfo.getString("nickname", "");
			String urlString = userInfo.getString("figureurl", "");
			// The callback falls back to the default avatar whenever the download yields no
			// bitmap.
			loader.downloadImage(urlString, true, new AsyncImageLoader.ImageCallback() {
				
				@Override
				public void onImageLoaded(Bitmap bitmap, String imageUrl) {
					if(bitmap!=null)
					{
						headImageView.setImageBitmap(bitmap);
					}
					else {
						headImageView.setImageResource(R.drawable.thumb_avatar);
					}
					
				}
			});
			nickTextView.setText(nameString);
			qqImageView.setVisibility(View.VISIBLE);
		}
		else if (loginType.equals(ParamGlobal.WEIBO_TYPEString))
		{
			SharedPreferences userInfo = getSharedPreferences("weibo_back_user_info",Context.MODE_PRIVATE);
			String nameString = userInfo.getString("screen_name", "");
			String urlString = userInfo.getString("profile_image_url","");
			loader.downloadImage(urlString, true, new AsyncImageLoader.ImageCallback() {
				
				@Override
				public void onImageLoaded(Bitmap bitmap, String imageUrl) {
					if(bitmap!=null)
					{
						headImageView.setImageBitmap(bitmap);
					}
					else {
						headImageView.setImageResource(R.drawable.thumb_avatar);
					}
					
				}
			});
			nickTextView.setText(nameString);
			weiboImageView.setVisibility(View.VISIBLE);		
		}
	}
	/**
	 * 根据绑定更改图标显示
	 */
	private void changeBindIcon() {
		// Only turns icons on, never off, based on the qq and weibo flags kept in their own
		// preferences files.
		SharedPreferences qqBind=getSharedPreferences("qq_bind", Context.MODE_PRIVATE);
		SharedPreferences sinaBind=getSharedPreferences("sina_bind", Context.MODE_PRIVATE);
		int qqbind = qqBind.getInt("qq", 0);
		int weiboBind = sinaBind.getInt("weibo",0);
		if(qqbind==1)
		{
			qqImageView.setVisibility(View.VISIBLE);
		}
		if(weiboBind==1)
		{
			weiboImageView.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		int checkedId = v.getId();
		// The login type is read on every click to decide whether the tapped platform is already
		// the signed-in one.
		SharedPreferences loginInfo=getSharedPreferences("login_info",Context.MODE_PRIVATE);
		String loginType = loginInfo.getString("login", "");
		switch (checkedId) {
		case R.id.user_info_backbtn:
			finish();
			break;
		case R.id.sinaLayout_user_info:
			if(loginType.equals(ParamGlobal.WEIBO_TYPEString))
			{
				Toast.makeText(this, "亲，已经绑定该帐号了！", Toast.LENGTH_SHORT).show();
			}
			else {
				// Records that a Weibo link was requested before opening WeiboActivity; this
				// screen closes, so it is rebuilt when reopened.
				ParamGlobal.open_bind = ParamGlobal.sinaWeibo_platform;
				Intent intent = new Intent(this, WeiboActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.qqLayout_user_info:
			if(loginType.equals(ParamGlobal.QQ_TYPEString))
			{
				Toast.makeText(this, "亲，已经绑定该帐号了！", Toast.LENGTH_SHORT).show();
			}
			else {
				// With open_bind set to qq_platform, the inherited login listener sends a bind
				// request instead of a plain login request.
				ParamGlobal.open_bind = ParamGlobal.qq_platform;
				initTencent();
				login();
			}
			break;
		case R.id.exit_login://退出账号功能
			// finish() only schedules the close, so the rest of this case still runs: the login
			// screen starts and each listed session and profile file is wiped.
			finish();
			
		  Intent intent = new Intent(UserInfoActivity.this, LoginActivity.class);//跳转至登陆界面		 
		  startActivity(intent);
		  loginInfo.edit().clear().commit();//清除已经登陆的
		  SharedPreferences ourLoginInfo=getSharedPreferences("our_login_info",Context.MODE_PRIVATE);
	      ourLoginInfo.edit().clear().commit();//清除保存登陆名字
	      SharedPreferences bindLoginInfo = getSharedPreferences("bind_login_info", Context.MODE_PRIVATE);
	      bindLoginInfo.edit().clear().commit();//清除保存登陆数据
	      SharedPreferences ourLogin=getSharedPreferences("platform_login_info", Context.MODE_PRIVATE);
	      ourLogin.edit().clear().commit();
	      SharedPreferences userInfo = getSharedPreferences("qq_back_user_info",Context.MODE_PRIVATE);//qq
	      userInfo.edit().clear().commit();
	      SharedPreferences weiboUserInfo = getSharedPreferences("weibo_back_user_info",Context.MODE_PRIVATE);//weibo
	      weiboUserInfo.edit().clear().commit();
	      // The static flags are reset in memory as well, because they outlive this activity.
	      ParamGlobal.open_bind=0;//第三方绑定登陆标志
	      LoginModel.loginBoolean = false;//更改登陆标志为false	
	      //发送退出登陆的广播
	      Intent exitIntent = new Intent("com.exitLogin.mybroadcast");
	      // Receivers registered for com.exitLogin.mybroadcast can react to the sign-out through
	      // the exitLogin extra.
	      exitIntent.putExtra("exitLogin", true);
	      sendBroadcast(exitIntent);
	      ParamGlobal.exit_Login = true;
			break;
		default:
			break;
		}
	}
	/**
	 * Left empty, so login status messages from QqActivity are not shown on this screen.
	 */
	@Override
	public void showMessage(String msg) {
		
	}

}

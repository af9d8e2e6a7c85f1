/*
 * Presents share choices for a Content item passed in the "content" intent extra. Tapping the
 * background closes the screen, and the copy button puts the item's details on the clipboard. The
 * WeChat button hands the same extras to WeiXinShareActivity. The Weibo button builds a request
 * through initWeiboSDK, reqMsg and then the single- or multi-message builder, and the Weibo SDK
 * reports the outcome back through onResponse.
 */
package share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Content;
import com.jalsavan.imgtxt.R;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.weibo.sdk.android.Oauth2AccessToken;

import getBitmap.AsyncImageLoader;
import getBitmap.ImageLoader;

import global.ParamGlobal;
import global.Utils;

import login.ConstantS;

/***
 * 
 * @Description:分享微信　微博
 */
public class ShareActivity extends Activity implements View.OnClickListener,
		IWeiboHandler.Response {

	RelativeLayout relativeLayout;
	ImageView sinaImageView;
	ImageView weiXinImageView;
	ImageView copyImageView;
	Content currentContent;
	AsyncImageLoader loader;

	private SharedPreferences pre;
	private Oauth2AccessToken access_token;
	public ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_info_layout);
		// The caller must supply a Content under "content": the Weibo and copy branches call
		// methods on it without a null check.
		currentContent = (Content) getIntent().getSerializableExtra("content");

		pre = getSharedPreferences("weibo_user_info", Activity.MODE_PRIVATE);
		// When nothing is stored yet, the token is built from an empty string and an expiry of
		// "0".
		access_token = new Oauth2AccessToken(pre.getString("access_token", ""),
				pre.getString("expires_in", "0"));

		relativeLayout = (RelativeLayout) findViewById(R.id.share_layout);
		sinaImageView = (ImageView) findViewById(R.id.weibo_share);
		weiXinImageView = (ImageView) findViewById(R.id.weixin_share);
		copyImageView = (ImageView) findViewById(R.id.copy_btn);
		// The outer layout is clickable as well, so a tap outside the three icons reaches the
		// share_layout case and dismisses the screen.
		relativeLayout.setOnClickListener(this);
		sinaImageView.setOnClickListener(this);
		weiXinImageView.setOnClickListener(this);
		copyImageView.setOnClickListener(this);
		loader = new AsyncImageLoader(getApplicationContext());
	}

	@Override
	public void onClick(View v) {

		int checkId = v.getId();
		switch (checkId) {
		case R.id.share_layout:
			finish();
			break;
		case R.id.weibo_share:

			initWeiboSDK();
			// An image field of "[]" or an empty string means the item has no picture, so only a
			// text message is requested.
			if (currentContent.getImg().equals("[]") || currentContent.getImg().length() <= 0) {
				reqMsg(true, false, false, false, false, false);
			}else {
				// The picture is fetched first, so the image object that reqMsg builds holds it
				// when the request is sent.
				loader.downloadImage(ParamGlobal.server_pic_small + currentContent.getImg(), true,
						new AsyncImageLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						reqMsg(true, true, false, false, false, false);
					}
				});
			}
			// The activity closes at once, whatever the outcome; with a picture, the request is
			// handed to Weibo only once the picture is fetched.
			finish();

			break;
		case R.id.weixin_share:

			// putExtras copies every extra of the incoming intent, so the WeChat screen receives
			// the same "content" item without it being read here.
			Intent intent = new Intent(this, WeiXinShareActivity.class);
			intent.putExtras(getIntent());
			startActivity(intent);

			finish();

			break;
		case R.id.copy_btn:
			Utils.copy(currentContent.getDetails(), getApplicationContext());
			Toast.makeText(this, "帖子内容已复制！", Toast.LENGTH_SHORT).show();
			finish();
			break;

		}
	}

	private void initWeiboSDK() {
		// A new API handle is created on every Weibo tap, replacing any earlier one, before reqMsg
		// uses it.
		mWeiboAPI = WeiboSDK
				.createWeiboAPI(this, ConstantS.APP_KEY);
		mWeiboAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {

			@Override
			public void onCancel() {
				Toast.makeText(ShareActivity.this, "取消下载",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Stays null until the first Weibo tap calls initWeiboSDK; reqMsg dereferences it.
	 */
	private IWeiboAPI mWeiboAPI;

	@Override
	public void onResponse(BaseResponse baseResp) {
		// 0: 成功, 1: 用户取消, 2: 失败
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "成功！！", Toast.LENGTH_LONG).show();
			// Only success closes the screen; after a cancel or failure the user stays here and
			// can pick another option.
			finish();

			break;
		case 1:
			Toast.makeText(this, "用户取消！！", Toast.LENGTH_LONG).show();

			break;
		case 2:
			Toast.makeText(this, baseResp.errMsg + ":失败！！", Toast.LENGTH_LONG)
					.show();
			break;
		}
	}

	/**
	 * Needs initWeiboSDK to have set mWeiboAPI first. If the installed Weibo app does not support
	 * the SDK, nothing is sent.
	 */
	private void reqMsg(boolean hasText, boolean hasImage, boolean hasWebpage,
			boolean hasMusic, boolean hasVideo, boolean hasVoice) {
		if (mWeiboAPI.isWeiboAppSupportAPI()) {

			Toast.makeText(this, "当前微博版本支持SDK分享", Toast.LENGTH_SHORT).show();
			// Support levels of 10351 and above take the multi-message path, so 10351 sends a
			// WeiboMultiMessage while 10350 falls back to a single WeiboMessage.
			if (mWeiboAPI.getWeiboAppSupportAPI() >= 10351) {

				Toast.makeText(this, "当前微博版本支持多条消息，Voice消息分享",
						Toast.LENGTH_SHORT).show();
				reqMultiMsg(hasText, hasImage, hasWebpage, hasMusic, hasVideo,
						hasVoice);
			} else {
				Toast.makeText(this, "当前微博版本只支持单条消息分享",
						Toast.LENGTH_SHORT).show();
				reqSingleMsg(hasText, hasImage, hasWebpage, hasMusic, hasVideo);
			}
		} else {
			Toast.makeText(this, "当前微博版本不支持SDK分享", Toast.LENGTH_SHORT).show();

		}
	}

	private void reqMultiMsg(boolean hasText, boolean hasImage,
			boolean hasWebpage, boolean hasMusic, boolean hasVideo,
			boolean hasVoice) {

		// Text and image get separate slots here, so both can be sent together; the transaction id
		// is the current time in milliseconds.
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息

		if (hasText) {
			weiboMessage.textObject = getTextObj();
		}

		if (hasImage) {
			weiboMessage.imageObject = getImageObj();
		}
		SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.multiMessage = weiboMessage;
		mWeiboAPI.sendRequest(this, req);
	}

	private void reqSingleMsg(boolean hasText, boolean hasImage,
			boolean hasWebpage, boolean hasMusic, boolean hasVideo) {

		// A WeiboMessage has only one mediaObject slot, so when both hasText and hasImage are true
		// the image object overwrites the text and only the picture is sent.
		WeiboMessage weiboMessage = new WeiboMessage();

		if (hasText) {
			weiboMessage.mediaObject = getTextObj();
		}

		if (hasImage) {
			weiboMessage.mediaObject = getImageObj();
		}

		SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = weiboMessage;
		mWeiboAPI.sendRequest(this, req);
	}

	/**
	 * Appends the current time in milliseconds to a fixed URL, so successive calls return
	 * different strings.
	 */
	private String getActionUrl() {
		return "http://sina.com?eet" + System.currentTimeMillis();
	}

	private TextObject getTextObj() {

		TextObject textObject = new TextObject();
		// The shared text is the item's details followed by a fixed mention suffix.
		textObject.text = currentContent.getDetails() + "@示例用户";

		return textObject;
	}

	/**
	 * Returns null when the item has no picture. Otherwise it returns the ImageObject at once, and
	 * the download callback fills in the bitmap later; a null bitmap leaves the object without an
	 * image.
	 */
	private ImageObject getImageObj() {
		final ImageObject imageObject = new ImageObject();
		
		if (currentContent.getImg().equals("[]") || currentContent.getImg().length() <= 0) {
			return null;
		}
		loader.downloadImage(ParamGlobal.server_pic_small
				+ currentContent.getImg(), true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {
				if (bitmap != null)
					imageObject.setImageObject(bitmap);
			}
		});

		return imageObject;
	}

	/**
	 * 多选框状态改变监听器
	 */
	private class MyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			buttonView.setChecked(isChecked);
		}
	}
}

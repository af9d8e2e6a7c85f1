package share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.Content;
import com.jalsavan.imgtxt.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

/**
 * 分享帖子内容到微信好友或朋友圈
 */
public class WeiXinShareActivity extends Activity implements View.OnClickListener {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	private Content currentContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin_share_layout);
		currentContent = (Content) getIntent().getSerializableExtra("content");
		api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
		findViewById(R.id.weixin_friend_btn).setOnClickListener(this);
		findViewById(R.id.weixin_friendQuan_btn).setOnClickListener(this);
		findViewById(R.id.weixin_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.weixin_friend_btn) {
			sendText(SendMessageToWX.Req.WXSceneSession);
		} else if (v.getId() == R.id.weixin_friendQuan_btn) {
			sendText(SendMessageToWX.Req.WXSceneTimeline);
		}
		finish();
	}

	private void sendText(int scene) {
		WXTextObject textObject = new WXTextObject();
		textObject.text = currentContent.getDetails();
		WXMediaMessage msg = new WXMediaMessage(textObject);
		msg.description = currentContent.getDetails();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}
}

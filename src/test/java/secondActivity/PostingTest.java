/*
 * Robolectric tests for sending a post, the picture and GIF viewers, and sharing to Weibo, WeChat
 * and the clipboard. withPost wraps a StubServer post into the "content" extra, which these
 * screens open on. The server starts with four posts, so the first addPost gets bid 5. Results are
 * read from the server's posts, pictures and call log, from the files saved on external storage,
 * and from the sent lists kept by WeiboSDK and WXAPIFactory.
 */
package secondActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import arrayAdapter.MyArraryAdapter;

import com.Content;
import com.PicFreshestActivity;
import com.jalsavan.imgtxt.R;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import global.ParamGlobal;

import login.model.LoginModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import share.ShareActivity;
import share.WeiXinShareActivity;

import stubserver.StubServer;

import support.AppTest;

import java.io.File;

public class PostingTest extends AppTest {

	/**
	 * Copies a server post's fields into a Content under the "content" extra. The three positions
	 * after uid are set to two empty strings and zero.
	 */
	private Intent withPost(Class<? extends Activity> type, long bid) {
		StubServer.Post p = server.post(bid);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("content", new Content(p.bid, p.uid, "", "", 0, p.favourite, p.boring, p.title, p.content, p.image,
				p.video, p.criticismNum, p.timestamp, p.blogType));
		return intent;
	}

	/**
	 * Opens the draft screen and types the title and text without sending.
	 */
	private SubmitDraftActivity draft(String title, String text) {
		SubmitDraftActivity draft = Robolectric.buildActivity(SubmitDraftActivity.class).setup().get();
		((EditText) draft.findViewById(R.id.tougao_title)).setText(title);
		((EditText) draft.findViewById(R.id.tougao_edittext)).setText(text);
		return draft;
	}

	@Test
	public void submitPostsThePictureThenTheBlog() throws Exception {
		LoginModel.loginBoolean = true;
		LoginModel.uid = 1L;
		// Channel 2 is selected, and the new post is expected to be saved with blogType 2.
		ParamGlobal.channel_select = 2;
		SubmitDraftActivity draft = draft("新图片", "我拍的");
		// The insert button asks for any image through ACTION_GET_CONTENT.
		draft.findViewById(R.id.tougao_insert_btn).performClick();
		Intent pick = shadowOf(draft).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A file URI of sample.png is fed back as the pick result, which makes the preview
		// visible.
		Intent chosen = new Intent().setData(Uri.fromFile(new File("stubs/server/data/pictures/sample.png").getAbsoluteFile()));
		shadowOf(draft).receiveResult(pick, Activity.RESULT_OK, chosen);
		assertEquals(View.VISIBLE, draft.findViewById(R.id.load_pic).getVisibility());

		// Sending uploads the picture and then the post. The server's copy must equal sample.png
		// byte for byte, and the new post comes last in its list.
		draft.findViewById(R.id.tougao_send_btn).performClick();
		waitFor(draft::isFinishing);
		assertEquals("投稿成功！", lastToast());
		StubServer.Post post = server.posts.get(server.posts.size() - 1);
		assertEquals(2, post.blogType);
		assertEquals(1, post.uid);
		assertTrue(java.util.Arrays.equals(server.pictures.get("sample.png"), server.pictures.get(post.image)));

		// The freshest list then shows the new title first.
		PicFreshestActivity fresh = Robolectric.buildActivity(PicFreshestActivity.class).setup().get();
		ListView list = fresh.findViewById(R.id.img_txt_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		MyArraryAdapter adapter = AppTest.<MyArraryAdapter>listAdapter(list);
		assertEquals("新图片", adapter.getItem(0).getTitle());
	}

	@Test
	public void submitRefusesEmptyFieldsAndSensitiveWords() throws Exception {
		LoginModel.uid = 1L;
		// An empty text field is refused at once. A title with a banned word is refused by the
		// server, and the post count stays at the seeded four.
		SubmitDraftActivity draft = draft("标题", "");
		draft.findViewById(R.id.tougao_send_btn).performClick();
		assertEquals("亲，标题和内容都要填写哦！", lastToast());
		draft = draft("违禁的标题", "内容");
		draft.findViewById(R.id.tougao_send_btn).performClick();
		waitFor(() -> "亲，您的标题或内容有敏感词！".equals(lastToast()));
		assertEquals(4, server.posts.size());
		draft.findViewById(R.id.tougao_back_btn).performClick();
		assertTrue(draft.isFinishing());
	}

	@Test
	public void pictureViewerShowsTheBigPictureAndClosesOnTap() throws Exception {
		server.pictures.put("look.png", server.pictures.get("sample.png"));
		// After the four seeded posts this becomes bid 5, which the viewer is opened on.
		server.addPost(1, "大图", "图", "look.png", 2);
		LookPicActivity look = Robolectric.buildActivity(LookPicActivity.class, withPost(LookPicActivity.class, 5)).setup().get();
		// The loading view going GONE marks the end of the fetch, and only the big path must have
		// been requested.
		waitFor(() -> look.findViewById(R.id.pic_load).getVisibility() == View.GONE);
		assertTrue(called(server, "images/big/look.png"));
		assertNotNull(((ImageView) look.findViewById(R.id.pic_image_view)).getDrawable());
		look.findViewById(R.id.pic_image_view).performClick();
		assertTrue(look.isFinishing());
	}

	@Test
	public void gifViewerPlaysTheFramesAndSavesToTheCard() throws Exception {
		// Post 4 is a GIF. The first frame's colour is shown at once, and after 500 ms of looper
		// time the second frame's colour replaces it.
		LookGifActivity look = Robolectric.buildActivity(LookGifActivity.class, withPost(LookGifActivity.class, 4)).setup().get();
		gifView.GifView gif = look.findViewById(R.id.gif2);
		waitFor(() -> gif.currentImage != null);
		assertEquals(0xFFD32F2F, gif.currentImage.getPixel(0, 0));
		idleFor(500);
		assertEquals(0xFF43A047, gif.currentImage.getPixel(0, 0));

		// Saving writes the same bytes to joke/sample.gif on external storage.
		look.findViewById(R.id.load_gif).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "joke/sample.gif");
		waitFor(() -> "图片保存成功！".equals(lastToast()));
		assertTrue(java.util.Arrays.equals(server.pictures.get("sample.gif"), java.nio.file.Files.readAllBytes(saved.toPath())));

		// A second viewer for the same post shows a frame right away and makes no new server call.
		// Tapping the image closes it.
		int downloads = server.calls.size();
		LookGifActivity again = Robolectric.buildActivity(LookGifActivity.class, withPost(LookGifActivity.class, 4)).setup().get();
		assertNotNull(((gifView.GifView) again.findViewById(R.id.gif2)).currentImage);
		assertEquals(downloads, server.calls.size());
		again.findViewById(R.id.gif2).performClick();
		assertTrue(again.isFinishing());

		// The server holds no picture named gone.gif, so the viewer ends with the cannot-connect
		// toast.
		long missing = server.addPost(1, "没了", "没了", "gone.gif", 3).bid;
		Robolectric.buildActivity(LookGifActivity.class, withPost(LookGifActivity.class, missing)).setup();
		waitFor(() -> "无法链接网络！".equals(lastToast()));
	}

	@Test
	public void shareToWeiboWeChatAndClipboard() throws Exception {
		// The sent lists are cleared so that index 0 is this test's message.
		WeiboSDK.sent.clear();
		WXAPIFactory.sent.clear();
		server.pictures.put("share.png", server.pictures.get("sample.png"));
		long bid = server.addPost(1, "分享", "看这张图", "share.png", 2).bid;
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, withPost(ShareActivity.class, bid)).setup().get();
		share.findViewById(R.id.weibo_share).performClick();
		waitFor(() -> !WeiboSDK.sent.isEmpty());
		SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) WeiboSDK.sent.get(0);
		// The Weibo text is the post content followed by "@示例用户", it carries the bitmap, and the
		// share screen finishes.
		assertEquals("看这张图@示例用户", weibo.multiMessage.textObject.text);
		assertNotNull(weibo.multiMessage.imageObject.bitmap);
		assertTrue(share.isFinishing());

		share = Robolectric.buildActivity(ShareActivity.class, withPost(ShareActivity.class, 1)).setup().get();
		share.findViewById(R.id.weixin_share).performClick();
		Intent weixin = shadowOf(share).getNextStartedActivity();
		// The WeChat button starts WeiXinShareActivity. Its moments button sends a request for the
		// timeline scene, with the post content as text.
		WeiXinShareActivity wx = Robolectric.buildActivity(WeiXinShareActivity.class, weixin).setup().get();
		wx.findViewById(R.id.weixin_friendQuan_btn).performClick();
		SendMessageToWX.Req req = WXAPIFactory.sent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(server.post(1).content, req.message.mediaObject.text);
		assertTrue(wx.isFinishing());

		share = Robolectric.buildActivity(ShareActivity.class, withPost(ShareActivity.class, 1)).setup().get();
		// Copying puts the post content on the clipboard and shows a toast.
		share.findViewById(R.id.copy_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(server.post(1).content, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("帖子内容已复制！", lastToast());

		share = Robolectric.buildActivity(ShareActivity.class, withPost(ShareActivity.class, 1)).setup().get();
		// A tap on share_layout closes the share screen.
		share.findViewById(R.id.share_layout).performClick();
		assertTrue(share.isFinishing());
	}
}

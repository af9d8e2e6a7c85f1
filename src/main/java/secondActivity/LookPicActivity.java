package secondActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Content;
import com.jalsavan.imgtxt.R;

import getBitmap.AsyncImageLoader;

import global.ParamGlobal;
import global.Utils;

/**
 * 查看帖子的大图，点击关闭
 */
public class LookPicActivity extends Activity {
	ImageView imageView;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_layout);
		imageView = (ImageView) findViewById(R.id.pic_image_view);
		progressBar = (ProgressBar) findViewById(R.id.pic_load);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Content currentContent = (Content) getIntent().getSerializableExtra("content");
		AsyncImageLoader loader = new AsyncImageLoader(getApplicationContext());
		loader.setCache2File(true);
		loader.setCachedDir(getCacheDir().getAbsolutePath());
		loader.downloadImage(ParamGlobal.server_pic_big + currentContent.getImg(), true,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (bitmap != null) {
							progressBar.setVisibility(View.GONE);
							imageView.setImageBitmap(Utils.adaptiveHeight(bitmap));
						}
					}
				});
	}
}

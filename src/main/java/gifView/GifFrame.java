/*
 * Holds one parsed GIF frame: its bitmap, its display delay, and a link to the next frame, so
 * frames can be chained into a singly linked list.
 */
package gifView;

import android.graphics.Bitmap;

public class GifFrame {
	
	//构造方法
	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}
	
	//下一帧
	public GifFrame nextFrame = null;
	//时延
	public int delay;
	//gif画面
	public Bitmap image;
	
}

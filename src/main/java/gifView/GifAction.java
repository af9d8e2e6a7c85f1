/*
 * Callback interface that reports when GIF parsing finishes, passing a success flag and the number
 * of frames parsed.
 */
package gifView;

public interface GifAction {

	/**
	 * gif解析完毕时调用此方法
	 * 如果解析成功,parseok为true,否则为false
	 * frameIndex为解析出的gif帧数
	 */
	void parseOk(boolean parseok,int frameIndex);
	
}

package gifView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放GIF的View：把GIF解码成一圈GifFrame，每帧按它的时延显示
 */
public class GifView extends View {

	public enum GifImageType {
		COVER
	}

	/** 当前显示的帧 */
	public Bitmap currentImage;
	private GifFrame current;
	private GifImageType imageType = GifImageType.COVER;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Rect rect = new Rect();

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			current = current.nextFrame;
			showCurrent();
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}

	public void setGifImage(byte[] gif) {
		handler.removeCallbacks(nextFrame);
		current = decode(gif);
		currentImage = null;
		if (current != null) {
			showCurrent();
		}
	}

	private void showCurrent() {
		currentImage = current.image;
		invalidate();
		if (current.nextFrame != current) {
			handler.postDelayed(nextFrame, current.delay);
		}
	}

	/** 停止播放 */
	public void destroy() {
		handler.removeCallbacks(nextFrame);
		current = null;
		currentImage = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentImage != null) {
			rect.set(0, 0, getWidth(), getWidth() * currentImage.getHeight() / currentImage.getWidth());
			canvas.drawBitmap(currentImage, null, rect, null);
		}
	}

	/**
	 * 解码GIF（87a/89a），返回第一帧，各帧经nextFrame连成一圈；不是GIF时返回null
	 */
	static GifFrame decode(byte[] data) {
		try {
			return new Decoder(data).read();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static class Decoder {
		private final byte[] data;
		private int pos;
		private int width, height;
		private int[] globalTable;
		private int background;
		private int[] canvas, previous;
		private int delay, dispose, lastDispose, transIndex = -1;
		private int lastX, lastY, lastW, lastH;

		Decoder(byte[] data) {
			this.data = data;
		}

		private int read8() {
			if (pos >= data.length) {
				throw new IllegalArgumentException("truncated");
			}
			return data[pos++] & 0xff;
		}

		private int read16() {
			return read8() | (read8() << 8);
		}

		private int[] readTable(int size) {
			int[] table = new int[size];
			for (int i = 0; i < size; i++) {
				table[i] = 0xff000000 | (read8() << 16) | (read8() << 8) | read8();
			}
			return table;
		}

		private void skipBlocks() {
			int size;
			while ((size = read8()) > 0) {
				pos += size;
			}
		}

		GifFrame read() {
			if (data == null || data.length < 13 || !new String(data, 0, 6).matches("GIF8[79]a")) {
				return null;
			}
			pos = 6;
			width = read16();
			height = read16();
			int packed = read8();
			int bgIndex = read8();
			read8();
			if ((packed & 0x80) != 0) {
				globalTable = readTable(2 << (packed & 7));
				background = globalTable[bgIndex];
			}
			canvas = new int[width * height];
			GifFrame first = null, last = null;
			while (true) {
				int code = read8();
				if (code == 0x2C) {
					GifFrame frame = new GifFrame(readImage(), delay);
					if (first == null) {
						first = frame;
					} else {
						last.nextFrame = frame;
					}
					last = frame;
					delay = 0;
					transIndex = -1;
				} else if (code == 0x21) {
					if (read8() == 0xF9) {
						read8();
						int flags = read8();
						dispose = (flags >> 2) & 7;
						delay = read16() * 10;
						int index = read8();
						transIndex = (flags & 1) != 0 ? index : -1;
						read8();
					} else {
						skipBlocks();
					}
				} else if (code == 0x3B) {
					break;
				} else {
					throw new IllegalArgumentException("bad block " + code);
				}
			}
			if (first != null) {
				last.nextFrame = first;
			}
			return first;
		}

		private Bitmap readImage() {
			int ix = read16(), iy = read16(), iw = read16(), ih = read16();
			int packed = read8();
			boolean interlace = (packed & 0x40) != 0;
			int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
			if (table == null) {
				throw new IllegalArgumentException("no colour table");
			}
			// 按上一帧的处理方式清理画布
			if (lastDispose == 2) {
				int fill = transIndex >= 0 ? 0 : background;
				for (int y = lastY; y < Math.min(height, lastY + lastH); y++) {
					for (int x = lastX; x < Math.min(width, lastX + lastW); x++) {
						canvas[y * width + x] = fill;
					}
				}
			} else if (lastDispose == 3 && previous != null) {
				System.arraycopy(previous, 0, canvas, 0, canvas.length);
			}
			if (dispose == 3) {
				previous = canvas.clone();
			}
			byte[] pixels = decodeLzw(iw * ih);
			int pass = 0, inc = interlace ? 8 : 1, line = 0;
			for (int i = 0; i < ih; i++) {
				int row = i;
				if (interlace) {
					if (line >= ih) {
						pass++;
						line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
						inc = pass == 1 ? 8 : pass == 2 ? 4 : 2;
					}
					row = line;
					line += inc;
				}
				int y = iy + row;
				if (y >= height) {
					continue;
				}
				for (int x = 0; x < iw && ix + x < width; x++) {
					int index = pixels[i * iw + x] & 0xff;
					if (index != transIndex && index < table.length) {
						canvas[y * width + ix + x] = table[index];
					}
				}
			}
			lastDispose = dispose;
			lastX = ix;
			lastY = iy;
			lastW = iw;
			lastH = ih;
			return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
		}

		private byte[] decodeLzw(int count) {
			int minSize = read8();
			int clear = 1 << minSize, end = clear + 1;
			short[] prefix = new short[4096];
			byte[] suffix = new byte[4096];
			byte[] stack = new byte[4097];
			byte[] out = new byte[count];
			int codeSize = minSize + 1, mask = (1 << codeSize) - 1, available = clear + 2;
			int old = -1, first = 0, bits = 0, datum = 0, blockLeft = 0, top = 0, n = 0;
			for (int i = 0; i < clear; i++) {
				suffix[i] = (byte) i;
			}
			while (n < count) {
				if (top == 0) {
					while (bits < codeSize) {
						if (blockLeft == 0) {
							blockLeft = read8();
							if (blockLeft == 0) {
								return out;
							}
						}
						datum |= read8() << bits;
						bits += 8;
						blockLeft--;
					}
					int code = datum & mask;
					datum >>= codeSize;
					bits -= codeSize;
					if (code == clear) {
						codeSize = minSize + 1;
						mask = (1 << codeSize) - 1;
						available = clear + 2;
						old = -1;
						continue;
					}
					if (code == end) {
						break;
					}
					if (old == -1) {
						stack[top++] = suffix[code];
						old = code;
						first = code;
					} else {
						int in = code;
						if (code >= available) {
							stack[top++] = (byte) first;
							code = old;
						}
						while (code >= clear) {
							stack[top++] = suffix[code];
							code = prefix[code];
						}
						first = suffix[code] & 0xff;
						stack[top++] = (byte) first;
						if (available < 4096) {
							prefix[available] = (short) old;
							suffix[available] = (byte) first;
							available++;
							if ((available & mask) == 0 && available < 4096) {
								codeSize++;
								mask += available;
							}
						}
						old = in;
					}
				}
				out[n++] = stack[--top];
			}
			while (blockLeft > 0 || (blockLeft = read8()) > 0) {
				pos += blockLeft;
				blockLeft = 0;
			}
			return out;
		}
	}
}

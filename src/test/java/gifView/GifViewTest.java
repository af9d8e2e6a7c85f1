/*
 * Checks GifView.decode on a two-frame GIF resource and on bad input. Decoded frames are linked
 * through nextFrame into a ring, and each frame keeps its delay and its bitmap. Input that cannot
 * be decoded yields null.
 */
package gifView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifViewTest {

	@Test
	public void decodesEachFrameWithItsColourAndDelay() throws Exception {
		InputStream in = getClass().getResourceAsStream("/two_frames.gif");
		GifFrame first = GifView.decode(in.readAllBytes());
		GifFrame second = first.nextFrame;
		// The second frame points back to the first, so playback loops without an end marker.
		assertSame(first, second.nextFrame);
		assertEquals(200, first.delay);
		assertEquals(700, second.delay);
		assertEquals(0xFFFF0000, first.image.getPixel(1, 2));
		assertEquals(0xFF0000FF, second.image.getPixel(3, 3));
	}

	@Test
	public void bytesThatAreNoGifGiveNothing() {
		assertNull(GifView.decode("not a gif at all".getBytes()));
		// Plain text, and a short array that starts with the GIF89a letters, must both give null
		// rather than throw.
		assertNull(GifView.decode(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 4, 0, 4, 0, (byte) 0x80, 0, 0 }));
	}
}

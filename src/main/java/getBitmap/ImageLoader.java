package getBitmap;

public class ImageLoader {
}

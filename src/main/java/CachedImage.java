import javax.microedition.lcdui.Image;

/**
 * Pairs an image with its code; it is marked loaded as soon as it is built.
 */
final class CachedImage
{

    public Image image;
    public short code;
    public boolean loaded;

    CachedImage(Image img, short s)
    {
        image = img;
        code = s;
        loaded = true;
    }
}

import javax.microedition.lcdui.Image;

/**
 * Pairs an image with its code; it is marked used as soon as it is built.
 */
final class CachedImage
{

    public Image image;
    public short code;
    public boolean used;

    CachedImage(Image image, short code)
    {
        this.image = image;
        this.code = code;
        used = true;
    }
}

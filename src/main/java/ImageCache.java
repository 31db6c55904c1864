/*
 * Keeps glyph images keyed by short code in a Vector that is searched linearly, each with a used
 * flag. getImage and putImage set the flag on the entry they touch. A partial sweep drops entries
 * whose flag is unset and clears the flag on the rest, so an image survives only while it is
 * requested between sweeps.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 *	イメージのキャッシュ
 */
public final class ImageCache
{
    /** キャッシュした漢字の配列 */
    private Vector entries = new Vector();

	public ImageCache()
	{
	}
	
    /** キャッシュ中の使われていないイメージを捨てる　true:一部削除 false:全部削除 */
    public final void sweep(boolean partial)
    {
        if(partial)
        {
            // Walking backwards keeps each removal from shifting entries not yet visited.
            for(int i = this.entries.size() - 1; i >= 0; --i)
            {
                CachedImage entry = (CachedImage)this.entries.elementAt(i);
                if(!entry.used)
                {
                    this.entries.removeElementAt(i);
                }
                else
                {
                    entry.used = false;
                }
            }
        }
        else
        {
            this.entries.removeAllElements();
        }
    }

    /**
     * 文字コードに対応するイメージを検索する
     */
    private CachedImage findEntry(short code)
    {
        for(int i = 0; i < this.entries.size(); ++i)
        {
            CachedImage entry = (CachedImage)this.entries.elementAt(i);
            if(entry.code == code)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     *	イメージを取得する
	 */
    public final Image getImage(short code)
    {
        CachedImage entry = this.findEntry(code);
        if(entry != null)
        {
            entry.used = true;
            return entry.image;
        }
        return null;
    }

    /**
     *	イメージをセットする
	 */
    public final void putImage(Image image, short code)
    {
        // Putting a code that is already cached replaces its image and marks it used instead of
        // adding a second entry.
        CachedImage entry = this.findEntry(code);
        if(entry == null)
        {
            this.entries.addElement(new CachedImage(image, code));
        }
        else
        {
            entry.image  = image;
            entry.used = true;
        }
    }

}

/*
 * Draws a row of glyph images left to right, each placed where the previous one ended.
 * getTotalWidth sums the same widths and both skip null images, so it equals the drawn span.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 一行分の文字列を保持し、描画する下位クラス */
final class TextLine
{
	/** 文字列の各文字に対応するイメージの配列 */
    private Image[] images;

	public TextLine(Image[] images)
	{
		this.images = images;
	}

	public final int getTotalWidth()
	{
		int width = 0;
		if(images  != null)
		{
			for(int i=0; i< images.length; ++i)
			{
				if(images[i] != null) width += images[i].getWidth();
			}
		}
		return width;
	}

	public final void draw(Graphics g, int x, int y)
	{
		if(images == null) return;

		for(int i=0; i< images.length; ++i)
		{
			if(images[i] != null) 
			{
				g.drawImage(images[i], x, y, Graphics.TOP|Graphics.LEFT);
				x += images[i].getWidth();
			}
		}
	}
}

/*
 * Holds text as an array of font glyph codes, either given directly or converted from a string. It
 * turns those codes into one image each through a BitmapFont.
 */
import javax.microedition.lcdui.Image;

/** 漢字、ひらがな、アルファベット、記号など任意の長さの字列を管理する */
public final class TextBlock
{
    private short[] codes;

    //--------------------------------
    //  初期化系
    //--------------------------------
    public TextBlock(short[] codes)
    {
        this.codes = codes;
    }

    public TextBlock(String string)
    {
		//---- 文字をアルファベット、数値、記号にする ----
        short[] codeBuffer   = new short[string.length()];
		int codeBufferLength = 0;
		
        for(int i = 0; i < string.length(); ++i)
		{
			char c = string.charAt(i);
			int  n = -1;
			
			if((c >= 'A' && c <= 'Z')||
			   (c >= 'a' && c <= 'z'))
            {
				// Lowercase letters are also offset from 'A', so 'B' becomes 221 and 'b' becomes
				// 253.
				n = 220+(c-'A');
			}
            else if(c >= '0' && c <= '9')
            {
				n = 203+(c-'0');
			}
			else
			{
				// Any other character maps to its first index in this table, so a space becomes
				// code 0. Characters not in the table give -1 and are dropped.
				n = "   ,. :;?!\" \u00b4`\u00a8^ _           -/\\~ |      ()  []{}<>        +-   = <>       \u00b4\"  $ \u00a3%#&\u00a4@".indexOf(c);
			}
			if(n >= 0)
			{
				codeBuffer[codeBufferLength++] = (short)n;
			}
		}
		
		this.codes = new short[codeBufferLength];
		System.arraycopy(codeBuffer, 0, this.codes, 0, codeBufferLength);
    }

	/** 各文字のイメージをフォントから取得する */
	public final Image[] renderImages(BitmapFont font)
	{
		// An empty block returns null instead of an empty array, and single entries can be null
		// when the font fails.
		if(this.codes.length == 0) return null;
		
        //---------------------------
        // イメージの作成
        Image image[] = new Image[this.codes.length];

		for(int i = 0; i < this.codes.length; ++i)
		{
			image[i] = font.getGlyph(this.codes[i]);
		}

        return image;
	}
}

/*
 * Builds and caches one RGB image per glyph code from a font resource that packs one bit per
 * pixel. getGlyph first asks the ImageCache. On a miss it reads the glyph's bits and expands them
 * to the font colour or to transparent pixels. It can draw a one-pixel outline and, for low codes,
 * trims blank columns to a minimum width. The finished image is stored back in the cache, and
 * sweepCache lets the caller drop images unused since the previous sweep.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class BitmapFont
{
	/** フォントのサイズ(pixel) */
    private byte  size;
	private int   color;
	private int   outline;

	private ImageCache glyphCache;
	
    //---------------------------
    // 初期化系
	
    public BitmapFont(byte size, int color, int outline)
    {
        this.size  	 = size;
		this.color	 = color;
		this.outline = outline;

		this.glyphCache = new ImageCache();
    }

    public final byte getSize()
    {
        return this.size;
    }

	/** キャッシュ中の使われていないイメージを捨てる　true:一部削除 false:全部削除 */
	public final void sweepCache(boolean partial)
	{
		this.glyphCache.sweep(partial);
	}

    //---------------------------
    // イメージ作成系
	
    /**
     * 指定した文字コードのフォントイメージを取得する
	 */
    public final Image getGlyph(final short code)
    {
		//----------------------------
		//イメージキャッシュチェック
		Image glyph = glyphCache.getImage(code);
		if(glyph != null) return glyph;

		//--------------------
		//ファイルの読み出し
    	int bytes = (size * size);

		// A glyph is size*size bits and must fill whole bytes. Size 12 gives 144 bits, or 18
		// bytes, while size 10 gives 100 bits and returns null.
		if((bytes & 0x07) != 0)
		{
            System.out.println("Invalid font "+size);
			return null;
		}

		bytes = (bytes >> 0x03); // /8

    	byte[] data = null;
        try
        {
            data = new byte[bytes];

            // The high byte of the code selects the file and the low byte selects the glyph within
            // it. With size 16 (32 bytes per glyph) and code 0x0123, file suffix 1 is read after
            // skipping 35*32 = 1120 bytes.
            InputStream is = getClass().getResourceAsStream("/font/"+size+"x"+size+".fnt."+(code >> 8));
            DataInputStream dis = new DataInputStream(is);
			dis.skipBytes((bytes * (code & 0xff)));

            int m = 0;
			while (m < bytes)
            {
                // read may return fewer bytes than requested, so the loop repeats until the glyph
                // is complete.
                int k = dis.read(data, m, (bytes - m));
                if(k < 0) { data = null; break; }
				m += k;
			}
			dis.close();
			//-------------------

		}
        catch(IOException ioe)
        {
			System.out.println("Font failed, size:"+size+", jis:"+code);
			return null;
        }

		//-----------------------------
		// フォントイメージの作成
		
        int   pixels[] = new int[size * size];
        //---- 記号・英数字は最小幅を小さくする ----
        int   limitcol = size;
        // After trimming, code 0 keeps at least a third of the cell width. Codes below 846 may
        // shrink to one column, and all other codes keep the full cell untrimmed.
        if(code == 0)
        {
            limitcol = size / 3;
        }
        else if(code < 846) 
        {
            limitcol = 1;
        }
        
		for(int i = 0; i < pixels.length; ++i)
		{
            int byteIndex = (i >> 0x03); // /8
            int bitIndex  = (i & 0x07);  // %8
			// Bits are read most significant first, so pixel 9 is bit 0x40 of byte 1.
			int mask = 0x80;
			mask = (mask >> bitIndex);

			pixels[i] = ((data[byteIndex] & mask) != 0)?
                            color:0x00000000;
		}

        //---- アウトライン ----
        if(outline != 0)
        {
            for(int y =0, pixel=0; y < size; ++y)
            {
                for(int x = 0; x < size; ++x, ++pixel)
                {
                    // Only pixels in the glyph colour spread the outline, and the outline fills
                    // only transparent neighbours. Outline pixels written here therefore never
                    // spread further.
                    if(pixels[pixel] == color)
                    {
                        if(x > 0 && (pixels[pixel-1] == 0x00000000)) 
                        {
                            pixels[pixel-1] = outline;
                        }
                        if(y > 0 &&(pixels[pixel-size] == 0x00000000)) 
                        {
                            pixels[pixel-size] = outline;
                        }
                        if(x < size-1&&(pixels[pixel+1]  == 0x00000000)) 
                        {
                            pixels[pixel+1] = outline;
                        }
                        if(y < size-1&&(pixels[pixel+size] == 0x00000000)) 
                        {
                            pixels[pixel+size] = outline;
                        }
                    }
                }
            }
        }
        
        //---- 左右の空白を詰める ----
        int width = size;
        if(limitcol < size)
        {
            int startx;
            int endx;
            for(startx = 0; startx < size; ++startx)
            {
                int i = 0;
                for(i = 0; i < size; ++i)
                {
                    if(pixels[startx + i * size] != 0x00000000) break;
                }
                if(i < size) break;
            }
            // Right edge scan. It stops at startx, and endx is then made exclusive.
            for(endx = size; --endx > startx;)
            {
                int i = 0;
                for(i = 0; i < size; ++i)
                {
                    if(pixels[endx + i * size] != 0x00000000) break;
                }
                if(i < size) break;
            }
            if(endx < size) { ++endx; }
            // A blank glyph leaves startx and endx both at size, a width of 0. For code 0 at size
            // 12, the minimum of 4 then keeps columns 8 to 12.
            if((endx - startx) < limitcol)
            {
                startx = Math.max(0, endx - limitcol);
                endx   = Math.min(size, startx + limitcol);
            }

            width = endx - startx;
            // Rows are compacted in place, and the write index never passes the read index, so no
            // pixel is overwritten before it is read.
            for(int y =0, newpixel=0, oldpixel=0; y < size; ++y)
            {
                for(int x = startx; x < endx; ++x)
                {
                    pixels[newpixel++] = pixels[x+oldpixel];
                }
                oldpixel += size;
            }
        }
        //-------------------------
        
        glyph = Image.createRGBImage(pixels, width, size, true);

        this.glyphCache.putImage(glyph, code);
		return glyph;
    }
}

/*
 * Builds the trainer's binary resources from the KANJIDIC text, a TrueType font, and generated
 * tones and images. readLevels pulls the LEVELS table from KanjiGame.java's source, so
 * writeDictionary packs only those kanji, each with its level, into an index, an offset table and
 * data chunks. All output goes through write under OUT.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes the trainer's resources into src/main/resources: the packed kanji dictionary, the glyph
 * fonts, the two answer sounds and the two placeholder images. Run by hand from the repository
 * root, not by Maven: java tools/MakeResources.java
 * It reads Debian's kanjidic (/usr/share/edict/kanjidic) and fonts-vlgothic.
 */
public class MakeResources
{
    static final String OUT = "src/main/resources";
    static final String KANJIDIC = "/usr/share/edict/kanjidic";
    static final String TTF = "/usr/share/fonts/truetype/vlgothic/VL-Gothic-Regular.ttf";
    /**
     * KANJIDIC is read as EUC-JP, and glyph codes become EUC-JP bytes for drawing.
     */
    static final Charset EUC = Charset.forName("EUC-JP");

    public static void main(String[] args) throws Exception
    {
        writeDictionary(readLevels());
        writeFonts();
        writeSound("audio/right.wav", new double[] {880, 1320}, 0.12);
        writeSound("audio/wrong.wav", new double[] {196, 147}, 0.2);
        writeImage("gfx/bg.png", 16, 16, 0xff81caf5);
        writeImage("gfx/title.png", 64, 16, 0);
    }

    /** KanjiGame.LEVELS as the source holds it: code to level, 1 to 6 */
    static Map<Integer, Integer> readLevels() throws IOException
    {
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/KanjiGame.java")), "UTF-8");
        // The text from the table's start to the first '}};' splits on '}, {' into groups, group n
        // being level n; every digit run in a group is a code, and a code in two groups keeps the
        // later level.
        int start = source.indexOf("LEVELS[][] = {{");
        String[] groups = source.substring(start, source.indexOf("}};", start)).split("\\}, \\{");
        Map<Integer, Integer> levels = new HashMap<>();
        for(int level = 1; level <= groups.length; ++level)
        {
            Matcher m = Pattern.compile("\\d+").matcher(groups[level - 1].replace("LEVELS[][]", ""));
            while(m.find()) levels.put(Integer.parseInt(m.group()), level);
        }
        return levels;
    }

    static int jisCode(String hex)
    {
        int jis = Integer.parseInt(hex, 16);
        // Maps a JIS hex row/cell pair to a 0-based index on a 94 by 94 grid, the same numbering
        // writeFonts uses for glyphs: 3021 gives 15 * 94 + 0 = 1410.
        return ((jis >> 8) - 0x21) * 94 + (jis & 0xff) - 0x21;
    }

    static void writeDictionary(Map<Integer, Integer> levels) throws IOException
    {
        Map<Integer, byte[]> entries = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(KANJIDIC), EUC));
        for(String line; (line = in.readLine()) != null;)
        {
            String[] fields = line.split(" ");
            // Comment lines get -1, which matches no level code, so they are skipped along with
            // kanji outside LEVELS.
            int code = line.startsWith("#") ? -1 : jisCode(fields[1]);
            if(!levels.containsKey(code)) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int strokes = 0, radical = 0;
            List<byte[]> readings = new ArrayList<>();
            boolean onSeen = false, breakDone = false;
            // Fields are scanned until the first braced meaning or a field starting with T; the
            // first S number is kept as strokes, the last B number as radical.
            for(int i = 2; i < fields.length && !fields[i].startsWith("{") && !fields[i].startsWith("T"); ++i)
            {
                String f = fields[i];
                if(f.matches("S\\d+") && strokes == 0) strokes = Integer.parseInt(f.substring(1));
                if(f.matches("B\\d+")) radical = Integer.parseInt(f.substring(1));
                char first = f.replace("-", "").charAt(0);
                boolean kun = first >= '\u3041' && first <= '\u3093';
                // Only kana readings count; the one with a long vowel mark, ダース of 打, is left out.
                if(!kun && !(first >= '\u30a1' && first <= '\u30f6') || f.indexOf('\u30fc') >= 0) continue;
                byte[] reading = new byte[f.length() + 1];
                // Bit 0 marks a kun reading; bit 1 marks only the first kun reading that follows
                // an on reading.
                reading[0] = (byte)((kun ? 1 : 0) | (kun && onSeen && !breakDone ? 2 : 0));
                breakDone |= kun && onSeen;
                onSeen |= !kun;
                for(int k = 0; k < f.length(); ++k)
                {
                    char c = f.charAt(k);
                    // Both kana sets share bytes from 0xa1: U+3042 and U+30A2 both become 0xa2, so
                    // only the flag tells them apart; '.' and '-' stay ASCII.
                    int base = c >= '\u30a1' ? 0x30a1 : 0x3041;
                    reading[k + 1] = (byte)(c == '.' || c == '-' ? c : c - base + 0xa1);
                }
                readings.add(reading);
            }
            List<String> meanings = new ArrayList<>();
            Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(line);
            while(m.find()) meanings.add(m.group(1).replaceAll("[^\\x20-\\x7e]", ""));
            // One kanji without readings or meanings stops the whole run.
            if(readings.isEmpty() || meanings.isEmpty()) throw new IOException("Incomplete " + code);
            // Entry: code as a big-endian short, then strokes, radical, level and reading count,
            // length-prefixed readings whose length counts the flag byte, a 0 byte, then meaning
            // count and length-prefixed meanings cut to 255 bytes.
            out.writeShort(code);
            out.writeByte(strokes);
            out.writeByte(radical);
            out.writeByte(levels.get(code));
            out.writeByte(readings.size());
            for(byte[] r : readings)
            {
                out.writeByte(r.length);
                out.write(r);
            }
            out.writeByte(0);
            out.writeByte(meanings.size());
            for(String s : meanings)
            {
                byte[] b = s.substring(0, Math.min(255, s.length())).getBytes("US-ASCII");
                out.writeByte(b.length);
                out.write(b);
            }
            entries.put(code, bytes.toByteArray());
        }
        in.close();
        Integer[] codes = levels.keySet().toArray(new Integer[0]);
        Arrays.sort(codes);
        if(entries.size() != codes.length) throw new IOException("Kanji missing from KANJIDIC");

        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(idx);
        // Index: the count, 1, the count again, the codes ascending, then four zero shorts.
        index.writeShort(codes.length);
        index.writeShort(1);
        index.writeShort(codes.length);
        for(int code : codes) index.writeShort(code);
        for(int table = 0; table < 4; ++table) index.writeShort(0);
        write("kanji/kanji_c.dic.idx", idx.toByteArray());

        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        List<ByteArrayOutputStream> chunks = new ArrayList<>();
        int offset = 0;
        for(int code : codes)
        {
            // Each entry's start goes into the offset table as 3 big-endian bytes. A chunk opens
            // when offset >> 13 reaches the chunk count and begins with its own start offset;
            // entries are not split, so with 5000-byte entries chunk 0 holds 0 and 5000 and chunk
            // 1 starts at 10000.
            offsets.write(new byte[] {(byte)(offset >> 16), (byte)(offset >> 8), (byte)offset});
            if(chunks.size() <= offset >> 13)
            {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write(new byte[] {(byte)(offset >> 16), (byte)(offset >> 8), (byte)offset});
                chunks.add(chunk);
            }
            chunks.get(chunks.size() - 1).write(entries.get(code));
            offset += entries.get(code).length;
        }
        write("kanji/kanji_c.dic.0.idx", offsets.toByteArray());
        for(int n = 0; n < chunks.size(); ++n) write("kanji/kanji_c.dic." + n, chunks.get(n).toByteArray());
    }

    /** 256 glyphs a file, S*S bits each, row by row, most significant bit first */
    static void writeFonts() throws Exception
    {
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(TTF));
        for(int size : new int[] {8, 12, 16, 20, 24, 32})
        {
            Font font = base.deriveFont((float)size);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = image.createGraphics();
            g.setFont(font);
            int baseline = size - g.getFontMetrics().getDescent();
            // 18 files of 256 codes cover codes 0 to 4607, grid rows 0 to 49.
            for(int file = 0; file < 18; ++file)
            {
                byte[] data = new byte[256 * size * size / 8];
                for(int glyph = 0; glyph < 256; ++glyph)
                {
                    int code = file * 256 + glyph;
                    // Code 1410 is row 15, cell 0, giving bytes 0xb0 0xa1.
                    byte[] euc = {(byte)(code / 94 + 0xa1), (byte)(code % 94 + 0xa1)};
                    String text = new String(euc, EUC);
                    g.setColor(Color.BLACK);
                    g.fillRect(0, 0, size, size);
                    // Skipped codes keep zero bits, a blank glyph.
                    if(code / 94 >= 94 || text.charAt(0) == '\ufffd' || !font.canDisplay(text.charAt(0))) continue;
                    g.setColor(Color.WHITE);
                    g.drawString(text, 0, baseline);
                    // Each size squared is a multiple of 8, so glyphs start on byte boundaries; a
                    // size 8 file is 256 * 64 / 8 = 2048 bytes.
                    for(int i = 0; i < size * size; ++i)
                        if((image.getRGB(i % size, i / size) & 0xff) != 0)
                            data[(glyph * size * size + i) >> 3] |= 0x80 >> (i & 7);
                }
                write("font/" + size + "x" + size + ".fnt." + file, data);
            }
        }
    }

    /** 8 kHz 16-bit mono PCM, one tone after the other */
    static void writeSound(String path, double[] tones, double seconds) throws IOException
    {
        // 0.12 seconds gives 960 samples a tone, fading linearly from amplitude 8000 to 0; write
        // keeps the low 8 bits, so the two writes make little-endian 16-bit samples.
        int samples = (int)(8000 * seconds);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for(double hz : tones)
            for(int i = 0; i < samples; ++i)
            {
                int v = (int)(8000 * Math.sin(2 * Math.PI * hz * i / 8000) * (samples - i) / samples);
                pcm.write(v);
                pcm.write(v >> 8);
            }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes());
        // The RIFF size is the 36 header bytes from WAVE to the data size field, plus the samples.
        writeLe(wav, 36 + pcm.size(), 4);
        wav.write("WAVEfmt ".getBytes());
        // Value and byte-width pairs: fmt size 16, PCM format 1, one channel, 8000 Hz, 16000 bytes
        // a second, block align 2, 16 bits.
        int[] format = {16, 4, 1, 2, 1, 2, 8000, 4, 16000, 4, 2, 2, 16, 2};
        for(int i = 0; i < format.length; i += 2) writeLe(wav, format[i], format[i + 1]);
        wav.write("data".getBytes());
        writeLe(wav, pcm.size(), 4);
        pcm.writeTo(wav);
        write(path, wav.toByteArray());
    }

    static void writeLe(ByteArrayOutputStream out, int value, int bytes)
    {
        for(int i = 0; i < bytes; ++i) out.write(value >> (8 * i));
    }

    static void writeImage(String path, int width, int height, int argb) throws IOException
    {
        // Opaque colors get an RGB image and others get ARGB so alpha survives; 0 gives a fully
        // transparent image.
        BufferedImage image = new BufferedImage(width, height, argb >>> 24 == 0xff ?
            BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        for(int y = 0; y < height; ++y)
            for(int x = 0; x < width; ++x) image.setRGB(x, y, argb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        write(path, png.toByteArray());
    }

    static void write(String path, byte[] data) throws IOException
    {
        File file = new File(OUT, path);
        // Missing folders are created and an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}

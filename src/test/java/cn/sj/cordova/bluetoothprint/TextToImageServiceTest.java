/*
 * Checks that TextToImageService renders text into a PNG, on Robolectric's native graphics mode so
 * the glyphs are really drawn and their pixels can be read back. image() turns the service's
 * Base64 answer back into a Bitmap. ink() then finds where dark pixels fall within a band of rows.
 * The tests cut each image into one band per line to check height, alignment, font size and
 * wrapping.
 */
package cn.sj.cordova.bluetoothprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextToImageServiceTest {
    private static Bitmap image(String text, int width, String fontSize, String position) {
        // The answer is Base64 text of PNG bytes, so decoding both layers gives the tests the same
        // pixels a caller would receive.
        byte[] png = Base64.decode(new TextToImageService().getEncodedTextImage(text, width, fontSize, position), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** {left, right, top, bottom} of the dark pixels in rows from..to, or null when there are none. */
    private static int[] ink(Bitmap bitmap, int fromRow, int toRow) {
        // A pixel counts as ink when its red channel is under 128, which suits black text on
        // white. Rows run from fromRow up to but not including toRow, across every column. For
        // example, dark pixels at (3,5) and (10,7) give {3, 10, 5, 7}.
        int[] box = null;
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    if (box == null) box = new int[] {x, x, y, y};
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[2] = Math.min(box[2], y);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test
    public void drawsEachLineBlackOnWhiteWhereItsAlignmentPutsIt() {
        Bitmap left = image("Hello\nWorld", 385, "normal", "left");
        assertEquals(385, left.getWidth());
        // Two normal lines take 60 rows, 30 each, which is why the bands below are 0..30 and
        // 30..60.
        assertEquals(60, left.getHeight());
        assertEquals(Color.WHITE, left.getPixel(384, 0));
        int[] first = ink(left, 0, 30);
        int[] second = ink(left, 30, 60);
        assertTrue(first[0] < 5 && first[1] < 100 && second[0] < 5);

        int[] center = ink(image("Hello", 385, "normal", "center"), 0, 30);
        // For centred text, left plus right is close to the width. In a 385-pixel image the word's
        // middle sits near 192, with 8 pixels of slack for glyph edges.
        assertTrue(Math.abs(center[0] + center[1] - 385) < 8);
        int[] right = ink(image("Hello", 385, "normal", "right"), 0, 30);
        assertTrue(right[1] > 375 && right[0] > 300);

        // Big glyphs are not cut at the top, and a blank band keeps their lines apart.
        Bitmap big = image("Hello\nWorld", 385, "big", "left");
        assertEquals(87, big.getHeight());
        assertNull(ink(big, 0, 1));
        assertNull(ink(big, 38, 48));
        int[] bigInk = ink(big, 0, 38);
        assertTrue(bigInk[1] - bigInk[0] > first[1] - first[0]);
    }

    @Test
    public void wrapsALineWiderThanTheImage() {
        String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Paint paint = new Paint();
        paint.setTextSize(25f);
        // Sixty percent of the string's width at text size 25 cannot hold it, so the service has
        // to break it, and a height of 60 means exactly two lines.
        int width = (int) (paint.measureText(text) * 0.6f);
        Bitmap bitmap = image(text, width, "normal", "right");
        assertEquals(60, bitmap.getHeight());
        // The piece that was cut starts at the left edge; the rest is right-aligned on the next line.
        assertTrue(ink(bitmap, 0, 28)[0] < 5);
        int[] rest = ink(bitmap, 28, 60);
        assertTrue(rest[1] > width - 10 && rest[0] > 10);
    }

    @Test
    public void givesNullOnError() {
        // A zero width can make no image, and the service answers null rather than throwing.
        assertNull(new TextToImageService().getEncodedTextImage("Hello", 0, "normal", "left"));
    }
}

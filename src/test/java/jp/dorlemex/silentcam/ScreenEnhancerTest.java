/*
 * Builds greyscale JPEGs from a luma function and checks ScreenEnhancer.process on a tiny image,
 * non-JPEG bytes, a plain gradient and a striped screen. stripedScreen and plainPhoto also feed
 * PhotoTest. stripeAmplitude measures how strong the 12-row stripe frequency is in the row means,
 * relative to their average, so a test can compare the value before and after correction.
 */
package jp.dorlemex.silentcam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenEnhancerTest {
    /**
     * Shared by the generator and the measure, so both look at the same frequency.
     */
    static final int STRIPE_PERIOD = 12;

    interface Luma {
        int at(int x, int y);
    }

    static byte[] jpeg(int w, int h, Luma luma) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Writes the same value to R, G and B, so any single channel reads back the luma.
                int v = luma.at(x, y);
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 loses little of the 20 percent stripes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A close-up of a screen, dark to bright from left to right, whose rows carry moiré bands. */
    static byte[] stripedScreen() {
        // At x 300 the base is 120, and the sine swings it between 96 and 144 over 12 rows. At the
        // right edge, 233 × 1.2 exceeds 255 and is clipped.
        return jpeg(640, 480, (x, y) -> Math.min(255,
                (int) ((20 + x / 3) * (1 + 0.2 * Math.sin(2 * Math.PI * y / STRIPE_PERIOD)))));
    }

    /** A plain photo: a smooth gradient, nothing like a screen. */
    static byte[] plainPhoto() {
        // Rises from 40 in the top row to 199 in the bottom row, with no 12-row period.
        return jpeg(640, 480, (x, y) -> 40 + y * 160 / 480);
    }

    /** The stripes' amplitude in the row means, against their mean. */
    static double stripeAmplitude(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int w = bitmap.getWidth();
        double re = 0, im = 0, sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            double mean = 0;
            // Green stands for the grey level, because the pixels were written with R, G and B
            // equal.
            for (int x = 0; x < w; x++) mean += Color.green(bitmap.getPixel(x, y));
            mean /= w;
            sum += mean;
            // Accumulates the Fourier component of the row means at the stripe frequency. 480 rows
            // hold exactly 40 periods.
            re += mean * Math.cos(2 * Math.PI * y / STRIPE_PERIOD);
            im += mean * Math.sin(2 * Math.PI * y / STRIPE_PERIOD);
        }
        // For row means m·(1 + a·sin), this gives a. That is about 0.2 for stripedScreen before
        // clipping and JPEG loss.
        return 2 * Math.hypot(re, im) / sum;
    }

    @Test
    public void tooSmallOrNonJpegInputIsUntouched() {
        // A 32×32 image and bytes that are no image must both return the single Untouched
        // instance.
        assertSame(ScreenEnhancer.Result.Untouched.INSTANCE,
                ScreenEnhancer.INSTANCE.process(jpeg(32, 32, (x, y) -> x * 8), true));
        assertSame(ScreenEnhancer.Result.Untouched.INSTANCE, ScreenEnhancer.INSTANCE.process(
                "not a picture".getBytes(StandardCharsets.UTF_8), true));
    }

    @Test
    public void photoThatIsNoScreenIsCorrectedOnlyWhenForced() {
        byte[] photo = plainPhoto();
        // A plain photo is left alone unless the second argument is true. Even then no stripes are
        // reported.
        assertSame(ScreenEnhancer.Result.Untouched.INSTANCE,
                ScreenEnhancer.INSTANCE.process(photo, false));
        ScreenEnhancer.Result forced = ScreenEnhancer.INSTANCE.process(photo, true);
        assertTrue(forced instanceof ScreenEnhancer.Result.Enhanced);
        assertFalse(((ScreenEnhancer.Result.Enhanced) forced).getDebanded());
    }

    @Test
    public void stripesAreWeakerAfterTheCorrection() {
        byte[] screen = stripedScreen();
        // The striped screen is detected without forcing, reported as debanded, and its stripes
        // must fall below a quarter.
        ScreenEnhancer.Result result = ScreenEnhancer.INSTANCE.process(screen, false);
        assertTrue(result instanceof ScreenEnhancer.Result.Enhanced);
        ScreenEnhancer.Result.Enhanced enhanced = (ScreenEnhancer.Result.Enhanced) result;
        assertTrue(enhanced.getDebanded());
        double before = stripeAmplitude(screen);
        double after = stripeAmplitude(enhanced.getJpeg());
        assertTrue(before + " -> " + after, after < before / 4);
    }
}

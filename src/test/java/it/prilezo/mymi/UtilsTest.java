/*
 * Tests two helpers. ExceptionRecoverer is built from a mode and a constructor and turns ORIGINAL
 * into a new exception with ORIGINAL as its cause; cropToSquare cuts a centred square out of a
 * bitmap. The recoverer is checked for each supported mode, for inputs it can't use, which give
 * null, and for an unsupported mode, which throws. The crop is checked on one wide and one tall
 * bitmap.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import app.image.BitmapUtilsKt;
import java.lang.reflect.Constructor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import unnamed.ExceptionRecoverer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * One shared cause, so the tests can check by identity that it was kept.
     */
    private static final Exception ORIGINAL = new Exception("boom");

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    @Test
    public void recovererBuildsEachModeWithCause() throws Exception {
        // Each row holds the mode, the constructor's parameter types and the expected message.
        // Mode 1 passes ORIGINAL alone, and Throwable's one-argument constructor then uses
        // ORIGINAL's toString, "java.lang.Exception: boom", as the message.
        Object[][] cases = {
            {0, new Class<?>[] {String.class, Throwable.class}, "boom"},
            {1, new Class<?>[] {Throwable.class}, ORIGINAL.toString()},
            {2, new Class<?>[] {String.class}, "boom"},
            {3, new Class<?>[] {}, null},
        };
        for (Object[] c : cases) {
            Throwable made = recover((Integer) c[0], IllegalStateException.class.getConstructor((Class<?>[]) c[1]));
            assertEquals(IllegalStateException.class, made.getClass());
            // The cause is ORIGINAL in every mode, even mode 3, whose constructor takes no
            // arguments.
            assertSame(ORIGINAL, made.getCause());
            assertEquals(c[2], made.getMessage());
        }
    }

    @Test
    public void recovererFailuresGiveNullOrThrow() throws Exception {
        // Mode 1 paired with a String-only constructor gives null rather than an error.
        assertNull(recover(1, IllegalStateException.class.getConstructor(String.class)));
        assertNull(recover(3, Refusing.class.getConstructor()));
        // WithCause already has a cause set by its constructor, and the expected answer is null.
        assertNull(recover(2, WithCause.class.getConstructor(String.class)));
        assertNull(recover(0, null));
        // Mode 4 is outside 0 to 3, and the error is thrown rather than turned into null.
        assertThrows(RuntimeException.class, () -> recover(4, IllegalStateException.class.getConstructor()));
    }

    /**
     * NATIVE graphics gives bitmaps real pixel storage, so getPixel returns what was written.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropToSquareKeepsCentre() {
        // Bands of 10 pixels: red, green, blue along the longer side; only green is kept.
        int[] bands = {Color.RED, Color.GREEN, Color.BLUE};
        int[] wide = new int[300];
        int[] tall = new int[300];
        for (int i = 0; i < 300; i++) {
            // Pixels are stored row by row. In the 30 by 10 bitmap, i % 30 is the column, so i =
            // 45 is column 15 and green. In the 10 by 30 bitmap, i / 10 is the row and i / 100 is
            // its band.
            wide[i] = bands[i % 30 / 10];
            tall[i] = bands[i / 100];
        }
        for (Bitmap square : new Bitmap[] {
                BitmapUtilsKt.cropToSquare(Bitmap.createBitmap(wide, 30, 10, Bitmap.Config.ARGB_8888)),
                BitmapUtilsKt.cropToSquare(Bitmap.createBitmap(tall, 10, 30, Bitmap.Config.ARGB_8888))}) {
            assertEquals(10, square.getWidth());
            assertEquals(10, square.getHeight());
            // Corners and centre on both diagonals must be green, which holds only if the middle
            // 10 of the 30 pixels were kept.
            for (int p : new int[] {0, 5, 9}) {
                assertEquals(Color.GREEN, square.getPixel(p, p));
                assertEquals(Color.GREEN, square.getPixel(9 - p, p));
            }
        }
    }

    private static Throwable recover(int mode, Constructor<?> constructor) {
        return new ExceptionRecoverer(mode, constructor).invoke(ORIGINAL);
    }

    /**
     * Its constructor always throws, so building it through the recoverer must fail.
     */
    public static class Refusing extends RuntimeException {
        public Refusing() {
            throw new IllegalStateException("refused");
        }
    }

    /**
     * Its constructor sets an Error as cause before the recoverer sees it.
     */
    public static class WithCause extends RuntimeException {
        public WithCause(String message) {
            super(message, new Error());
        }
    }
}

/*
 * Runs the app's launch under Robolectric with native graphics, so views really draw into bitmaps.
 * A first start of SplashActivity finishes the splash and leads to TutorialActivity, whose texts
 * are printed and whose screen is saved as a PNG. Once the stored tutorial flag is set and saved,
 * a new splash starts MainActivity instead.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import app.repo.UserStore;
import it.prilezo.mymi.activities.MainActivity;
import it.prilezo.mymi.activities.SplashActivity;
import it.prilezo.mymi.activities.TutorialActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: what the launcher opens, with the screen's texts printed and a screenshot saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    @Test
    public void firstRunOpensTutorialThenMain() throws Exception {
        // setup() runs create, start and resume, so the splash must already have picked the next
        // screen and finished itself during those callbacks.
        Activity splash = TestSupport.track(Robolectric.buildActivity(SplashActivity.class).setup()).get();
        assertTrue(splash.isFinishing());
        Activity screen = TestSupport.follow(splash);
        assertEquals(TutorialActivity.class, screen.getClass());
        show(screen, "launch-first-run");

        // The flag is saved before the second splash is built so that the new instance reads it;
        // here only the started intent is checked, and no MainActivity is built.
        UserStore.tutorialDone = true;
        UserStore.save();
        splash = TestSupport.track(Robolectric.buildActivity(SplashActivity.class).setup()).get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The decor view must already be laid out, because createBitmap throws on a zero width or
     * height. The target directory must exist, or FileOutputStream throws.
     */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getSimpleName() + " shows: " + TestSupport.visibleTexts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot " + out);
    }
}

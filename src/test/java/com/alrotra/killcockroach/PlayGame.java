/*
 * Plays a whole session for inspection instead of assertion. It taps the intro, starts the intent
 * that tap launched, and waits for loading. For each of taps rounds, it taps a live on-screen
 * cockroach, sending every tenth tap, or any tap with no target, to an empty spot so misses happen
 * too. It prints the stage, kills and boss health at most once a second, prints each new toast,
 * and saves a PNG frame every 20 taps and after the last one.
 */
package com.alrotra.killcockroach;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game as the launcher and a player would, with Robolectric and Device standing in for
 * the device: mvn -B test -Dtest=PlayGame [-Dtaps=200]. Frames are saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
    @Test
    public void play() throws Exception {
        // Read from the taps system property, 200 when unset.
        int taps = Integer.getInteger("taps", 200);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View introView = intro.getWindow().getDecorView();
        Device.save(Device.screenshot(introView), "target/intro.png");
        Device.touch(intro.findViewById(android.R.id.content), introView.getWidth() / 2f, introView.getHeight() / 2f);

        // The intent the intro actually started, so the game runs from what the tap launched.
        ActivityController<MainActivity> game = Device.startGame(shadowOf(intro).getNextStartedActivity());
        MainSurfaceView view = game.get().surfaceView;
        Device.Holder holder = Device.holder(game.get());
        Device.save(Device.screenshot(game.get().getWindow().getDecorView()), "target/loading.png");
        Device.idleUntil(() -> view.loaded, 15000);
        Device.save(holder.nextFrame(), "target/game.png");

        String toast = null;
        long lastPrint = 0;
        for (int tap = 1; tap <= taps; tap++) {
            // Waits up to 5 s for a target; live may still return null after that.
            Device.idleUntil(() -> live(view) != null, 5000);
            Cockroach target = live(view);
            float[] empty = empty(view);
            if ((tap % 10 == 0 || target == null) && empty != null)
                Device.touch(view, empty[0], empty[1]);
            else if (target != null)
                Device.touch(view, target.x, target.y);
            // The condition never holds, so this just runs the main looper for about 100 ms while
            // the game thread reacts.
            Device.idleUntil(() -> false, 100);
            if (System.currentTimeMillis() - lastPrint >= 1000 || tap == taps) {
                lastPrint = System.currentTimeMillis();
                System.out.println("stage " + view.world + "-" + view.level + ", kills " + MainActivity.kills + (view.bossStage ? ", boss " + view.cockroaches[0].health : ""));
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
                System.out.println("toast: " + (toast = ShadowToast.getTextOfLatestToast()));
            if (tap % 20 == 0 || tap == taps)
                Device.save(holder.nextFrame(), "target/frame_" + tap + ".png");
        }
        game.pause().stop().destroy();
    }

    static Cockroach live(MainSurfaceView view) {
        // Scans only the boss's slot on a boss stage, and 5 * level slots otherwise.
        for (int p = 0; p < (view.bossStage ? 1 : 5 * view.level); p++) {
            Cockroach c = view.cockroaches[p];
            if (!c.inactive && !c.dead && c.x >= 0 && c.x < view.screenWidth && c.y >= 0 && c.y < view.screenHeight - 200)
                return c;
        }
        return null;
    }

    /** A spot whose tap box, as the game's own hit test sees it, holds no cockroach. */
    static float[] empty(MainSurfaceView view) {
        // Half the width of targetSprites[2] is taken as the half-size of the tap box.
        float box = view.targetSprites[2].getWidth() / 2f;
        for (int y = 1; y < 8; y++)
            spot:
            for (int x = 1; x < 5; x++) {
                // A grid of 4 columns by 7 rows of interior points, starting at (216, 240) on a
                // 1080x1920 screen. The first point clear of every active cockroach wins, and null
                // means none is clear.
                float spotX = x * view.screenWidth / 5f, spotY = y * view.screenHeight / 8f;
                for (Cockroach c : view.cockroaches)
                    if (!c.inactive && view.rectContains(spotX - box, spotY - box, spotX + box, spotY + box, c.x, c.y))
                        continue spot;
                return new float[]{spotX, spotY};
            }
        return null;
    }
}

/*
 * Robolectric tests that drive the real MainActivity and its surface view through Device. Each
 * test calls start, which resets kills, stage, introState and DamageText.next first, since those
 * statics survive from one test to the next. hold then invalidates the surface so the game thread
 * stops moving cockroaches. That lets a test place them and call touch, updateCockroaches or
 * drawFrame itself. end tears the activity down after each test and before every start.
 */
package com.alrotra.killcockroach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    ActivityController<MainActivity> game;
    MainSurfaceView view;

    /** Starts the game at the given stage and waits until it has loaded. */
    void start(int stage) throws Exception {
        // Ending first lets one test start several stages in turn, for example start(1) and then
        // start(5).
        end();
        MainActivity.stage = stage;
        MainActivity.kills = 0;
        IntroActivity.introState = 3;
        // Reset so that the first hit fills damageTexts[0], which
        // bossTakesFiftyTapsThenTheNextWorldStarts checks.
        DamageText.next = 0;
        game = Device.startGame(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        view = game.get().surfaceView;
        // Fails the test if loading hasn't finished within 15 s of running the main looper.
        assertTrue(Device.idleUntil(() -> view.loaded, 15000));
    }

    /** The surface goes away, so the game thread leaves the cockroaches where a test puts them. */
    void hold() throws Exception {
        Device.holder(game.get()).valid = false;
        // The 50 ms lets a frame already under way finish, so it doesn't overwrite what the test
        // sets next.
        Thread.sleep(50);
    }

    /** Puts every cockroach far from (540, 500), and cockroach 0 on it. */
    Cockroach placeOne() {
        for (Cockroach c : view.cockroaches) {
            // The rest lie 1000 px below (540, 500) and 500 px from (540, 1000), points the tests
            // use as a miss and as a second target.
            c.x = 540;
            c.y = 1500;
        }
        view.cockroaches[0].y = 500;
        return view.cockroaches[0];
    }

    @After
    public void end() throws Exception {
        if (game != null)
            game.pause().stop().destroy();
        game = null;
        // Gives the game thread and loader time to see running go false before another game
        // starts.
        Thread.sleep(50);
    }

    @Test
    public void introTapStartsTheGame() {
        // Reset so that the check below shows this tap, not an earlier test, set it to 3.
        IntroActivity.introState = 0;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(IntroActivity.typeface != null && IntroActivity.bossClearHandler != null);

        // Sent to the content frame, so the listener fires only if the intro view lies under (100,
        // 100).
        Device.touch(intro.findViewById(android.R.id.content), 100, 100);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, IntroActivity.introState);
    }

    @Test
    public void loadingDecodesSpritesAndStartsTheStage() throws Exception {
        start(1);
        // Sprites are scaled from the surface size: large cockroaches to 1080 / 5 = 216 px, boss
        // frames to 540 px, and the background to the full 1920 px height.
        assertEquals(Device.WIDTH / 5, view.largeSprites[0].getWidth());
        assertEquals(Device.WIDTH / 2, view.bossSprites[2].getWidth());
        assertEquals(Device.HEIGHT, view.background.getHeight());
        assertEquals(1, view.world);
        assertEquals(1, view.level);
        assertFalse(view.bossStage);
        // Stage 1 starts with five live cockroaches, matching the 5 * level slots PlayGame scans.
        for (int p = 0; p < 5; p++)
            assertFalse(view.cockroaches[p].inactive || view.cockroaches[p].dead);
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());

        // The background is found by name whatever digits the device's locale writes.
        RuntimeEnvironment.setQualifiers("+ar-rEG");
        // Stage 5 is level 5 of world 1 and the first boss stage.
        start(5);
        assertEquals(5, view.level);
        assertTrue(view.bossStage);
        assertEquals(Device.HEIGHT, view.background.getHeight());
    }

    @Test
    public void gameLoopPostsFramesUntilPausedOrDestroyed() throws Exception {
        start(1);
        Device.Holder holder = Device.holder(game.get());
        int posted = holder.posted;
        float x = view.cockroaches[0].x;
        // 300 ms of real time lets the game thread post frames and move cockroach 0.
        Thread.sleep(300);
        assertTrue(holder.posted > posted);
        assertNotEquals(x, view.cockroaches[0].x, 0);

        game.pause();
        assertTrue(view.stopped);
        assertFalse(view.music.isPlaying());
        // Waits out a frame that was under way when pause set stopped, then expects no post for
        // 300 ms.
        Thread.sleep(100);
        posted = holder.posted;
        Thread.sleep(300);
        assertEquals(posted, holder.posted);

        game.resume();
        Thread.sleep(300);
        assertTrue(holder.posted > posted);
        assertTrue(view.music.isPlaying());

        game.pause().stop().destroy();
        game = null;
        // onDestroy has cleared running, and the checks below show posting has ended for good.
        assertFalse(MainActivity.running);
        Thread.sleep(100);
        posted = holder.posted;
        Thread.sleep(300);
        assertEquals(posted, holder.posted);
    }

    @Test
    public void tapKillsACockroachOnce() throws Exception {
        start(1);
        hold();
        Cockroach cockroach = placeOne();

        // Every cockroach is 500 px from (540, 1000), so this tap misses: no kill and no clap
        // sound.
        Device.touch(view, 540, 1000);
        assertEquals(0, MainActivity.kills);
        assertFalse(shadowOf(view.soundPool).wasResourcePlayed(R.raw.clap));

        Device.touch(view, 540, 500);
        assertTrue(cockroach.dead);
        assertEquals(100, cockroach.ouchFrames);
        assertEquals(1, MainActivity.kills);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.clap));

        // A second tap on the dead body adds nothing, so each kill counts once.
        Device.touch(view, 540, 500);
        assertEquals(1, MainActivity.kills);

        // A tap waits for the frame that the game thread updates and draws under the holder lock.
        Device.Holder holder = Device.holder(game.get());
        CountDownLatch locked = new CountDownLatch(1);
        int[] killsInFrame = new int[1];
        // This thread holds the holder's monitor for 300 ms, as the game thread does while it
        // draws a frame. The touch below must block until the monitor is released, so kills read
        // inside the lock is still 1.
        Thread frame = new Thread(() -> {
            synchronized (holder) {
                locked.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                killsInFrame[0] = MainActivity.kills;
            }
        });
        frame.start();
        locked.await();
        // Puts cockroach 1 under the tap while the lock is held, so the blocked touch has a target
        // to kill.
        view.cockroaches[1].y = 1000;
        Device.touch(view, 540, 1000);
        frame.join();
        assertEquals(1, killsInFrame[0]);
        assertEquals(2, MainActivity.kills);
    }

    @Test
    public void enoughKillsClearTheStageAndTheFifthIsTheBoss() throws Exception {
        start(4);
        hold();
        placeOne();
        view.cockroaches[1].y = 1000;
        // With the two kills below, the 39th leaves stage 4 unchanged and the 40th clears it.
        MainActivity.kills = 38;

        Device.touch(view, 540, 500);
        assertEquals(4, MainActivity.stage);
        assertEquals(0, view.clearFade);

        // The clearing kill moves to stage 5, resets kills, sets clearFade to 400, plays the
        // complete sound and sets up a boss with 50 health.
        Device.touch(view, 540, 1000);
        assertEquals(5, MainActivity.stage);
        assertEquals(0, MainActivity.kills);
        assertEquals(400, view.clearFade);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.complete));
        assertTrue(view.bossStage);
        assertEquals(50, view.cockroaches[0].health);
        assertFalse(view.cockroaches[0].dead);
    }

    @Test
    public void bossTakesFiftyTapsThenTheNextWorldStarts() throws Exception {
        // Creates the static bossClearHandler whose toast is checked at the end; without it, the
        // handler stays null.
        Robolectric.buildActivity(IntroActivity.class).setup();
        // The world-3 background must also load under a locale with other digits.
        RuntimeEnvironment.setQualifiers("+ar-rEG");
        start(10);
        hold();
        Cockroach boss = placeOne();

        Device.touch(view, 540, 500);
        // Stage 10's boss starts at 100 health and each tap takes 2, so one tap leaves 98 and a
        // damage text of 2 in slot 0.
        assertEquals(98, boss.health);
        assertEquals(20, boss.damageTexts[0].life);
        assertEquals(2, boss.damageTexts[0].amount);
        // Taps 2 to 49 leave 100 - 49 * 2 = 2, so the stage is still 10.
        for (int tap = 2; tap < 50; tap++)
            Device.touch(view, 540, 500);
        assertEquals(2, boss.health);
        assertEquals(10, MainActivity.stage);

        // The 50th tap kills the boss: stage 11 is world 3, level 1, no boss, with world 3's
        // background.
        Device.touch(view, 540, 500);
        assertEquals(11, MainActivity.stage);
        assertEquals(3, view.world);
        assertEquals(1, view.level);
        assertFalse(view.bossStage);
        assertColor(background(R.drawable.background_2), view.background.getPixel(540, 960));
        // Runs the main looper for up to 2 s until the toast shows.
        assertTrue(Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000));
        assertEquals(view.context.getString(R.string.boss_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawFramePaintsBackgroundAndHud() throws Exception {
        start(1);
        hold();
        for (Cockroach c : view.cockroaches)
            c.x = -500;
        MainActivity.kills = 5;
        Bitmap frame = draw();
        assertColor(background(R.drawable.background_0), frame.getPixel(540, 960));
        // The kills bar: gold up to half the width, the light footer after it.
        assertTrue(Color.blue(frame.getPixel(100, 1910)) < 128);
        assertTrue(Color.blue(frame.getPixel(1000, 1910)) > 128);

        start(5);
        hold();
        Cockroach boss = placeOne();
        // Centring the boss at (540, 960) with angle 0 fixes where its health bar is drawn; the
        // checks below read row 1136.
        boss.y = 960;
        boss.angle = 0;
        // 25 of 50 health, so the bar is split at its middle.
        boss.health = 25;
        frame = draw();
        // The health bar under the boss: gold for the half left, red for the half lost.
        assertColor(view.getResources().getColor(R.color.gold), frame.getPixel(300, 1136));
        assertColor(view.getResources().getColor(R.color.pomeGranate), frame.getPixel(800, 1136));
        // On a boss stage no kills bar is drawn, so the footer spot shows background.
        assertColor(background(R.drawable.background_0), frame.getPixel(1000, 1910));
    }

    @Test
    public void rulesOfHitsAndMovement() throws Exception {
        start(1);
        hold();
        // Hit boxes are half-open, and an inverted box holds nothing.
        assertTrue(view.rectContains(0, 0, 10, 10, 0, 0));
        assertFalse(view.rectContains(0, 0, 10, 10, 10, 5));
        assertFalse(view.rectContains(0, 0, 10, 10, 5, 10));
        assertFalse(view.rectContains(10, 10, 0, 0, 5, 5));

        Cockroach leaving = view.cockroaches[0], killed = view.cockroaches[1];
        leaving.x = Device.WIDTH + 10;
        leaving.y = 500;
        leaving.movingLeft = false;
        killed.dead = true;
        killed.x = 300;
        killed.y = Device.HEIGHT - 50;
        // leaving is 10 px past the right edge and heading right, so a single update deactivates
        // it.
        view.updateCockroaches();
        assertTrue(leaving.inactive);
        // Spawning into slot 0 reuses the inactive cockroach at one of the four edges, 10 px
        // outside the screen.
        view.spawnIndex = 0;
        view.spawnCockroach();
        assertFalse(leaving.inactive);
        assertTrue(leaving.x == -10 || leaving.x == Device.WIDTH + 10 || leaving.y == -10 || leaving.y == Device.HEIGHT + 10);

        // The dead one falls straight down, never below HEIGHT + 10, and is deactivated within 30
        // updates with its x unchanged.
        for (int frame = 0; frame < 30 && !killed.inactive; frame++) {
            assertTrue(killed.y <= Device.HEIGHT + 10);
            view.updateCockroaches();
        }
        assertTrue(killed.inactive);
        assertEquals(300, killed.x, 0);

        // The boss turns at an edge instead of leaving.
        start(5);
        hold();
        Cockroach boss = placeOne();
        // 200 px from the right edge and heading right; the boss turns left instead of being
        // deactivated.
        boss.x = Device.WIDTH - 200;
        boss.movingLeft = false;
        view.updateCockroaches();
        assertTrue(boss.movingLeft);
        assertFalse(boss.inactive);
    }

    Bitmap draw() {
        Bitmap frame = Bitmap.createBitmap(Device.WIDTH, Device.HEIGHT, Bitmap.Config.ARGB_8888);
        view.drawFrame(new Canvas(frame));
        return frame;
    }

    int background(int id) {
        // Pixel (0, 0) of the resource gives the colour that frame pixels are compared with,
        // within assertColor's tolerance.
        return BitmapFactory.decodeResource(view.getResources(), id).getPixel(0, 0);
    }

    static void assertColor(int expected, int actual) {
        // Each RGB channel may differ by at most 11, and alpha is ignored.
        assertTrue(String.format("%08x near %08x", actual, expected), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }
}

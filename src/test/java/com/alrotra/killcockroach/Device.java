/*
 * Shadows SurfaceView under Robolectric so the game draws into an in-memory Bitmap of 1080x1920.
 * startGame stubs media info, builds MainActivity through setup, and then fires the holder's
 * surfaceCreated and surfaceChanged callbacks itself. The game thread then locks and posts
 * canvases on Holder, and a test watches those posts through posted or nextFrame. Holder's monitor
 * is the one lock shared by the posting thread and a waiting test. Setting valid to false makes
 * the surface disappear.
 */
package com.alrotra.killcockroach;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device's part under Robolectric, shared by the tests and PlayGame: media info
 * for MediaPlayer, a valid surface whose canvas draws on a 1080x1920 Bitmap, the surface
 * callbacks, touches, and the main looper.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {
    public static final int WIDTH = 1080, HEIGHT = 1920;
    /**
     * One holder per shadowed view, so holder(activity) returns the same object the game's
     * callbacks were added to.
     */
    final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        /**
         * Every canvas draws here, so each frame paints over the last one instead of starting
         * blank.
         */
        final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        /**
         * Volatile because the game thread reads valid and bumps posted while test threads do the
         * reverse.
         */
        public volatile boolean valid = true;
        public volatile int posted;
        Bitmap frame;
        /**
         * Set by nextFrame and cleared by the next post, both under the holder's monitor.
         */
        boolean wanted;
        final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return valid;
            }
        };

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return new Canvas(screen);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted++;
            if (wanted) {
                // A copy, because the game thread keeps drawing into screen after the post.
                frame = screen.copy(Bitmap.Config.ARGB_8888, false);
                wanted = false;
            }
            notifyAll();
        }

        /** The next posted frame, or null when none is posted within five seconds. */
        public synchronized Bitmap nextFrame() throws InterruptedException {
            wanted = true;
            frame = null;
            // The deadline is in milliseconds, and waiting in 100 ms slices rechecks the clock. If
            // nothing is posted, for example while the game is paused, wanted stays true and null
            // comes back after five seconds.
            long end = System.nanoTime() / 1000000 + 5000;
            while (wanted && System.nanoTime() / 1000000 < end)
                wait(100);
            return frame;
        }
    }

    public static Holder holder(MainActivity activity) {
        return ((Device) Shadow.extract(activity.surfaceView)).holder;
    }

    /** Starts MainActivity as the device does, then creates its surface. */
    public static ActivityController<MainActivity> startGame(Intent intent) {
        // Every data source reports a 1000 ms duration and no preparation delay, so the game's
        // music can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Holder holder = holder(controller.get());
        // Fired after setup, in the order a real surface reports them, so the game sees its size
        // only once the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.nanoTime() / 1000000 + millis;
        while (true) {
            // Idling runs work posted to the main thread. The condition is checked after each
            // idle, and once more after the deadline has passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.nanoTime() / 1000000 > end)
                return false;
            Thread.sleep(20);
        }
    }

    public static void touch(View view, float x, float y) {
        // A single down event at view coordinates, with down and event time 0, which is all the
        // game's touch handling and the intro listener act on.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void save(Bitmap bitmap, String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static Bitmap screenshot(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}

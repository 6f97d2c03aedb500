/*
 * Hosts the game surface and ties the game to the activity lifecycle through static state:
 * onCreate sets running before inflating the layout, pause and resume toggle surfaceView.stopped
 * and the music, and onDestroy clears running and releases both players.
 */
package com.alrotra.killcockroach;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.res.ResourceIds;

public class MainActivity extends Activity {
    /**
     * Static, so they outlive the activity; the tests reset both before each game.
     */
    public static int kills = 0, stage = 1;
    /**
     * The game thread and the loader run while this is true.
     */
    public static boolean running;
    /**
     * Hidden by MainSurfaceView.ImageLoadTask once the game is loaded.
     */
    public static View loadingView;
    MainSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        running = true;
        setContentView(R.layout.activity_main);
        surfaceView = findViewById(R.id.surface);
        loadingView = findViewById(ResourceIds.loadingViewId);
    }

    @Override
    protected void onPause(){
        super.onPause();
        surfaceView.stopped = true;
        surfaceView.music.pause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        surfaceView.stopped = false;
        surfaceView.music.start();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clearing running ends the game thread and the loader; GameTest expects no frames to be
        // posted after destroy.
        running = false;
        surfaceView.music.release();
        surfaceView.soundPool.release();
    }
}

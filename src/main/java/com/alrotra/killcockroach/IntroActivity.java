/*
 * Shows the title screen, gives its text the shared bold typeface, and starts MainActivity on the
 * first finger-down on the intro view, setting introState to 3 before doing so. It also publishes
 * a static BossClearHandler that shows the boss-clear toast through this activity's context, so
 * game code that has no context can still report a cleared boss.
 */
package com.alrotra.killcockroach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class IntroActivity extends Activity {
    public interface BossClearHandler {
        void onBossCleared();
    }

    public static Typeface typeface;
    /**
     * 3 once a tap has handed over to the game. The game's loader waits for it.
     */
    public static int introState = 0;
    /**
     * Static and null until an IntroActivity has been created; the anonymous handler keeps a
     * reference to the activity that made it.
     */
    public static BossClearHandler bossClearHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        typeface = Typeface.DEFAULT_BOLD;
        ((TextView) findViewById(R.id.title)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tap_to_start)).setTypeface(typeface);

        bossClearHandler = new BossClearHandler() {
            @Override
            public void onBossCleared() {
                Toast.makeText(IntroActivity.this, R.string.boss_clear, Toast.LENGTH_SHORT).show();
            }
        };
        findViewById(R.id.intro).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    introState = 3;
                    startActivity(new Intent(IntroActivity.this, MainActivity.class));
                }
                // Every action is consumed, so the move and up events of the same tap reach this
                // listener but start nothing; only a down starts the game.
                return true;
            }
        });
    }
}

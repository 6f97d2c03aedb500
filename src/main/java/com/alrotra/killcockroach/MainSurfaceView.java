/*
 * Runs a tap-to-squash cockroach game on a SurfaceView. A background thread loops at about 60
 * frames per second, moving, respawning and drawing cockroaches while holding the SurfaceHolder's
 * lock, and UI-thread taps take the same lock to test hits. Progress lives in static MainActivity
 * fields (stage, kills, running). Each stage splits into a world of five stages and a level from 1
 * to 5, and level 5 is a single boss with a health bar. An AsyncTask started on the first surface
 * creation loads the bitmaps, then builds the paints and the cockroach pool and sets loaded, and
 * only after that does the loop draw.
 */
package com.alrotra.killcockroach;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Locale;
import java.util.Random;

public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Plays the short effects; initSounds fills in the three sample IDs below.
     */
    SoundPool soundPool;
    MediaPlayer music;
    int completeSoundId, clapSoundId, cockroachSoundId;
    /**
     * Created and started once from surfaceCreated; nothing shown stops it apart from
     * MainActivity.running turning false.
     */
    private Thread gameThread = null;
    private final int targetFps = 60;
    /**
     * Integer division gives 16 ms per frame, not 16.67, so the loop aims at slightly more than 60
     * frames per second.
     */
    private final long frameMillis = 1000L / targetFps;
    private SurfaceHolder holder;
    /**
     * Keeps surfaceCreated from starting a second loader and game thread when the surface is
     * recreated.
     */
    private boolean firstRun = true;

    Context context;
    int screenWidth, screenHeight;
    /**
     * The loop draws only while loaded is true and stopped is false; onPostExecute sets loaded as
     * its last setup step.
     */
    boolean stopped, loaded = false;

    /**
     * Both derive from MainActivity.stage, with world = (stage-1)/5+1 and level = (stage-1)%5+1;
     * stage 7 gives world 2, level 2.
     */
    int world, level;
    /**
     * True when level is 5. In that mode only slot 0 is moved, drawn and hit-tested.
     */
    boolean bossStage;
    float touchX, touchY;
    /**
     * Set to 30 by a tap and counted down once per drawn frame; drawCursor shows nothing once it
     * goes below zero.
     */
    int tapFrames = 0;
    /**
     * Set to 400 when a stage is cleared and lowered by 4 per HUD frame, so the clear effect lasts
     * 100 frames.
     */
    int clearFade = 0;
    /**
     * Fixed pool whose slots are reused. Normal levels use the first 5*level slots, so level 4
     * uses 20 of the 25.
     */
    Cockroach[] cockroaches = new Cockroach[25];
    /**
     * Slot that spawnCockroach examines next; it wraps at 5*level.
     */
    int spawnIndex = 0;
    public int[] cockroachIds, smallCockroachIds;
    /**
     * One random speed from 0 to 29 for each of the 30 circles in the stage-clear burst.
     */
    int[] circleSpeeds;
    /**
     * Scaled from screen width at load time: large sprites are 1/5 of the width, medium 1/7, small
     * 1/9 and boss 1/2, plus five sizes of target.
     */
    public Bitmap[] largeSprites, mediumSprites, smallSprites, bossSprites, targetSprites;
    public Bitmap background;
    Random random;
    /**
     * Position of the last tap, which both hit-testing and the cursor use; it is written under the
     * holder lock.
     */
    PointF touchPoint = new PointF();
    Paint textPaint, strokePaint, healthFillPaint, healthPaint, progressPaint, footerPaint, spritePaint, clearPaint;

    /**
     * Reused for every on-screen string, and each use clears it with setLength(0) first.
     */
    StringBuilder textBuilder = new StringBuilder(100);

    /**
     * Music starts and sound samples begin loading here, before the surface exists. Registering
     * the callback is what later starts the loader and the game thread.
     */
    public MainSurfaceView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        this.context = context;
        setFocusable(true);
        random = new Random();
        initSounds();
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Called once per frame. It revives the slot at spawnIndex only if that slot has gone
     * inactive. A random edge is chosen: 0 puts the cockroach just above the top, 1 just below the
     * bottom, 2 left of the screen and 3 right of it. The heading across that edge always points
     * inward, and the other axis is random.
     */
    public void spawnCockroach(){
        if(cockroaches[spawnIndex].inactive){
            switch(random.nextInt(4)){
                case 0:
                    cockroaches[spawnIndex].x = random.nextInt(screenWidth);
                    cockroaches[spawnIndex].y = -10;
                    cockroaches[spawnIndex].movingLeft = random.nextBoolean();
                    cockroaches[spawnIndex].movingUp = false;
                    break;
                case 1:
                    cockroaches[spawnIndex].x = random.nextInt(screenWidth);
                    cockroaches[spawnIndex].y = screenHeight + 10;
                    cockroaches[spawnIndex].movingLeft = random.nextBoolean();
                    cockroaches[spawnIndex].movingUp = true;
                    break;
                case 2:
                    cockroaches[spawnIndex].x = -10;
                    cockroaches[spawnIndex].y = random.nextInt(screenHeight);
                    cockroaches[spawnIndex].movingLeft = false;
                    cockroaches[spawnIndex].movingUp = random.nextBoolean();
                    break;
                case 3:
                    cockroaches[spawnIndex].x = screenWidth + 10;
                    cockroaches[spawnIndex].y = random.nextInt(screenHeight);
                    cockroaches[spawnIndex].movingLeft = true;
                    cockroaches[spawnIndex].movingUp = random.nextBoolean();
                    break;
            }
            // Weights are 4 in 10 for size 2 (large sprites), 3 in 10 for size 1 (medium) and 3 in
            // 10 for size 0 (small).
            switch(random.nextInt(10)){
                case 0: case 1: case 2: case 3:
                    cockroaches[spawnIndex].size = 2;
                    break;
                case 4: case 5: case 6:
                    cockroaches[spawnIndex].size = 1;
                    break;
                default:
                    cockroaches[spawnIndex].size = 0;
            }
            // Each axis gets 0.00055 * (1 to level+3) * screenHeight pixels per frame. At level 1
            // with a 1920-pixel height that is 1.056 times 1 to 4, or about 1.06 to 4.22 pixels
            // per frame.
            cockroaches[spawnIndex].speedX = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
            cockroaches[spawnIndex].speedY = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
            cockroaches[spawnIndex].angle = 0.0;
            cockroaches[spawnIndex].stepsX = 0;
            cockroaches[spawnIndex].stepsY = 0;
            cockroaches[spawnIndex].inactive = false;
            cockroaches[spawnIndex].dead = false;
            cockroaches[spawnIndex].ouchFrames = 0;
            cockroaches[spawnIndex].fallSpeed = 0;

            // Plays the cockroach sound on about 1 in 70 successful respawns.
            if(random.nextInt(70) == 0)
                soundPool.play(cockroachSoundId, 1, 1, 0, 0, 1);
        }
        // Advances every frame, even when the slot was still busy. At level 2 it cycles 0 to 9.
        // level stays between 1 and 5 while stage is positive, so the modulus is never zero.
        spawnIndex = (spawnIndex + 1) % (level * 5);
    }

    /**
     * Called after each counted kill to check for a stage clear. Levels 1 to 4 stay inside one
     * world, so only the path after the boss changes world and needs a new background.
     */
    public void advanceStage(){
        if(bossStage){
            // A boss stage holds one cockroach, so its first counted kill clears it.
            if(MainActivity.kills == 1){
                clearFade = 400;
                soundPool.play(completeSoundId, 0.3f, 0.3f, 0, 0, 1);
                MainActivity.stage++;
                MainActivity.kills = 0;
                world = (MainActivity.stage - 1) / 5 + 1;
                level = (MainActivity.stage - 1) % 5 + 1;
                // Rebuilds all 25 slots, which gives the new stage's cockroaches world*50 health.
                resetCockroaches();
                bossStage = false;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The resource name index is ((stage-1)/5)%10, so backgrounds repeat every ten
                // worlds. For stage 51 the index is 50/5%10 = 0.
                int bitmapId = context.getResources().getIdentifier(String.format(Locale.US, "background_%d", ((MainActivity.stage - 1) / 5) % 10), "drawable", context.getPackageName());
                Bitmap temp = BitmapFactory.decodeResource(context.getResources(), bitmapId, options);
                if(temp != null){
                    Bitmap temp2 = Bitmap.createScaledBitmap(temp, screenWidth, screenHeight, true);
                    // createScaledBitmap can hand back the source when no scaling is needed, so
                    // the source is recycled only if it is a different object.
                    if (!temp.isRecycled() && temp != temp2) temp.recycle();
                    // Keeps a mutable RGB_565 copy as the background, then frees the scaled
                    // intermediate unless copy returned that same object.
                    background = temp2.copy(Bitmap.Config.RGB_565, true);
                    if (!temp2.isRecycled() && temp2 != background) temp2.recycle();
                    System.gc();
                }

                // The boss-clear listener is optional and is called through runOnUiThread.
                if(IntroActivity.bossClearHandler != null)
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IntroActivity.bossClearHandler.onBossCleared();
                        }
                    });
            }
        }else{
            // A normal stage clears at 10*level kills, so level 3 needs 30. The stage stops
            // advancing once it reaches 999. Cockroaches already on screen keep running, and the
            // larger 5*level limit brings more slots into play.
            if(MainActivity.stage < 999 && MainActivity.kills >= (level * 10)){
                clearFade = 400;
                soundPool.play(completeSoundId, 0.5f, 0.5f, 0, 0, 1);
                MainActivity.stage++;
                MainActivity.kills = 0;
                world = (MainActivity.stage - 1) / 5 + 1;
                level = (MainActivity.stage - 1) % 5 + 1;

                // Reaching level 5 rebuilds the pool so that slot 0 starts fresh as the boss, with
                // full health.
                if(level == 5){
                    resetCockroaches();
                    bossStage = true;
                }
            }
        }
    }

    /**
     * Runs on the UI thread while holding the holder lock. A tap hits any cockroach whose centre
     * lies in a square the size of targetSprites[2], centred on the touch point, so one tap can
     * hit several cockroaches.
     */
    void onTap(){
        int maxIndex = bossStage ? 1 : 5 * level;
        for(int p = 0; p < maxIndex; p++) {
            if (rectContains((touchPoint.x - (targetSprites[2].getWidth() / 2.0f)), (touchPoint.y - (targetSprites[2].getHeight() / 2.0f)), (touchPoint.x + (targetSprites[2].getWidth() / 2.0f)), (touchPoint.y + (targetSprites[2].getHeight() / 2.0f)), cockroaches[p].x, cockroaches[p].y)) {
                if (!cockroaches[p].inactive) {
                    boolean kill = true;
                    if (bossStage) {
                        // Each boss hit removes world points. A world 2 boss starts with 100
                        // health and needs 50 hits.
                        if (cockroaches[p].health > 0) {
                            cockroaches[p].hitFlash = 10;
                            cockroaches[p].health -= world;

                            // DamageText.next is a single static index shared by all cockroaches.
                            // It wraps at the damage-text array length, so the oldest entry gets
                            // overwritten.
                            cockroaches[p].damageTexts[DamageText.next].life = 20;
                            cockroaches[p].damageTexts[DamageText.next].x = cockroaches[p].x;
                            cockroaches[p].damageTexts[DamageText.next].y = cockroaches[p].y - (targetSprites[2].getHeight() / 2.0f);
                            cockroaches[p].damageTexts[DamageText.next].amount = world;
                            // Horizontal drift is -3 to 3 and the initial vertical speed is -10 to
                            // -5 (upward), both scaled by 0.001*screenHeight.
                            cockroaches[p].damageTexts[DamageText.next].velocityX = random.nextInt(7) - 3;
                            cockroaches[p].damageTexts[DamageText.next].velocityX *= 0.001f * screenHeight;
                            cockroaches[p].damageTexts[DamageText.next].velocityY = random.nextInt(6) - 10;
                            cockroaches[p].damageTexts[DamageText.next].velocityY *= 0.001f * screenHeight;
                            DamageText.next = (DamageText.next + 1) % (cockroaches[p].damageTexts.length);

                            kill = cockroaches[p].health <= 0;
                        }
                    }
                    // The dead check keeps a cockroach that is already falling from being counted
                    // twice. The clap below still plays for any tap on an active cockroach,
                    // falling or wounded ones included.
                    if (kill && !cockroaches[p].dead) {
                        cockroaches[p].ouchFrames = 100;
                        cockroaches[p].dead = true;
                        MainActivity.kills++;

                        advanceStage();
                    }
                    soundPool.play(clapSoundId, 0.3f, 0.3f, 0, 0, 1);
                }
            }
        }
    }

    void drawBackground(Canvas canvas){
        canvas.drawBitmap(background, 0, 0, null);
    }

    /**
     * Draws every sprite first and all text in a second loop, so labels always sit above the
     * sprites.
     */
    void drawCockroaches(Canvas canvas){
        // The paint settings made here and in the boss block carry over into the text drawn by the
        // second loop.
        textPaint.setColor(getResources().getColor(R.color.gold));
        strokePaint.setTextSize(35);
        textPaint.setTextSize(35);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int maxIndex = bossStage ? 1 : 5 * level;
        for(int p = 0; p < maxIndex; p++){
            // frame steps through 0, 0.5, … 4.5, and this ping-pongs it into sprite indices
            // 0,0,1,1,2,1,1,0,0,0 (4.5 gives -0.5, which truncates to 0). Only indices 0 to 2 are
            // ever used.
            int frameIndex = (int) ((cockroaches[p].frame <= 2) ? cockroaches[p].frame : 4 - cockroaches[p].frame);
            Bitmap[] sprites = bossStage ? bossSprites : ((cockroaches[p].size == 0) ? smallSprites : (cockroaches[p].size == 1 ? mediumSprites : largeSprites));
            // The angle is atan2 in radians and is turned into degrees between 0 and 360 to rotate
            // the sprite about its centre.
            double angle = cockroaches[p].angle < 0 ? 360 + Math.toDegrees(cockroaches[p].angle) : Math.toDegrees(cockroaches[p].angle);
            float cx = cockroaches[p].x, cy = cockroaches[p].y;
            // While hitFlash counts down, the tint switches between white, which under MULTIPLY
            // leaves the sprite's colours as they are, and pomegranate on the other frames, so the
            // boss flickers after each hit.
            if(cockroaches[p].hitFlash > 0){
                if((cockroaches[p].hitFlash % 5) == 0)
                    spritePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY));
                else
                    spritePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pomeGranate), PorterDuff.Mode.MULTIPLY));
            } else
                spritePaint.setColorFilter(null);
            // save and restore keep this sprite's rotation from affecting anything drawn
            // afterwards.
            canvas.save();
            canvas.rotate((float)angle, cx, cy);
            canvas.drawBitmap(sprites[frameIndex], cx - (sprites[frameIndex].getWidth() / 2.0f), cy - (sprites[frameIndex].getHeight() / 2.0f), spritePaint);
            canvas.restore();

            if(bossStage){
                // The health bar is 15 pixels tall and sits just under the sprite. A red
                // background, a gold fill scaled by health/maxHealth and a dark grey outline are
                // drawn in that order.
                float healthBarTop = cy + (sprites[0].getHeight() / 2.0f);

                healthPaint.setColor(getResources().getColor(R.color.pomeGranate));
                healthPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(cx - (sprites[0].getWidth() / 2.0f), healthBarTop, cx + (sprites[0].getWidth() / 2.0f), cy + (sprites[0].getHeight() / 2.0f) + 15, healthPaint);

                canvas.drawRect(cx - (sprites[0].getWidth() / 2.0f), healthBarTop, cx - (sprites[0].getWidth() / 2.0f) + (sprites[0].getWidth() * (cockroaches[p].health / cockroaches[p].maxHealth)), cockroaches[p].y + (sprites[0].getHeight() / 2.0f) + 15, healthFillPaint);

                healthPaint.setColor(getResources().getColor(R.color.darkGray));
                healthPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(cx - (sprites[0].getWidth() / 2.0f), healthBarTop, cx + (sprites[0].getWidth() / 2.0f), cy + (sprites[0].getHeight() / 2.0f) + 15, healthPaint);

                textPaint.setColor(getResources().getColor(R.color.white));
                strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextAlign(Paint.Align.CENTER);

                textBuilder.setLength(0);
                textBuilder.append(cockroaches[p].health);
                // The health number is drawn at the right edge of the gold fill, so it moves left
                // as health drops.
                canvas.drawText(textBuilder.toString(), cx - (sprites[0].getWidth() / 2.0f) + (sprites[0].getWidth() * (cockroaches[p].health / cockroaches[p].maxHealth)), cockroaches[p].y + (sprites[0].getHeight() / 2.0f) + 15, strokePaint);
                canvas.drawText(textBuilder.toString(), cx - (sprites[0].getWidth() / 2.0f) + (sprites[0].getWidth() * (cockroaches[p].health / cockroaches[p].maxHealth)), cockroaches[p].y + (sprites[0].getHeight() / 2.0f) + 15, textPaint);
            }

            // The animation advances here in drawing, so it runs only on frames that actually get
            // drawn.
            cockroaches[p].frame = (cockroaches[p].frame + 0.5f) % 5;
        }

        for(int p = 0; p < maxIndex; p++) {
            if (cockroaches[p].ouchFrames > 0) {
                Bitmap[] sprites = bossStage ? bossSprites : (cockroaches[p].size == 0 ? smallSprites : (cockroaches[p].size == 1 ? mediumSprites : largeSprites));
                float cx = cockroaches[p].x, cy = cockroaches[p].y;
                // "Ouch" shows at the bottom edge of the sprite for 100 frames after a kill.
                cy += (sprites[0].getHeight() / 2.0f);

                textBuilder.setLength(0);
                textBuilder.append(context.getString(R.string.ouch));
                canvas.drawText(textBuilder.toString(), cx, cy, strokePaint);
                canvas.drawText(textBuilder.toString(), cx, cy, textPaint);

                cockroaches[p].ouchFrames--;
            }

            // Damage numbers fly in an arc. Gravity adds 0.0009*screenHeight per frame, which is
            // 0.9 pixels at a 1000-pixel height, so an initial -7 pixels per frame stops rising
            // after about 8 frames. Each number lasts 20 frames.
            for(int q = 0; q < cockroaches[p].damageTexts.length; q++){
                if(cockroaches[p].damageTexts[q].life > 0){
                    textPaint.setColor(getResources().getColor(R.color.carrot));

                    textBuilder.setLength(0);
                    textBuilder.append("-").append(cockroaches[p].damageTexts[q].amount);

                    cockroaches[p].damageTexts[q].x += cockroaches[p].damageTexts[q].velocityX;
                    cockroaches[p].damageTexts[q].y += cockroaches[p].damageTexts[q].velocityY;
                    cockroaches[p].damageTexts[q].velocityY += 0.0009f * screenHeight;

                    canvas.drawText(textBuilder.toString(), cockroaches[p].damageTexts[q].x, cockroaches[p].damageTexts[q].y, strokePaint);
                    canvas.drawText(textBuilder.toString(), cockroaches[p].damageTexts[q].x, cockroaches[p].damageTexts[q].y, textPaint);

                    cockroaches[p].damageTexts[q].life--;
                }
            }
        }
    }

    /**
     * Draws the stage-clear burst and text while clearFade is positive, then the stage label. On
     * normal stages it adds the kill progress bar.
     */
    void drawHud(Canvas canvas){
        strokePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if(clearFade > 0){
            // Thirty circles spaced 12 degrees apart fly out from the centre, alternating gold and
            // white.
            for(int p = 0; p < 30; p++){
                clearPaint.setColor(p % 2 == 0 ? getResources().getColor(R.color.gold) : getResources().getColor(R.color.white));
                // setColor resets the alpha on every iteration, so the fade below 100 starts over
                // for each circle.
                if(clearFade < 100)
                    clearPaint.setAlpha(clearFade);
                // Distance from the centre is screenHeight*0.0001*speed*(400-clearFade). At a
                // 1000-pixel height, speed 20 and clearFade 200, that is 400 pixels.
                canvas.drawCircle((float) ((screenWidth / 2.0f) + (screenHeight * 0.0001f * circleSpeeds[p] * (400 - clearFade) * Math.cos(Math.toRadians(p * 12)))), (float) ((screenHeight / 2.0f) + (screenHeight * 0.0001f * circleSpeeds[p] * (400 - clearFade) * Math.sin(Math.toRadians(p * 12)))), 30, clearPaint);
            }
            textPaint.setColor(getResources().getColor(R.color.sunflower));
            strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2);

            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.stage_clear));
            canvas.drawText(textBuilder.toString(), screenWidth / 2.0f, screenHeight / 2.0f, strokePaint);
            canvas.drawText(textBuilder.toString(), screenWidth / 2.0f, screenHeight / 2.0f, textPaint);

            clearFade -= 4;
        }
        textPaint.setColor(getResources().getColor(R.color.white));
        strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f);

        textBuilder.setLength(0);
        // Shows the stage as world-level, for example "2-3" with the localized stage word in
        // front.
        textBuilder.append(context.getString(R.string.stage)).append(" ").append(world).append("-").append(level);
        canvas.drawText(textBuilder.toString(), screenWidth / 2.0f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2, strokePaint);
        canvas.drawText(textBuilder.toString(), screenWidth / 2.0f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2, textPaint);
        if(!bossStage){
            footerPaint.setColor(getResources().getColor(R.color.cloud));
            footerPaint.setStyle(Paint.Style.FILL);
            footerPaint.setAlpha(200);
            canvas.drawRect(0, screenHeight - (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f), screenWidth, screenHeight, footerPaint);

            // The float cast avoids integer division, so 15 kills out of 20 fill 75% of the width.
            canvas.drawRect(0, screenHeight - (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f), ((float)MainActivity.kills / (10 * level)) * screenWidth, screenHeight, progressPaint);

            textPaint.setColor(getResources().getColor(R.color.sunflower));
            textBuilder.setLength(0);
            textBuilder.append(MainActivity.kills).append(" / ").append(10 * level);
            canvas.drawText(textBuilder.toString(), screenWidth / 2.0f, screenHeight - (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3f), strokePaint);
            canvas.drawText(textBuilder.toString(), screenWidth / 2.0f, screenHeight - (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3f), textPaint);
        }
    }

    /**
     * During the 30 frames after a tap the cursor grows through targetSprites[0] to [4], six
     * frames each (seven for the first). tapFrames then drops to -1, and the cursor stays hidden
     * until the next tap.
     */
    void drawCursor(Canvas canvas){
        if(tapFrames <= 30 && tapFrames >= 0){
            if(tapFrames < 6){
                canvas.drawBitmap(targetSprites[4], touchPoint.x - (targetSprites[4].getWidth() / 2.0f), touchPoint.y - (targetSprites[4].getHeight() / 2.0f), null);
            }else if(tapFrames < 12){
                canvas.drawBitmap(targetSprites[3], touchPoint.x - (targetSprites[3].getWidth() / 2.0f), touchPoint.y - (targetSprites[3].getHeight() / 2.0f), null);
            }else if(tapFrames < 18){
                canvas.drawBitmap(targetSprites[2], touchPoint.x - (targetSprites[2].getWidth() / 2.0f), touchPoint.y - (targetSprites[2].getHeight() / 2.0f), null);
            }else if(tapFrames < 24){
                canvas.drawBitmap(targetSprites[1], touchPoint.x - (targetSprites[1].getWidth() / 2.0f), touchPoint.y - (targetSprites[1].getHeight() / 2.0f), null);
            }else if(tapFrames <= 30){
                canvas.drawBitmap(targetSprites[0], touchPoint.x - (targetSprites[0].getWidth() / 2.0f), touchPoint.y - (targetSprites[0].getHeight() / 2.0f), null);
            }
            tapFrames--;
        }
    }

    /**
     * Replaces all 25 slots with new Cockroach and DamageText objects, using the same edge, size
     * and speed rules as spawnCockroach. Every slot starts active with world*50 health.
     * Random.nextInt needs a positive bound, so screenWidth and screenHeight must already be
     * known.
     */
    public void resetCockroaches(){
        for(int p = 0, max = cockroaches.length; p < max; p++){
            cockroaches[p] = new Cockroach();
            for(int q = 0; q < cockroaches[p].damageTexts.length; q++)
                cockroaches[p].damageTexts[q] = new DamageText();
            switch(random.nextInt(4)){
                case 0:
                    cockroaches[p].x = random.nextInt(screenWidth);
                    cockroaches[p].y = -10;
                    cockroaches[p].movingLeft = random.nextBoolean();
                    cockroaches[p].movingUp = false;
                    break;
                case 1:
                    cockroaches[p].x = random.nextInt(screenWidth);
                    cockroaches[p].y = screenHeight + 10;
                    cockroaches[p].movingLeft = random.nextBoolean();
                    cockroaches[p].movingUp = true;
                    break;
                case 2:
                    cockroaches[p].x = -10;
                    cockroaches[p].y = random.nextInt(screenHeight);
                    cockroaches[p].movingLeft = false;
                    cockroaches[p].movingUp = random.nextBoolean();
                    break;
                case 3:
                    cockroaches[p].x = screenWidth + 10;
                    cockroaches[p].y = random.nextInt(screenHeight);
                    cockroaches[p].movingLeft = true;
                    cockroaches[p].movingUp = random.nextBoolean();
                    break;
            }
            switch(random.nextInt(10)){
                case 0: case 1: case 2: case 3:
                    cockroaches[p].size = 2;
                    break;
                case 4: case 5: case 6:
                    cockroaches[p].size = 1;
                    break;
                default:
                    cockroaches[p].size = 0;
            }
            cockroaches[p].speedX = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
            cockroaches[p].speedY = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
            cockroaches[p].angle = 0;
            cockroaches[p].stepsX = 0;
            cockroaches[p].stepsY = 0;
            cockroaches[p].inactive = false;
            cockroaches[p].dead = false;
            cockroaches[p].ouchFrames = 0;
            cockroaches[p].health = world * 50;
            cockroaches[p].maxHealth = cockroaches[p].health;
            cockroaches[p].fallSpeed = 0;
        }
    }

    /**
     * Text is drawn twice, first with the 5-pixel black stroke paint and then with the fill paint,
     * which gives outlined lettering. Both paints use the typeface held by IntroActivity.
     */
    void initPaints(){
        Typeface typeface = IntroActivity.typeface;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.gold));
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(getResources().getColor(R.color.black));
        strokePaint.setTypeface(typeface);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5.f);
        healthFillPaint = new Paint();
        healthFillPaint.setAntiAlias(true);
        healthFillPaint.setColor(getResources().getColor(R.color.gold));
        healthPaint = new Paint();
        healthPaint.setAntiAlias(true);
        healthPaint.setStrokeWidth(1);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(getResources().getColor(R.color.gold));
        progressPaint.setAlpha(200);
        footerPaint = new Paint();
        footerPaint.setAntiAlias(true);
        footerPaint.setStrokeWidth(1);
        spritePaint = new Paint();
        spritePaint.setAntiAlias(true);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom do not. A
     * rectangle of zero or negative size contains nothing.
     */
    public boolean rectContains(float x1, float y1, float x2, float y2, float X, float Y){
        return ((x1 < x2 && y1 < y2) && (X >= x1 && X < x2 && Y >= y1 && Y < y2));
    }

    /**
     * Background music loops at 20% volume from construction onward. SoundPool allows up to 10
     * overlapping streams, and its samples finish loading asynchronously after load returns.
     */
    void initSounds(){
        music = MediaPlayer.create(context, R.raw.countdown_to_myocardial_infarction);
        music.setVolume(0.2f,0.2f);
        music.setLooping(true);
        music.start();

        soundPool = new SoundPool( 10, AudioManager.STREAM_MUSIC, 0);
        clapSoundId = soundPool.load(context, R.raw.clap, 1);
        cockroachSoundId = soundPool.load(context, R.raw.cockroach, 1);
        completeSoundId = soundPool.load(context, R.raw.complete, 1);
    }

    /**
     * Moves each active slot one frame. x and y have separate direction flags and step counters.
     * Every 100 steps an axis gets a new random speed, and its direction may flip only when the
     * other axis dominates the last move. For example, moving left at 4 and down at 1 gives about
     * 166 degrees, which is outside -135 to 135, so the left heading is kept.
     */
    public void updateCockroaches(){
        int frameIndex;
        float x, y;
        int maxIndex = bossStage ? 1 : 5 * level;
        for(int p = 0; p < maxIndex; p++){
            if(!cockroaches[p].dead){
                x = cockroaches[p].x;
                y = cockroaches[p].y;
                if(cockroaches[p].movingLeft){
                    cockroaches[p].x -= cockroaches[p].speedX;
                    cockroaches[p].stepsX++;
                    if(cockroaches[p].stepsX >= 100){
                        cockroaches[p].speedX = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
                        if(Math.toDegrees(cockroaches[p].angle) > -135 && Math.toDegrees(cockroaches[p].angle) < 135)
                            cockroaches[p].movingLeft = random.nextBoolean();
                        cockroaches[p].stepsX = 0;
                    }
                }else{
                    cockroaches[p].x += cockroaches[p].speedX;
                    cockroaches[p].stepsX++;
                    if(cockroaches[p].stepsX >= 100){
                        cockroaches[p].speedX = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
                        if(Math.toDegrees(cockroaches[p].angle) < -45 || Math.toDegrees(cockroaches[p].angle) > 45)
                            cockroaches[p].movingLeft = random.nextBoolean();
                        cockroaches[p].stepsX = 0;
                    }
                }
                if(cockroaches[p].movingUp){
                    cockroaches[p].y -= cockroaches[p].speedY;
                    cockroaches[p].stepsY++;
                    if(cockroaches[p].stepsY >= 100){
                        cockroaches[p].speedY = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
                        if(Math.toDegrees(cockroaches[p].angle) < -135 || Math.toDegrees(cockroaches[p].angle) > -45)
                            cockroaches[p].movingUp = random.nextBoolean();
                        cockroaches[p].stepsY = 0;
                    }
                }else{
                    cockroaches[p].y += cockroaches[p].speedY;
                    cockroaches[p].stepsY++;
                    if(cockroaches[p].stepsY >= 100){
                        cockroaches[p].speedY = 0.00055f * (random.nextInt(level + 3) + 1) * screenHeight;
                        if(Math.toDegrees(cockroaches[p].angle) < 45 || Math.toDegrees(cockroaches[p].angle) > 135)
                            cockroaches[p].movingUp = random.nextBoolean();
                        cockroaches[p].stepsY = 0;
                    }
                }
                // Records the heading of this frame's move in radians, with y pointing down. It
                // rotates the sprite and gates the next direction changes.
                cockroaches[p].angle = Math.atan2(cockroaches[p].y - y, cockroaches[p].x - x);
                if(bossStage){
                    if(cockroaches[p].hitFlash > 0)
                        cockroaches[p].hitFlash--;
                    // The boss bounces off the screen edges instead of leaving
                    frameIndex = (int) ((cockroaches[p].frame <= 2) ? cockroaches[p].frame : 4 - cockroaches[p].frame);
                    // The else-if chain corrects only one edge per frame, and the size check uses
                    // the sprite for the current animation frame.
                    if((cockroaches[p].x - (bossSprites[frameIndex].getWidth() / 2.0f)) < 0)
                        cockroaches[p].movingLeft = false;
                    else if((cockroaches[p].x + (bossSprites[frameIndex].getWidth() / 2.0f)) > screenWidth)
                        cockroaches[p].movingLeft = true;
                    else if((cockroaches[p].y - (bossSprites[frameIndex].getHeight() / 2.0f)) < 0)
                        cockroaches[p].movingUp = false;
                    else if((cockroaches[p].y + (bossSprites[frameIndex].getHeight() / 2.0f)) > screenHeight)
                        cockroaches[p].movingUp = true;
                }else{
                    // Spawn points sit exactly 10 pixels outside the screen, which does not pass
                    // these strict comparisons, so a new cockroach is not retired at once. Going
                    // further out frees the slot for spawnCockroach.
                    if(cockroaches[p].x < -10 || cockroaches[p].x > screenWidth + 10 || cockroaches[p].y < -10 || cockroaches[p].y > screenHeight + 10)
                        cockroaches[p].inactive = true;
                }
            }else{
                // A killed cockroach falls off the bottom of the screen
                cockroaches[p].fallSpeed += (0.0003f * screenHeight);
                // Fall speed grows by 0.0003*screenHeight each frame, 0.6 pixels per frame at a
                // 2000-pixel height. Once the cockroach drops 10 pixels below the screen its slot
                // is freed.
                cockroaches[p].y += cockroaches[p].fallSpeed;
                if(cockroaches[p].y > screenHeight + 10)
                    cockroaches[p].inactive = true;
            }
        }
    }

    /**
     * Drawing order sets layering: background, then cockroaches and their text, then the tap
     * cursor, then the HUD on top.
     */
    public void drawFrame(Canvas canvas){
        canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.INTERSECT);
        drawBackground(canvas);
        drawCockroaches(canvas);
        drawCursor(canvas);
        drawHud(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Only a primary ACTION_DOWN hit-tests. Extra fingers arrive as different action codes and
        // are ignored, and ACTION_MOVE records the finger position without updating touchPoint.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                // A tap changes the game state, so it takes the holder lock that the game thread
                // updates and draws under.
                synchronized (holder) {
                    tapFrames = 30;
                    touchPoint.x = touchX;
                    touchPoint.y = touchY;
                    onTap();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                break;
        }
        // Returning true claims the whole gesture, so the later move events keep arriving.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean focus){
        super.onWindowFocusChanged(focus);
        // Refreshes the cached size, which spawning and layout use.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    @Override
    public void run() {
        Canvas canvas;

        while(MainActivity.running){
            long frameStart = System.currentTimeMillis();

            canvas = null;
            try {
                if (loaded && !stopped && holder.getSurface().isValid()) {
                    // API 26 and above use the hardware-accelerated canvas.
                    if (Build.VERSION.SDK_INT >= 26) {
                        canvas = holder.lockHardwareCanvas();
                    } else {
                        canvas = holder.lockCanvas();
                    }
                    synchronized (holder) {
                        updateCockroaches();
                        spawnCockroach();
                        if (canvas != null)
                            drawFrame(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A canvas is posted only while the surface is still valid.
                if (canvas != null) {
                    if (holder.getSurface().isValid())
                        holder.unlockCanvasAndPost(canvas);
                }
                long frameFinish = System.currentTimeMillis();
                long frameTime = frameFinish - frameStart;
                try {
                    if (frameTime >= frameMillis)
                        Thread.sleep(1);
                    else
                        Thread.sleep(frameMillis - frameTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,  int height) {
        if(width > 0 && height > 0){
            screenWidth = width;
            screenHeight = height;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int bitmapId = context.getResources().getIdentifier(String.format(Locale.US, "background_%d", ((MainActivity.stage - 1) / 5) % 10), "drawable", context.getPackageName());
            Bitmap temp = BitmapFactory.decodeResource(context.getResources(), bitmapId, options);
            if(temp != null){
                Bitmap temp2 = Bitmap.createScaledBitmap(temp, screenWidth, screenHeight, true);
                if (!temp.isRecycled() && temp != temp2) temp.recycle();
                background = temp2.copy(Bitmap.Config.RGB_565, true);
                if (!temp2.isRecycled() && temp2 != background) temp2.recycle();
                System.gc();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        if(firstRun){
            ImageLoadTask t = new ImageLoadTask();
            t.execute();

            gameThread = new Thread(this);
            gameThread.start();
            firstRun = false;
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * onPreExecute allocates the sprite arrays on the UI thread, doInBackground decodes and scales
     * the bitmaps off it, and onPostExecute finishes setup back on the UI thread. Every phase does
     * nothing once loaded is true or the game has stopped running.
     */
    public class ImageLoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute(){
            if(MainActivity.running){
                if(!loaded) {
                    cockroachIds = SpriteIds.cockroaches;
                    smallCockroachIds = SpriteIds.smallCockroaches;

                    largeSprites = new Bitmap[cockroachIds.length];
                    mediumSprites = new Bitmap[cockroachIds.length];
                    smallSprites = new Bitmap[smallCockroachIds.length];
                    bossSprites = new Bitmap[cockroachIds.length];
                    targetSprites = new Bitmap[5];
                }
            }
        }

        @Override
        protected Void doInBackground(Void... args){
            if(MainActivity.running){
                if(!loaded) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;

                    int resId;
                    Bitmap temp, temp2;

                    resId = context.getResources().getIdentifier(String.format(Locale.US, "background_%d", ((MainActivity.stage - 1) / 5) % 10), "drawable", context.getPackageName());
                    temp = BitmapFactory.decodeResource(context.getResources(), resId, options);
                    if(temp != null){
                        temp2 = Bitmap.createScaledBitmap(temp, screenWidth, screenHeight, true);
                        if (!temp.isRecycled() && temp != temp2) temp.recycle();
                        background = temp2.copy(Bitmap.Config.RGB_565, true);
                        if (!temp2.isRecycled() && temp2 != background) temp2.recycle();
                        System.gc();
                    }
                    for (int q = 0; q < cockroachIds.length; q++) {
                        temp = BitmapFactory.decodeResource(context.getResources(), cockroachIds[q], options);
                        if (temp != null) {
                            // Height keeps the aspect ratio: h / (w / target). A 400x300 image
                            // scaled to a 200-pixel width becomes 150 pixels tall.
                            largeSprites[q] = Bitmap.createScaledBitmap(temp, (int) (screenWidth / 5.f), (int) (temp.getHeight() / (temp.getWidth() / (screenWidth / 5.f))), true);
                            if (!temp.isRecycled() && temp != largeSprites[q]) temp.recycle();
                            System.gc();
                        }
                    }
                    for (int q = 0; q < cockroachIds.length; q++) {
                        temp = BitmapFactory.decodeResource(context.getResources(), cockroachIds[q], options);
                        if (temp != null) {
                            mediumSprites[q] = Bitmap.createScaledBitmap(temp, (int) (screenWidth / 7.f), (int) (temp.getHeight() / (temp.getWidth() / (screenWidth / 7.f))), true);
                            if (!temp.isRecycled() && temp != mediumSprites[q]) temp.recycle();
                            System.gc();
                        }
                    }
                    for (int q = 0; q < smallCockroachIds.length; q++) {
                        temp = BitmapFactory.decodeResource(context.getResources(), smallCockroachIds[q], options);
                        if (temp != null) {
                            smallSprites[q] = Bitmap.createScaledBitmap(temp, (int) (screenWidth / 9.f), (int) (temp.getHeight() / (temp.getWidth() / (screenWidth / 9.f))), true);
                            if (!temp.isRecycled() && temp != smallSprites[q]) temp.recycle();
                            System.gc();
                        }
                    }
                    for (int q = 0; q < cockroachIds.length; q++) {
                        temp = BitmapFactory.decodeResource(context.getResources(), cockroachIds[q], options);
                        if (temp != null) {
                            bossSprites[q] = Bitmap.createScaledBitmap(temp, (int) (screenWidth / 2.f), (int) (temp.getHeight() / (temp.getWidth() / (screenWidth / 2.f))), true);
                            if (!temp.isRecycled() && temp != bossSprites[q]) temp.recycle();
                            System.gc();
                        }
                    }
                    temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.target, options);
                    if (temp != null) {
                        for (int q = 0; q < 5; q++)
                            targetSprites[q] = Bitmap.createScaledBitmap(temp, (int) ((screenWidth / 2) * (0.1f * q + 0.5f)), (int) ((screenWidth / 2) * (0.1f * q + 0.5f)), true);
                        // The source is recycled only if none of the five scaled copies turned out
                        // to be the same object.
                        boolean recycle = true;
                        for (int p = 0; p < 5; p++)
                            if (temp == targetSprites[p])
                                recycle = false;
                        if (!temp.isRecycled() && recycle)
                            temp.recycle();
                        System.gc();
                    }

                    // After decoding, it waits up to ten seconds in one-second steps and stops
                    // early once IntroActivity.introState equals 3.
                    for (int p = 0; p < 10; p++) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (IntroActivity.introState == 3)
                            break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            if(MainActivity.running){
                if(!loaded) {
                    // Fixes the burst's random circle speeds once for the whole session.
                    circleSpeeds = new int[30];
                    for (int p = 0; p < 30; p++)
                        circleSpeeds[p] = random.nextInt(30);

                    world = (MainActivity.stage - 1) / 5 + 1;
                    level = (MainActivity.stage - 1) % 5 + 1;
                    bossStage = level == 5;

                    initPaints();
                    resetCockroaches();
                    // Set only after the paints and the pool exist, because the game loop checks
                    // this flag before using them.
                    loaded = true;

                    MainActivity.loadingView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}

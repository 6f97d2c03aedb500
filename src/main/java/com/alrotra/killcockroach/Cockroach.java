/*
 * Plain per-cockroach state in package-level fields, which the game view and the tests read and
 * set directly, with no methods guarding the values.
 */
package com.alrotra.killcockroach;

public class Cockroach {
    float x, y, speedX, speedY, fallSpeed, frame;
    double angle;
    int size, stepsX, stepsY, ouchFrames, hitFlash;
    boolean movingLeft, movingUp, inactive, dead;
    int health;
    /**
     * A float, so that health / maxHealth gives the boss bar's fraction instead of 0 or 1.
     */
    float maxHealth;
    /**
     * Every cockroach has the same length, since DamageText.next wraps at it.
     */
    DamageText[] damageTexts = new DamageText[10];
}

/*
 * One floating damage number: its position, velocity, remaining life and amount.
 */
package com.alrotra.killcockroach;

public class DamageText {
    /**
     * The next slot of a cockroach's damageTexts to fill, shared by all cockroaches.
     */
    static int next = 0;
    int life, amount;
    float x, y, velocityX, velocityY;
}

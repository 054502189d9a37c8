/*
 * Returns a uniformly drawn integer from min to max inclusive, using one lazily created,
 * time-seeded generator.
 */
package com.drabeza.playkids.talk.utils;

import java.util.Random;

public class PKTRandomUtils {

    static Random rand;

    public static int randInt(int min, int max) {

        if (rand == null) {
            rand = new Random(System.currentTimeMillis());
        }

        return rand.nextInt((max - min) + 1) + min;
    }
}

/*
 * Replacement of TGEegPower from NeuroSky's ThinkGear Android SDK, which no registry serves: the
 * eight EEG band powers of one ThinkGear ASIC_EEG_POWER row, the fields that Echo reads.
 */
package com.neurosky.thinkgear;

public class TGEegPower {
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int midGamma;

    /** Reads eight 3-byte big-endian unsigned values from the row's value at p[at]. */
    TGEegPower(byte[] p, int at) {
        int[] v = new int[8];
        for (int k = 0; k < v.length; k++, at += 3) {
            v[k] = (p[at] & 0xFF) << 16 | (p[at + 1] & 0xFF) << 8 | p[at + 2] & 0xFF;
        }
        delta = v[0];
        theta = v[1];
        lowAlpha = v[2];
        highAlpha = v[3];
        lowBeta = v[4];
        highBeta = v[5];
        lowGamma = v[6];
        midGamma = v[7];
    }
}

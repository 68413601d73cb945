/*
 * Replacement of TGRawMulti from NeuroSky's ThinkGear Android SDK, which no registry serves: Echo
 * only casts and prints it, and this replacement sends no MSG_RAW_MULTI.
 */
package com.neurosky.thinkgear;

public class TGRawMulti {
}

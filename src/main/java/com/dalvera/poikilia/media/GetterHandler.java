package com.dalvera.poikilia.media;

import android.os.Handler;

/**
 * Handler of the thread that creates it (the UI thread of the zone player); the player posts its
 * delayed UI work (hiding the on-screen controls) to it.
 */
public class GetterHandler extends Handler {
}

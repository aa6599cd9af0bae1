/*
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (a jar no registry here
 * serves). The player's host activity extends it; here it is a plain Activity base class.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}

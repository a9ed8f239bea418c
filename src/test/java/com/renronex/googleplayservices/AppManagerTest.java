/*
 * Checks that AppManager's immersive mode sets the game view's system UI flags. It also checks
 * that turning the mode off and freeing keeps fullscreen and hidden navigation but drops the
 * sticky immersive flag.
 */
package com.renronex.googleplayservices;

import static com.renronex.googleplayservices.Recorder.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    @Test
    public void immersiveModeSetsTheGameViewsFlags() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        View game = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Fullscreen is 0x4 and hide navigation 0x2, so this is 0x6; sticky adds 0x1000, so the
        // view is expected to go from 0x1006 back to 0x6.
        int fullscreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        AppManager.prepare(activity);
        AppManager.setImmersiveMode(true);
        // The flags are read only after idle(), once what waits on the main looper has run.
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | fullscreen, game.getSystemUiVisibility());
        AppManager.setImmersiveMode(false);
        AppManager.free();
        idle();
        assertEquals(fullscreen, game.getSystemUiVisibility());
    }
}

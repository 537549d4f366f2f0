package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, as its launcher would, and prints what the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.setupActivity(AudioplayerActivity.class);
        ViewGroup grid = (ViewGroup) activity.findViewById(android.R.id.content);
        host.runUntil(() -> ((ViewGroup) grid.getChildAt(0)).getChildCount() > 0, 20000);
        System.out.println("== " + activity.getTitle());
        print(grid);
    }

    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

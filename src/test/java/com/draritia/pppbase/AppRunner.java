package com.draritia.pppbase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host with the stub server, plays a user through the first launch and the
 * adding of a set, and prints what the screen shows. Run it with the README's start command; the
 * plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner extends AppTestBase {

    private void show(String title) {
        System.out.println("== " + title + "\n" + texts(controller.get().getWindow().getDecorView()));
        System.out.println("== Dialogs showing\n" + dialogTexts());
    }

    @Test
    public void run() {
        launch();
        show("First start, stub server at " + server.getUrl());
        addSet("ALS: Sample County");
        show("After adding ALS: Sample County from Settings");
    }
}

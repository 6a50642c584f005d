package com.draritia.pppbase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host with the stub server, plays a user through the first launch and
 * prints what the screen shows. Run it with the README's start command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner extends AppTestBase {

    @Test
    public void run() {
        TabsFragmentActivityLicensed activity = launch();
        System.out.println("== Main screen (stub server at " + server.getUrl() + ")\n" + texts(activity.getWindow().getDecorView()));
        System.out.println("== Dialogs\n" + dialogTexts());
    }
}

package be.elmemex.amicimi;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import be.elmemex.amicimi.storage.UserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OnboardingTest extends AppTestBase {

    @Test
    public void launchRoutesByStoredState() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intro = nextStarted();
        assertTrue(String.valueOf(intro), started(intro, IntroActivity.class));
    }
}

package com.zendetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric, outside the test suite: launches MainActivity as the
 * launcher does and prints the address that its WebView opened. Run: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test public void arrancar() {
        Intent lançador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zendetra.app");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lançador).setup().get();
        System.out.println("O WebView abriu " + shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());
    }
}

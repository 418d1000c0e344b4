package com.velvotro.express.nickon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvotro.express.nickon.Activities.Auth.Login;
import com.velvotro.express.nickon.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static {
        System.setProperty("nickon.base_url", "http://127.0.0.1:1/");
    }

    @Test
    public void noStoredSessionOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}

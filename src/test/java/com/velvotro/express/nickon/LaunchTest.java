/*
 * Checks that launching the main activity with no stored session starts the login activity, read
 * from the next started intent's component class name.
 */
package com.velvotro.express.nickon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.velvotro.express.nickon.Activities.Auth.Login;
import com.velvotro.express.nickon.Activities.MainActivity;

import org.junit.Test;

public class LaunchTest extends AppHarness {

    @Test
    public void noStoredSessionOpensLogin() {
        MainActivity main = launch(MainActivity.class);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.example.perjoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void splashRoutesToLoginWithoutSession() {
        Activity next = App.launch();
        assertEquals(LoginActivity.class, next.getClass());
    }

    @Test
    public void opsAccountSignsInToHome() {
        Activity home = App.signIn("opsmanager", "Ops@12345");
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(App.screen(home), App.screen(home).length() > 0);
        System.out.println(App.screen(home));
    }
}

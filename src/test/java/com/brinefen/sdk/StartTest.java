/*
 * Drives the example game's launch through ExampleRun.toLoginForm() and checks three things: the
 * activity reached is an AdaContainerActivity, GameActivity recorded an initialize result of 0,
 * and the form's layout_main view is visible.
 */
package com.brinefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.example.game.ExampleRun;
import com.example.game.GameActivity;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void launcherReachesTheLoginFormWithInitializeReturningZero() throws Exception {
        Activity form = ExampleRun.toLoginForm();
        assertTrue(form instanceof AdaContainerActivity);
        assertEquals(0, GameActivity.initializeResult);
        assertEquals(View.VISIBLE, view(form, "layout_main").getVisibility());
    }
}

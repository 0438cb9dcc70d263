/*
 * Runs the launch screen alone under Robolectric, without the server base, and checks that the
 * sign-in form asks for the employer URL and rejects an empty one.
 */
package com.selronia.employeeapp.android.controllers;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchControllerTest
{
    @Test
    public void signInFormAsksForTheEmployerUrl()
    {
        LaunchController controller = Robolectric.buildActivity(LaunchController.class).setup().get();
        View root = controller.getWindow().getDecorView();
        // Posted work runs before the search, and Next must be absent until Sign in opens the
        // form.
        ShadowLooper.idleMainLooper();
        assertNull(findByText(root, "Next"));

        findByText(root, "Sign in").performClick();
        ShadowLooper.idleMainLooper();
        // Next is tapped with no URL entered.
        findByText(root, "Next").performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(dialogText("Employer URL is required."));
    }
}

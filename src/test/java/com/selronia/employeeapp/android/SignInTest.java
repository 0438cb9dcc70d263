package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.ScheduleController;

import org.junit.Test;

public class SignInTest extends ServerTest
{
    @Test
    public void passwordSignInOpensTheScheduleAndMenu()
    {
        AppController app = signIn("alex", "alex123");

        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.app_controller_content) instanceof ScheduleController);
        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        await(() -> findByText(menu, "Go home early/overtime") != null);
        assertNotNull(findByText(menu, "Notifications"));
    }
}

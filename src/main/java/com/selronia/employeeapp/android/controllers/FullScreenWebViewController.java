/*
 * Hosts a LaunchUrlController full screen for the URL in the intent's "URL" extra, titled "Login"
 * and given an empty header map. The toolbar is colored from the white-label content and is
 * exposed through getToolbar. The up arrow is enabled, and tapping it finishes the activity.
 */
package com.selronia.employeeapp.android.controllers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.models.AppData;

import java.util.HashMap;

public class FullScreenWebViewController extends AppCompatActivity implements ToolbarController
{
    private Toolbar _toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        setContentView(main);

        _toolbar = new Toolbar(this);
        setSupportActionBar(_toolbar);
        _toolbar.setBackgroundColor(AppData.getWhiteLabelContent().mainColor);
        main.addView(_toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _toolbar.getFixedHeight(), 0.0f));

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.full_screen_controller_content);
        frameLayout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
        main.addView(frameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        String url = getIntent().getStringExtra("URL");
        LaunchUrlController controller;

        try
        {
            // The controller is built on every create but added only when savedInstanceState is
            // null, so a recreated activity discards it.
            controller = LaunchUrlController.newInstance(url, "Login", new HashMap<String, String>());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // A recreated activity gets its controller back from the fragment manager.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(frameLayout.getId(), controller).commit();

        // getSupportActionBar returns the toolbar set above, so these calls must come after
        // setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Finishing closes the whole screen, and returning true marks the up navigation as
        // handled.
        finish();
        return true;
    }

    @Override
    public Toolbar getToolbar()
    {
        return _toolbar;
    }
}

/*
 * Hosts whatever ViewController class the launching intent names, full screen under a toolbar
 * colored from the white-label content. The class comes from the "ControllerClass" extra and is
 * created reflectively with its no-argument constructor, and all intent extras become its
 * arguments. The fragment is added only on a fresh start, and hosted controllers reach the toolbar
 * through getToolbar.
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

public class FullScreenController extends AppCompatActivity implements ToolbarController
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
        // Height 0 with weight 1 lets the content frame fill whatever height the fixed-height
        // toolbar leaves.
        main.addView(frameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Class<?> clazz = (Class<?>) getIntent().getSerializableExtra("ControllerClass");
        ViewController controller;

        try
        {
            // Any failure to create or cast the controller, such as a class without a public
            // no-argument constructor, is rethrown unchecked and ends onCreate.
            controller = (ViewController) clazz.newInstance();
            controller.setArguments(getIntent().getExtras());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // A recreated activity gets its controller back from the fragment manager.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(frameLayout.getId(), controller).commit();
    }

    @Override
    public Toolbar getToolbar()
    {
        return _toolbar;
    }
}

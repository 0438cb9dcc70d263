/*
 * Screen for editing a block of text: the title and starting text come in through the arguments
 * bundle, and the result listener is held in a field set by newInstance. The text view gets the
 * keyboard on every resume; the close button dismisses the keyboard, reports the text and pops the
 * screen, and destruction reports the text again.
 */
package com.selronia.employeeapp.android.controllers;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.selronia.employeeapp.android.views.InputAccessoryView;
import com.selronia.employeeapp.android.views.TextView;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

public class MultilineTextInputController extends ViewController
{
    public static MultilineTextInputController newInstance(String title, String text, ResultListener resultListener)
    {
        MultilineTextInputController controller = new MultilineTextInputController();

        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("initialText", text);
        controller.setArguments(params);
        controller.resultListener = resultListener;

        return controller;
    }

    private TextView _textView;
    private String _initialText;
    private ResultListener resultListener;

    @Override
    protected void viewDidLoad()
    {
        super.viewDidLoad();

        _initialText = getArguments().getString("initialText");

        setTitle(getArguments().getString("title"));

        _textView = new TextView(getActivity());
        _textView.setGravity(Gravity.TOP);
        Font font = Font.lightBrandFont(19);
        _textView.setTypeface(font.getTypeface());
        _textView.setTextSize(font.getSize());
        _textView.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
        _textView.setText(_initialText);
        getViewGroup().addView(_textView);

        InputAccessoryView inputAccessoryView = new InputAccessoryView(getActivity());
        inputAccessoryView.getCloseButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeTapped();
            }
        });

        super.setInputAccessoryView(inputAccessoryView);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //do not show toolbar menu items
        menu.clear();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Opens the keyboard on each resume so typing can start at once.
        App.presentKeyboard(_textView);
    }

    public void onDestroy()
    {
        // Sends the current text to the listener whenever the controller is destroyed, so after
        // closeTapped the listener receives the same text twice.
        resultListener.onResult(_textView.getText().toString());

        super.onDestroy();
    }


    private void closeTapped()
    {
        App.dismissKeyboard(_textView);
        // Reports before popping, so the listener has the text before the screen goes away.
        resultListener.onResult(_textView.getText().toString());

        getNavigationController().popViewController();
    }

    public interface ResultListener
    {
        void onResult(String text);
    }
}

package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Taps.*;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.selronia.employeeapp.android.controllers.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SkillsTest extends ServerTest
{
    static void pickDay(AppController app, int fromToday)
    {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(System.currentTimeMillis());
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        View dialog = dialog("OK");
        ((DatePicker) find(dialog, DatePicker.class)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(dialog, "OK");
    }

    static void choose(View dialog, String item)
    {
        click(row(find(dialog, ListView.class), v -> findByText(v, item) != null));
    }

    /** Attaches a file of these bytes through Add documentation, Add file. */
    static void attach(AppController app, View form, byte[] bytes) throws Exception
    {
        File file = new File(app.getCacheDir(), "certificate.pdf");
        Files.write(file.toPath(), bytes);
        click(row(form, "Add documentation"));
        choose(dialog("Add file"), "Add file");
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertTrue(request.intent.getAction().equals(Intent.ACTION_GET_CONTENT));
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        run(10);
    }

    @Test
    public void addedSkillIsListedWithItsFileThenDeleted() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Skills");
        View list = top(app);
        View form = add(app);
        click(row(form, "Choose skill"));
        choose(dialog("Choose skill\u2026"), "Forklift Licence");
        click(row(form, "Attained"));
        pickDay(app, -100);
        click(row(form, "Expiry"));
        pickDay(app, 265);
        click(row(form, "Other details"));
        ((EditText) find(top(app), EditText.class)).setText("Licence 4471");
        back(app);
        byte[] pdf = new byte[5000];
        Arrays.fill(pdf, (byte) 7);
        attach(app, form, pdf);
        assertNotNull(findByText(form, "Documentation: certificate.pdf"));
        press(root(app), "SAVE");
        dialog("Saved!");
        run(1000);
        assertTrue(server.records("UserSkills").contains(Base64.getEncoder().encodeToString(pdf).substring(0, 60)));
        assertTrue(server.records("UserSkills").contains("Licence 4471"));
        View row = row(find(list, AdapterView.class), v -> findByText(v, "Forklift Licence") != null && findByText(v, "Awaiting approval") != null);

        longClick(row);
        press(dialog("Delete this skill?"), "Delete");
        until(() -> !server.records("UserSkills").contains("Licence 4471"));
    }

    @Test
    public void checksThenASkillWithoutExpiryAndAPhoto() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Skills");
        View form = add(app);
        press(root(app), "SAVE");
        press(dialog("Please choose a skill."), "OK");
        click(row(form, "Choose skill"));
        choose(dialog("Choose skill\u2026"), "Forklift Licence");
        press(root(app), "SAVE");
        press(dialog("Please select the date the skill was attained."), "OK");
        click(row(form, "Attained"));
        pickDay(app, -10);
        press(root(app), "SAVE");
        press(dialog("Please select the date the skill expires."), "OK");
        attach(app, form, new byte[3000001]);
        press(dialog("File too large"), "OK");
        assertNotNull(findByText(form, "Add documentation"));

        click(row(form, "Skill: Forklift Licence"));
        choose(dialog("Choose skill\u2026"), "Barista Level 2");
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(row(form, "Add documentation"));
        choose(dialog("Choose photo"), "Choose photo");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        press(root(app), "SAVE");
        dialog("Saved!");
        assertTrue(server.records("UserSkills").matches("(?s).*\"SkillID\":4,[^}]*\"EffectiveTo\":null,[^}]*\"ImageMIME\":\"/9j/.*"));
    }
}

/*
 * Tests the Skills screen. Adding a skill is tested with a chosen skill, attained and expiry
 * dates, typed details and an attached file, and the saved record and the new list row are checked
 * before the skill is deleted again. The form's checks are tested too: the messages for missing
 * fields, the refusal of an oversized file, and a skill saved without expiry and with a photo. No
 * real picker runs: attach writes a file into the app's cache, takes the intent the app started
 * from the Robolectric shadow and answers it with that file's URI. What was saved is checked by
 * searching the text of the server's UserSkills records.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.longPressRow;
import static com.selronia.employeeapp.android.Views.press;
import static com.selronia.employeeapp.android.Views.row;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.selronia.employeeapp.android.controllers.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SkillsTest extends ServerTest
{
    /** Attaches a file of these bytes through Add documentation, Add file. */
    static void attach(AppController app, View form, byte[] bytes) throws Exception
    {
        // The file sits in the app's cache directory so that the URI handed back below can be
        // read, and its name is what the form later shows.
        File file = new File(app.getCacheDir(), "certificate.pdf");
        Files.write(file.toPath(), bytes);
        tapRow(row(form, "Add documentation"));
        tapRow(row(awaitDialog("Add file"), "Add file"));
        // The picker the app asked for is never shown; the test takes the pending request from the
        // shadow instead.
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertTrue(request.intent.getAction().equals(Intent.ACTION_GET_CONTENT));
        // The result is returned as RESULT_OK with the file's URI as data, as a picker returns it.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A short pause lets the app handle the result before the caller inspects the form.
        letTimePass(10);
    }

    @Test
    public void addedSkillIsListedWithItsFileThenDeleted() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Skills");
        View list = topScreen(app);
        View form = tapAddButton(app);
        tapRow(row(form, "Choose skill"));
        tapRow(row(awaitDialog("Choose skill\u2026"), "Forklift Licence"));
        tapRow(row(form, "Attained"));
        // pickDate takes a signed number, negative here for the attained date and positive below
        // for the expiry.
        pickDate(-100);
        tapRow(row(form, "Expiry"));
        pickDate(265);
        tapRow(row(form, "Other details"));
        // Other details opens a screen of its own; the text goes into its EditText, and the back
        // arrow returns to the form.
        find(topScreen(app), EditText.class).setText("Licence 4471");
        tapBackArrow(app);
        // 5000 bytes of the value 7 stays well under the size the other test shows is refused.
        byte[] pdf = new byte[5000];
        Arrays.fill(pdf, (byte) 7);
        attach(app, form, pdf);
        assertNotNull(findByText(form, "Documentation: certificate.pdf"));
        press(root(app), "SAVE");
        awaitDialog("Saved!");
        letTimePass(1000);
        // Matching the first 60 Base64 characters proves the file content was sent; 60 characters
        // encode exactly the first 45 bytes, so the prefix does not depend on the rest.
        assertTrue(server.records("UserSkills").contains(Base64.getEncoder().encodeToString(pdf).substring(0, 60)));
        assertTrue(server.records("UserSkills").contains("Licence 4471"));
        // A row counts only when it shows both the skill's name and the pending status.
        Predicate<View> added = v -> findByText(v, "Forklift Licence") != null && findByText(v, "Awaiting approval") != null;
        // The wait ends once the list screen is back on top and the new row can be scrolled to.
        awaitAsTimePasses(() -> topScreen(app) == list && row(list, added) != null);

        // The long press goes through the list's onItemLongClick, which asks for confirmation
        // before the delete.
        longPressRow(row(list, added));
        press(awaitDialog("Delete this skill?"), "Delete");
        awaitAsTimePasses(() -> !server.records("UserSkills").contains("Licence 4471"));
    }

    @Test
    public void checksThenASkillWithoutExpiryAndAPhoto() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Skills");
        View form = tapAddButton(app);
        // Each SAVE with a piece missing shows one message, dismissed with OK, in the order skill,
        // attained date, expiry date.
        press(root(app), "SAVE");
        press(awaitDialog("Please choose a skill."), "OK");
        tapRow(row(form, "Choose skill"));
        tapRow(row(awaitDialog("Choose skill\u2026"), "Forklift Licence"));
        press(root(app), "SAVE");
        press(awaitDialog("Please select the date the skill was attained."), "OK");
        tapRow(row(form, "Attained"));
        pickDate(-10);
        press(root(app), "SAVE");
        press(awaitDialog("Please select the date the skill expires."), "OK");
        // A 3000001-byte file is refused, and the form still offers Add documentation, so nothing
        // was attached.
        attach(app, form, new byte[3000001]);
        press(awaitDialog("File too large"), "OK");
        assertNotNull(findByText(form, "Add documentation"));

        // The row now reads the chosen skill, and tapping it reopens the chooser to switch to a
        // skill saved without an expiry date.
        tapRow(row(form, "Skill: Forklift Licence"));
        tapRow(row(awaitDialog("Choose skill\u2026"), "Barista Level 2"));
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // A blank 60 by 40 PNG is written for the photo choice.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tapRow(row(form, "Add documentation"));
        tapRow(row(awaitDialog("Choose photo"), "Choose photo"));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        press(root(app), "SAVE");
        awaitDialog("Saved!");
        // (?s) lets .* cross line breaks, while [^}]* keeps SkillID 4, a null EffectiveTo and the
        // ImageMIME prefix inside the same record object.
        assertTrue(server.records("UserSkills").matches("(?s).*\"SkillID\":4,[^}]*\"EffectiveTo\":null,[^}]*\"ImageMIME\":\"/9j/.*"));
    }
}

package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class LauncherTest extends AppTest {

    @Test
    public void launcherOpensWithItsViewsAndFonts() {
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityLauncher launcher = (ActivityLauncher) start(ActivityLauncher.class, main);
        assertEquals(ActivityLauncher.class.getName(), main.getComponent().getClassName());
        TextView heading = (TextView) launcher.findViewById(R.id.tv_login);
        assertNotNull(heading.getTypeface());
        assertTrue(heading.isShown());
        assertTrue(launcher.findViewById(R.id.btn_country_code) instanceof Button);
        assertTrue(launcher.findViewById(R.id.mobile_number) instanceof EditText);
        assertTrue(launcher.findViewById(R.id.get_started).isShown());
        assertTrue(shadowOf(launcher).getNextStartedActivity() == null);
    }

    @Test
    public void loggedInUserGoesStraightToTracker() {
        ActivityTracker tracker = logIn("Ann", "+447700900001", "secret1");
        assertNotNull(tracker);
        ActivityLauncher launcher = start(ActivityLauncher.class, new Intent(context, ActivityLauncher.class));
        assertEquals(ActivityTracker.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}

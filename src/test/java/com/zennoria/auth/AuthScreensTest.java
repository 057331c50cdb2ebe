/*
 * Drives the login and registration screens of AssistantMainActivity against the backend.
 * Submitting with a required field empty shows nothing, and backend refusals or an unreachable
 * server show their text in responseStateText. Success replaces the activity with one showing the
 * assistant layout and stores the email and nickname in AppSettings. Accounts are registered
 * straight through ApiConnector with emails made unique by System.nanoTime, so runs never collide
 * over an address.
 */
package com.zennoria.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zennoria.Host;
import com.zennoria.R;
import com.zennoria._external.api.ApiConnector;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.settings.AppSettings;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void loginIgnoresEmptyFieldRejectsWrongPasswordThenSignsIn() {
        String email = registered("Ann");
        AssistantMainActivity first = authScreen();
        host.type(R.id.email, email);
        // With the password still empty, no response text appears within 500 ms.
        assertEquals("", submit(R.id.login, 500));
        host.type(R.id.password, "wrong");
        // The wrong password reaches the backend, and its refusal appears within 10 seconds.
        assertEquals("Invalid email or password", submit(R.id.login, 10000));
        host.type(R.id.password, "secret");
        signedIn(first, R.id.login, email, "Ann");
    }

    @Test
    public void registerIgnoresEmptyFieldRejectsTakenEmailThenSignsIn() {
        String taken = registered("Bob");
        AssistantMainActivity first = authScreen();
        ((TabLayout) first.findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.until(() -> first.findViewById(R.id.confirmPassword) != null, 5000);
        host.type(R.id.name, "Ann");
        host.type(R.id.email, taken);
        host.type(R.id.password, "secret");
        // Confirm password is still empty, so nothing is sent.
        assertEquals("", submit(R.id.register, 500));
        host.type(R.id.confirmPassword, "secret");
        assertEquals("Registration failed, the e-mail may already be in use", submit(R.id.register, 10000));
        // A fresh unique address replaces the taken one, so registration succeeds.
        String email = "ann" + System.nanoTime() + "@example.com";
        host.type(R.id.email, email);
        signedIn(first, R.id.register, email, "Ann");
    }

    @Test
    public void loginGoesOnWhenTheScreenIsLeft() {
        String email = registered("Ann");
        AssistantMainActivity first = authScreen();
        host.type(R.id.email, email);
        host.type(R.id.password, "secret");
        // The backend, busy with another caller, answers only once the screen is left.
        synchronized (Host.backend()) {
            first.findViewById(R.id.login).performClick();
            // The activity is finished and destroyed while the backend lock is held, so it is gone
            // before any reply arrives.
            first.finish();
            host.main.pause().stop().destroy();
        }
        // Sign-in still completes without the screen, shown by the stored email.
        host.until(() -> email.equals(AppSettings.getEmail(host.app)), 10000);
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        String email = registered("Ann");
        // The whole block runs with no server reachable.
        Host.withoutServer(() -> {
            authScreen();
            host.type(R.id.email, email);
            host.type(R.id.password, "secret");
            assertEquals("Server connection error", submit(R.id.login, 10000));
        });
    }

    /**
     * An account made on the backend from elsewhere; this phone has not signed in with it.
     */
    private static String registered(String name) {
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        ApiConnector.get().getRegisterResponse(email, "secret", name);
        return email;
    }

    private AssistantMainActivity authScreen() {
        host.launch();
        host.until(() -> host.visible(R.id.authentication_layout), 10000);
        // The assistant layout must be hidden, proving the phone is not yet signed in.
        assertFalse(host.visible(R.id.assisant_layout));
        return host.main.get();
    }

    /**
     * Presses the button and returns the response text the screen shows, "" when none shows
     * within waitMs.
     */
    private String submit(int buttonId, long waitMs) {
        host.main.get().findViewById(buttonId).performClick();
        long end = System.currentTimeMillis() + waitMs;
        // Steps the host and sleeps 20 ms per turn until the response text is visible or the
        // deadline passes.
        while (!host.visible(R.id.responseStateText) && System.currentTimeMillis() < end) {
            host.step();
            Host.sleep(20);
        }
        TextView response = host.main.get().findViewById(R.id.responseStateText);
        // Gives "" if the view is missing or hidden when the wait ends.
        return response == null || !host.visible(R.id.responseStateText) ? "" : response.getText().toString();
    }

    private void signedIn(AssistantMainActivity first, int buttonId, String email, String name) {
        first.findViewById(buttonId).performClick();
        // Waits up to 15 seconds for a different activity instance showing the assistant layout,
        // since the first one is replaced after sign-in.
        host.until(() -> host.main.get() != first && host.visible(R.id.assisant_layout), 15000);
        assertEquals(email, AppSettings.getEmail(host.app));
        assertEquals(name, AppSettings.Nickname);
    }
}

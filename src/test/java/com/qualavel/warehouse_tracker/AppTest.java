package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import warehouse_service.WarehouseService;

/**
 * Runs the app's screens under Robolectric against the stand-in service, which starts once on a
 * free loopback port before the app's classes read url_xml, and goes back to its seed before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SCAN = "com.google.zxing.client.android.SCAN";
    static WarehouseService service;
    static final int PORT;

    static {
        try {
            service = WarehouseService.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PORT = URI.create(service.url()).getPort();
        System.setProperty("url_xml", service.url());
    }

    Application app;

    @Before
    public void seedAndGrantPhoneState() throws Exception {
        if (service == null) {
            service = WarehouseService.start(PORT);
        }
        service.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Stops the service, as a server that can't be reached; the next test starts it again. */
    static void serviceDown() {
        service.stop();
        service = null;
    }

    /** LoginActivity as the launcher starts it, once its warehouse list is filled. */
    LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        Spinner warehouses = login.findViewById(R.id.spin_whsid);
        idleUntil(() -> warehouses.getAdapter() != null);
        return login;
    }

    /** Logs the user in to a warehouse and hands back the started screen's intent, or null. */
    Intent logIn(LoginActivity login, String user, String pass, String warehouse, String expectedToast) {
        ((EditText) login.findViewById(R.id.txt_user)).setText(user);
        ((EditText) login.findViewById(R.id.txt_pass)).setText(pass);
        choose(login.findViewById(R.id.spin_whsid), warehouse);
        click(login, "Login");
        waitToast(expectedToast);
        // The worker shows the toast before it starts the menu, and closes its dialog after.
        idleUntil(() -> !login.bar_module.isShowing());
        return shadowOf(login).getNextStartedActivity();
    }

    MenuActivity menu() {
        Intent menu = logIn(launch(), "admin", "admin123", "Soekarno-Hatta Cargo", "LOGIN SUCCESS");
        return start(MenuActivity.class, menu);
    }

    /** Clicks a button and starts the screen it opens. */
    <T extends Activity> T open(Activity from, String button, Class<T> screen) {
        click(from, button);
        return start(screen, shadowOf(from).getNextStartedActivity());
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void click(Activity activity, String label) {
        Button button = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        assertTrue(button.performClick());
        idle();
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        fail("no item " + item);
    }

    /** Types the text and presses Enter, as a user or a scanner gun would. */
    static void enter(Activity activity, int field, String text) {
        EditText edit = activity.findViewById(field);
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Registers the scanner app for its SCAN action with the package manager. */
    void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Checks that the screen started the scanner with the request code, and hands back the scan. */
    static void scanned(Activity activity, int request, String contents) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(SCAN, started.intent.getAction());
        assertEquals("com.google.zxing.client.android", started.intent.getPackage());
        assertEquals(request, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        idle();
    }

    /** Waits for the toast, then forgets the toasts shown so far. */
    static void waitToast(String text) {
        idleUntil(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}

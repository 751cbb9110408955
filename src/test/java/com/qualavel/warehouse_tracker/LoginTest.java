/*
 * Tests start-up, login, sign-up and the menu against the seeded WarehouseService. At start the
 * warehouses and master tables are loaded into module.db. The tests check a start without the
 * phone permission and a start with the service down, where the local tables stay but login is
 * refused. They also check that a good login sets module.mdl_user and module.mdl_whsid, that bad
 * logins open no menu, the sign-up rules, and that each menu button opens its screen.
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    /**
     * Start-up stores the two seeded irregularity statuses locally and fills the spinner with both
     * warehouses in the service's order.
     */
    @Test
    public void startLoadsWarehousesFromTheService() {
        LoginActivity login = launch();
        assertEquals(2, module.db.rawQuery("SELECT * FROM t_irregularity_status", null).getCount());
        Spinner warehouses = login.findViewById(R.id.spin_whsid);
        assertEquals(2, warehouses.getAdapter().getCount());
        assertEquals("Soekarno-Hatta Cargo", warehouses.getAdapter().getItem(0));
        assertEquals("Kualanamu Cargo", warehouses.getAdapter().getItem(1));
        System.out.println("LoginActivity shows the warehouses " + warehouses.getAdapter().getItem(0)
                + " and " + warehouses.getAdapter().getItem(1));
    }

    /**
     * With the permission denied, both the login start and the sign-up Save ask for
     * READ_PHONE_STATE instead of calling the service. A granted answer for request code 2 then
     * loads the two warehouses.
     */
    @Test
    public void startWithoutThePhonePermissionAsksForItAndLoadsOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        SignupActivity signup = open(login, "Signup", SignupActivity.class);
        fill(signup, "budi", "rahasia");
        click(signup, "Save");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(signup).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Spinner warehouses = login.findViewById(R.id.spin_whsid);
        idleUntil(() -> warehouses.getAdapter() != null && warehouses.getAdapter().getCount() == 2);
    }

    /**
     * The first launch fills the three local tables. A second start with the service stopped shows
     * the failure toast but leaves two rows in each table, and login is still refused because the
     * warehouse list is empty.
     */
    @Test
    public void startWithTheServiceDownKeepsTheMasterDataAndRefusesToLogIn() {
        launch();
        serviceDown();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitToast("Gagal. Tidak dapat mengakses api.tracker.example !");
        for (String table : new String[]{"m_warehouse", "t_irregularity_status", "location_damage"}) {
            assertEquals(table, 2, module.db.rawQuery("SELECT * FROM " + table, null).getCount());
        }
        fill(again, "admin", "admin123");
        click(again, "Login");
        waitToast("Warehouse list is empty");
    }

    /**
     * These module fields are the user and warehouse values that later screens, such as
     * UpdateDamage, send to the service.
     */
    @Test
    public void logInOpensTheMenu() {
        menu();
        assertEquals("admin", module.mdl_user);
        assertEquals("Soekarno-Hatta Cargo", module.mdl_whsid);
    }

    /**
     * logIn returns null when no screen was started. The right password with the other warehouse
     * fails like a wrong password.
     */
    @Test
    public void wrongPasswordOrWarehouseOpensNoMenu() {
        LoginActivity login = launch();
        assertNull(logIn(login, "admin", "wrong", "Soekarno-Hatta Cargo", "FAIL TO LOGIN PLEASE CHECK YOUR ACCOUNT"));
        assertNull(logIn(login, "admin", "admin123", "Kualanamu Cargo", "FAIL TO LOGIN PLEASE CHECK YOUR ACCOUNT"));
    }

    /**
     * The new user is created for the second warehouse, and the sign-up screen finishes before the
     * login with that user starts the menu.
     */
    @Test
    public void signUpCreatesAUserWhoCanThenLogIn() {
        LoginActivity login = launch();
        SignupActivity signup = open(login, "Signup", SignupActivity.class);
        assertEquals(2, ((Spinner) signup.findViewById(R.id.spin_whsid)).getAdapter().getCount());
        fill(signup, "budi", "rahasia");
        choose(signup.findViewById(R.id.spin_whsid), "Kualanamu Cargo");
        click(signup, "Save");
        waitToast("User has been created. Please login.");
        idleUntil(signup::isFinishing);
        assertNotNull(logIn(login, "budi", "rahasia", "Kualanamu Cargo", "LOGIN SUCCESS"));
    }

    /**
     * A taken name and an empty user name are both refused, and the screen stays open so the form
     * can be fixed.
     */
    @Test
    public void signUpRefusesATakenNameAndEmptyFields() {
        SignupActivity signup = open(launch(), "Signup", SignupActivity.class);
        fill(signup, "admin", "other");
        click(signup, "Save");
        waitToast("Fail to create new user.");
        assertFalse(signup.isFinishing());
        fill(signup, "", "other");
        click(signup, "Save");
        waitToast("Mohon isi user dan password !");
        assertFalse(signup.isFinishing());
    }

    /**
     * Each row holds a button label, the screen it must start, and a view id that only that
     * screen's layout needs to contain.
     */
    @Test
    public void menuOpensEveryScreenWithItsLayout() {
        MenuActivity menu = menu();
        Object[][] screens = {
                {"Check status", MainActivity.class, R.id.lin_update},
                {"Find location", FindLocationActivity.class, R.id.dataList},
                {"Breakdown", BreakDownActivity.class, R.id.checkbox_irrugulary},
                {"Release", ReleasePackage.class, R.id.rp_txt_cdono},
                {"Moving in", MovingLocation.class, R.id.bd_txt_loc_to},
                {"Moving out", MovingLocationOut.class, R.id.btn_update},
                {"Damage", UpdateDamage.class, R.id.spnDamage},
                {"Tracking", TrackingStatus.class, R.id.edRlsQty},
                {"Stock opname", StockOpname.class, R.id.list_preview},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity opened = open(menu, (String) screen[0], (Class<? extends Activity>) screen[1]);
            assertNotNull((String) screen[0], opened.findViewById((Integer) screen[2]));
        }
    }

    /**
     * Serves both login and sign-up, since both screens use the txt_user and txt_pass ids.
     */
    private static void fill(Activity signup, String user, String pass) {
        ((EditText) signup.findViewById(R.id.txt_user)).setText(user);
        ((EditText) signup.findViewById(R.id.txt_pass)).setText(pass);
    }
}

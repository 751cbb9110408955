package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class LoginTest extends AppTest {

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

    @Test
    public void logInOpensTheMenu() {
        menu();
        assertEquals("admin", module.mdl_user);
        assertEquals("Soekarno-Hatta Cargo", module.mdl_whsid);
    }

    @Test
    public void wrongPasswordOrWarehouseOpensNoMenu() {
        LoginActivity login = launch();
        assertNull(logIn(login, "admin", "wrong", "Soekarno-Hatta Cargo", "FAIL TO LOGIN PLEASE CHECK YOUR ACCOUNT"));
        assertNull(logIn(login, "admin", "admin123", "Kualanamu Cargo", "FAIL TO LOGIN PLEASE CHECK YOUR ACCOUNT"));
    }

    @Test
    public void signUpCreatesAUserWhoCanThenLogIn() {
        LoginActivity login = launch();
        SignupActivity signup = open(login, "Signup", SignupActivity.class);
        assertEquals(2, ((Spinner) signup.findViewById(R.id.spin_whsid)).getAdapter().getCount());
        fill(signup, "budi", "rahasia");
        choose(signup.findViewById(R.id.spin_whsid), "Kualanamu Cargo");
        click(signup, "Save");
        waitToast("User has been created. Please login.");
        assertTrue(signup.isFinishing());
        assertNotNull(logIn(login, "budi", "rahasia", "Kualanamu Cargo", "LOGIN SUCCESS"));
    }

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

    private static void fill(Activity signup, String user, String pass) {
        ((EditText) signup.findViewById(R.id.txt_user)).setText(user);
        ((EditText) signup.findViewById(R.id.txt_pass)).setText(pass);
    }
}

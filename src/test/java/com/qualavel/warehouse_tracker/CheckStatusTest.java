/*
 * Tests the Check status screen (MainActivity) and the Find location screen against the seeded
 * WarehouseService. They cover the status text and its colour, when the rack update panel is
 * shown, and the rack update seen again by a later lookup and in the location list. They also
 * cover the refusals for an empty rack and a denied phone permission, and the path from the camera
 * permission through the scanner-app offer to a scan. The menu field keeps the MenuActivity of the
 * current test, so a test can open a second screen from it.
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CheckStatusTest extends AppTest {

    private MenuActivity menu;

    /**
     * A non-empty status only shows that the first lookup arrived, so later lookups in a test wait
     * on a specific value.
     */
    private MainActivity lookUp(String awb) {
        menu = menu();
        MainActivity check = open(menu, "Check status", MainActivity.class);
        enter(check, R.id.edAWB, awb);
        idleUntil(() -> !text(check, R.id.txtStatus).isEmpty());
        return check;
    }

    /**
     * The rack update panel starts with the logged-in user, the warehouse and the current rack.
     */
    @Test
    public void lookupShowsStatusAndOpensTheRackUpdate() {
        MainActivity check = lookUp("12345678901");
        assertEquals("Release OK", text(check, R.id.txtStatus));
        assertEquals(Color.GREEN, ((TextView) check.findViewById(R.id.txtStatus)).getCurrentTextColor());
        assertEquals("Green", text(check, R.id.txtClrType));
        assertEquals("12345678901", text(check, R.id.txtAWB));
        assertEquals("RACK-A1", text(check, R.id.txtlocname));
        assertEquals(View.VISIBLE, check.findViewById(R.id.lin_update).getVisibility());
        assertEquals("admin", text(check, R.id.eUserID));
        assertEquals("Soekarno-Hatta Cargo", text(check, R.id.cbWhsID));
        assertEquals("RACK-A1", text(check, R.id.eRack));
    }

    /**
     * The EXAMG status is shown in red and hides the update panel.
     */
    @Test
    public void examgKeepsTheRackUpdateHidden() {
        MainActivity check = lookUp("12345678902");
        assertEquals("EXAMG", text(check, R.id.txtStatus));
        assertEquals(Color.RED, ((TextView) check.findViewById(R.id.txtStatus)).getCurrentTextColor());
        assertEquals(View.GONE, check.findViewById(R.id.lin_update).getVisibility());
    }

    /**
     * After the rack update, Find location lists 3 items: the header, the original RACK-A1 record
     * and the new one. So an update adds a record, compared with 2 items before any update.
     */
    @Test
    public void rackUpdateShowsInTheNextLookupAndInFindLocation() {
        MainActivity check = lookUp("12345678901");
        ((EditText) check.findViewById(R.id.eRack)).setText("RACK-B7");
        click(check, "Update");
        waitToast("Done");
        enter(check, R.id.edAWB, "12345678901");
        idleUntil(() -> text(check, R.id.txtlocname).equals("RACK-B7"));

        FindLocationActivity find = open(menu, "Find location", FindLocationActivity.class);
        enter(find, R.id.edAWB, "12345678901");
        ListView rows = find.findViewById(R.id.dataList);
        idleUntil(() -> rows.getAdapter() != null);
        assertEquals(3, rows.getAdapter().getCount());
    }

    /**
     * Item 0 is the header map, whose "location" value is the column label; records start at item
     * 1.
     */
    @Test
    public void findLocationListsAHeaderAndOneRowPerRackRecord() {
        FindLocationActivity find = open(menu(), "Find location", FindLocationActivity.class);
        enter(find, R.id.edAWB, "12345678901");
        ListView rows = find.findViewById(R.id.dataList);
        idleUntil(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        View record = rows.getAdapter().getView(1, null, rows);
        assertEquals("RACK-A1", ((TextView) record.findViewById(R.id.txtloc)).getText().toString());
        assertEquals("LOCATION", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("location"));
    }

    /**
     * With the phone permission denied, entering an AWB only asks for the permission, and txtAWB
     * still shows the earlier AWB. A denied answer for request code 2 finishes the screen.
     */
    @Test
    public void emptyRackAndMissingPhonePermissionAreRefused() {
        MainActivity check = lookUp("12345678901");
        ((EditText) check.findViewById(R.id.eRack)).setText("");
        click(check, "Update");
        waitToast("Mohon isi rack");

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        enter(check, R.id.edAWB, "12345678903");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("12345678901", text(check, R.id.txtAWB));
        check.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(check.isFinishing());
    }

    /**
     * Without the camera permission, Scan only asks for it; Robolectric records the request as a
     * started activity, and nothing else starts. With the permission but no scanner app, the
     * install dialog opens the store page. With the scanner installed, both screens use request
     * code 101, and the result is looked up as if typed.
     */
    @Test
    public void scanAsksForTheCameraOffersTheScannerAppOrLooksUpItsResult() {
        menu = menu();
        MainActivity check = open(menu, "Check status", MainActivity.class);
        click(check, "Scan");
        assertEquals(Manifest.permission.CAMERA, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(check).getNextStartedActivity().getAction());
        assertNull(shadowOf(check).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(check, "Scan");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(check).getNextStartedActivity();
        assertEquals("market://details?id=com.google.zxing.client.android", store.getDataString());

        installScanner();
        click(check, "Scan");
        scanned(check, 101, "12345678902");
        idleUntil(() -> text(check, R.id.txtStatus).equals("EXAMG"));

        FindLocationActivity find = open(menu, "Find location", FindLocationActivity.class);
        click(find, "Scan");
        scanned(find, 101, "12345678901");
        ListView rows = find.findViewById(R.id.dataList);
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
    }
}

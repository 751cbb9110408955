/*
 * Drives the moving-in and moving-out screens from the menu through lookups, scans, moves and
 * refusals, and checks the fields and toasts each step leaves. A move made in one screen is
 * checked by a later lookup in the same or the other screen, so a test's later asserts hold only
 * if its earlier Update went through. Scans follow a fixed order: installScanner before opening, a
 * button click, then scanned with a request code. Lookups finish after the call that starts them,
 * so idleUntil waits for an expected field text before the asserts that follow.
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class MovingTest extends AppTest {
    /**
     * Set by movingIn so that lookUpOut, later in the same test, opens Moving out from the same
     * menu activity.
     */
    private MenuActivity menu;

    private MovingLocation movingIn() {
        menu = menu();
        return open(menu, "Moving in", MovingLocation.class);
    }

    /**
     * Waits until edQtyLoc is no longer empty, taken as the sign that the lookup has come back, so
     * callers can assert on the quantities at once.
     */
    private MovingLocationOut lookUpOut(MenuActivity from, String awb) {
        MovingLocationOut out = open(from, "Moving out", MovingLocationOut.class);
        enter(out, R.id.edAwb, awb);
        idleUntil(() -> !text(out, R.id.edQtyLoc).isEmpty());
        return out;
    }

    /**
     * Sets the text without enter, so the form can be staged before an Update click; the tests use
     * enter wherever a lookup or a count scan should follow.
     */
    private static void set(MovingLocationOut out, int field, String value) {
        ((EditText) out.findViewById(field)).setText(value);
    }

    @Test
    public void movingInLooksUpAndMovesThePieces() {
        MovingLocation in = movingIn();
        // The AWB goes in with its dash; the check below expects the field to hold it without the
        // dash after the lookup.
        enter(in, R.id.bd_txt_awb, "123-45678903");
        // A total of 6 pieces marks the lookup as finished, so the other fields are read without
        // waiting.
        idleUntil(() -> text(in, R.id.bd_txt_pcs).equals("6"));
        assertEquals("12345678903", text(in, R.id.bd_txt_awb));
        assertEquals("99900033344", text(in, R.id.bd_txt_mawb));
        assertEquals("2026-12-03", text(in, R.id.bd_txt_flightdate));
        assertEquals("SQ956", text(in, R.id.bd_txt_flightno));
        assertEquals("120", text(in, R.id.bd_txt_weight));
        assertEquals("STAGING", text(in, R.id.bd_txt_loc_from));
        ((EditText) in.findViewById(R.id.bd_txt_loc_to)).setText("RACK-C3");
        // Only the stock at STAGING moves: the toast names 2 pcs although the AWB totals 6.
        click(in, "Update");
        waitToast("2 pcs of 12345678903 moved from STAGING to RACK-C3");

        // A second lookup must now show RACK-C3 as the from location, which proves the move was
        // stored and not only displayed.
        enter(in, R.id.bd_txt_awb, "12345678903");
        idleUntil(() -> text(in, R.id.bd_txt_loc_from).equals("RACK-C3"));
        // Moving out, opened from the same menu, sees the same 2 pieces now at RACK-C3.
        MovingLocationOut out = lookUpOut(menu, "12345678903");
        assertEquals("RACK-C3", ((Spinner) out.findViewById(R.id.spnLocFrom)).getSelectedItem());
        assertEquals("2", text(out, R.id.edQtyLoc));
    }

    @Test
    public void movingInRefusals() {
        MovingLocation in = movingIn();
        // An empty AWB is refused before any lookup is made.
        enter(in, R.id.bd_txt_awb, "");
        waitToast("Please input awb or mawb!");
        enter(in, R.id.bd_txt_awb, "11111111111");
        waitToast("AWB not found");
        // The failed lookup leaves loc-from at STAGING, so the next Update is refused only for the
        // loc-to field cleared just below.
        assertEquals("STAGING", text(in, R.id.bd_txt_loc_from));
        ((EditText) in.findViewById(R.id.bd_txt_loc_to)).setText("");
        click(in, "Update");
        waitToast("Please input Loc to!");

        // With READ_PHONE_STATE denied, a valid Update asks for that permission instead of moving
        // anything, and the assert checks that it was the first permission in the request.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ((EditText) in.findViewById(R.id.bd_txt_awb)).setText("12345678903");
        ((EditText) in.findViewById(R.id.bd_txt_mawb)).setText("99900033344");
        ((EditText) in.findViewById(R.id.bd_txt_loc_to)).setText("RACK-C3");
        click(in, "Update");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(in).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void movingInScansFillTheirFieldAndLookUp() {
        installScanner();
        MovingLocation in = movingIn();
        click(in, "Scan MAWB");
        // On this screen request code 102 is the MAWB scan; the lookup by MAWB then fills in AWB
        // 12345678903.
        scanned(in, 102, "99900033344");
        idleUntil(() -> text(in, R.id.bd_txt_awb).equals("12345678903"));
        click(in, "Scan AWB");
        // Code 101 is the AWB scan. The prefixed piece code X12345678901 must bring up the MAWB of
        // 12345678901, so a piece scan finds its AWB.
        scanned(in, 101, "X12345678901");
        idleUntil(() -> text(in, R.id.bd_txt_mawb).equals("99900011122"));
        assertEquals("RACK-A1", text(in, R.id.bd_txt_loc_from));
    }

    @Test
    public void movingOutLooksUpCountsAndMovesPieces() {
        // Before any scans, 12345678901 shows nothing counted to move and 5 pcs at its location.
        MovingLocationOut out = lookUpOut(menu(), "12345678901");
        assertEquals("99900011122", text(out, R.id.edMawb));
        assertEquals("GA880", text(out, R.id.edFlightNo));
        assertEquals("0", text(out, R.id.edQtyMove));
        assertEquals("5", text(out, R.id.edQtyLoc));
        // The plain AWB and the prefixed piece code each count one piece, giving a quantity to
        // move of 2.
        enter(out, R.id.edQtyMoveSCAN, "12345678901");
        enter(out, R.id.edQtyMoveSCAN, "X12345678901");
        idleUntil(() -> text(out, R.id.edQtyMove).equals("2"));
        set(out, R.id.edLocTo, "RACK-Z9");
        click(out, "Update");
        waitToast("2 pcs of 12345678901 moved from RACK-A1 to RACK-Z9");
        // A cleared AWB field shows the form was reset after the move succeeded.
        idleUntil(() -> text(out, R.id.edAwb).isEmpty());

        enter(out, R.id.edAwb, "12345678901");
        Spinner from = out.findViewById(R.id.spnLocFrom);
        // After moving only part of the stock, the AWB sits at two locations, so the from spinner
        // lists 2 entries; choosing RACK-Z9 then shows the 2 pieces moved there.
        idleUntil(() -> from.getAdapter() != null && from.getAdapter().getCount() == 2);
        choose(from, "RACK-Z9");
        idleUntil(() -> text(out, R.id.edQtyLoc).equals("2"));
    }

    @Test
    public void movingOutRefusals() {
        MenuActivity menu = menu();
        // Opened without a lookup, so no from location is set, and Update is refused on that
        // before any other field is checked.
        MovingLocationOut unlooked = open(menu, "Moving out", MovingLocationOut.class);
        set(unlooked, R.id.edAwb, "12345678901");
        set(unlooked, R.id.edQtyMove, "1");
        set(unlooked, R.id.edLocTo, "RACK-Z9");
        click(unlooked, "Update");
        waitToast("Location from tidak boleh kosong");

        MovingLocationOut out = lookUpOut(menu, "12345678901");
        set(out, R.id.edQtyMove, "5");
        // The quantity to move is already 5, equal to the 5 pcs at the location, so one more scan
        // is refused and the count stays at 5.
        enter(out, R.id.edQtyMoveSCAN, "12345678901");
        waitToast("OVER PCS ITEM");
        assertEquals("5", text(out, R.id.edQtyMove));
        // A scan of a different AWB is refused rather than counted.
        enter(out, R.id.edQtyMoveSCAN, "99999999999");
        waitToast("AWB tidak sama, cek kembali atau input manual");

        set(out, R.id.edQtyMove, "0");
        // Each refusal below is staged by changing one field, which shows the order of the checks:
        // a zero quantity, then an empty target location, then more than the 5 pcs at the
        // location, then an empty quantity.
        click(out, "Update");
        waitToast("Qty move tidak boleh 0");
        set(out, R.id.edQtyMove, "1");
        click(out, "Update");
        waitToast("Location tidak boleh kosong");
        set(out, R.id.edQtyMove, "6");
        set(out, R.id.edLocTo, "RACK-Z9");
        click(out, "Update");
        waitToast("Over Qty Pcs");
        set(out, R.id.edQtyMove, "");
        click(out, "Update");
        waitToast("Qty tidak boleh kosong");

        // An unknown AWB is refused at lookup time.
        enter(out, R.id.edAwb, "11111111111");
        waitToast("AWB NOT FOUND, PLEASE TRY AGAIN OR INPUT MANUAL");
        set(out, R.id.edAwb, "12345678901");
        set(out, R.id.edQtyMove, "1");
        // With the service down, Update reports a connection failure instead of a move.
        serviceDown();
        click(out, "Update");
        waitToast("Connection Failure !");
    }

    @Test
    public void movingOutScansLookUpAndFillTheTarget() {
        installScanner();
        // Opened without a lookup; the AWB scan below has to start it.
        MovingLocationOut out = open(menu(), "Moving out", MovingLocationOut.class);
        click(out, "Scan AWB");
        scanned(out, 101, "12345678903");
        // Waiting for 2 pcs at the location shows that the scan started the lookup.
        idleUntil(() -> text(out, R.id.edQtyLoc).equals("2"));
        click(out, "Scan location");
        scanned(out, 102, "RACK-D4");
        // The location scan only fills edLocTo, with no lookup behind it, so the assert needs no
        // wait.
        assertEquals("RACK-D4", text(out, R.id.edLocTo));
    }
}

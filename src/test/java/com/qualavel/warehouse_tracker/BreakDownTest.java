/*
 * Drives the Breakdown screen against the seeded WarehouseService. The tests cover an AWB lookup
 * that fills the shipment fields, and the date and flight-number spinners shown when an AWB is on
 * several flights. They also cover counting pieces through the scan field, the refusals on Save,
 * and the camera scanner for the AWB and the ULD. The last test checks the consignee suggestions
 * on the Next screen, including what happens when the service is down. Each test opens the screen
 * from a fresh login through menu().
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class BreakDownTest extends AppTest {

    /**
     * The MAWB field is what shows that the answer arrived, so callers pass the MAWB that is
     * seeded for the AWB.
     */
    private BreakDownActivity lookUp(String awb, String mawb) {
        BreakDownActivity breakdown = open(menu(), "Breakdown", BreakDownActivity.class);
        enter(breakdown, R.id.bd_txt_awb, awb);
        idleUntil(() -> text(breakdown, R.id.bd_txt_mawb).equals(mawb));
        return breakdown;
    }

    /**
     * This stands in for a scanner gun: the code is typed into the counting field and Enter is
     * pressed, and then the UI thread is idled.
     */
    private static void scanGun(BreakDownActivity breakdown, String code) {
        enter(breakdown, R.id.edQtyMoveSCAN, code);
        idle();
    }

    /**
     * The second lookup waits on the weight and not the MAWB, because both AWBs share the MAWB
     * 99900011122, so a MAWB wait would pass before the new answer came.
     */
    @Test
    public void lookupOfOneFlightFillsTheFields() {
        BreakDownActivity breakdown = lookUp("12345678901", "99900011122");
        assertEquals(View.GONE, breakdown.findViewById(R.id.btn_next).getVisibility());
        enter(breakdown, R.id.bd_txt_awb, "12345678902");
        idleUntil(() -> text(breakdown, R.id.bd_txt_weight).equals("3"));
        assertEquals(View.VISIBLE, breakdown.findViewById(R.id.btn_next).getVisibility());
        assertEquals("2026-12-01", text(breakdown, R.id.bd_txt_flightdate));
        assertEquals("GA880", text(breakdown, R.id.bd_txt_flightno));
        assertEquals("AKE1001GA", text(breakdown, R.id.bd_txt_uld));
        assertEquals("AKE1001GA", text(breakdown, R.id.bd_txt_actuld));
        assertEquals("0", text(breakdown, R.id.bd_txt_pcs));
        assertEquals("3", text(breakdown, R.id.bd_txt_weight));
        assertEquals("30", text(breakdown, R.id.edWeight));
        assertEquals("Books", text(breakdown, R.id.bd_txt_desc));
        assertEquals("CV.BINTANG TIMUR", text(breakdown, R.id.db_txt_consigneecompany));
    }

    /**
     * AWB 12345678903 gives three date items and makes the date spinner visible. Choosing the date
     * then fills the number spinner with two items, and only choosing a number fills the fields
     * from that flight.
     */
    @Test
    public void lookupOfSeveralFlightsFillsTheFieldsFromTheChosenFlight() {
        BreakDownActivity breakdown = open(menu(), "Breakdown", BreakDownActivity.class);
        enter(breakdown, R.id.bd_txt_awb, "12345678903");
        Spinner dates = breakdown.findViewById(R.id.spnflightdate);
        idleUntil(() -> dates.getAdapter() != null);
        assertEquals(3, dates.getAdapter().getCount());
        assertEquals(View.VISIBLE, dates.getVisibility());
        choose(dates, "2026-12-04");
        Spinner numbers = breakdown.findViewById(R.id.spnflightno);
        idleUntil(() -> numbers.getAdapter() != null && numbers.getAdapter().getCount() == 2);
        choose(numbers, "SQ958");
        idleUntil(() -> text(breakdown, R.id.bd_txt_weight).equals("2"));
        assertEquals("99900033344", text(breakdown, R.id.bd_txt_mawb));
        assertEquals("PMC2003SQ", text(breakdown, R.id.bd_txt_actuld));
        assertEquals("0", text(breakdown, R.id.bd_txt_pcs));
        assertEquals("40", text(breakdown, R.id.edWeight));
    }

    /**
     * The accepted codes are an exact match, one extra leading character and one extra trailing
     * character, and each adds one piece. Three scans bring pcs to 3, the total, so the fourth is
     * refused with "OVER PCS ITEM" and pcs stays 3. A different AWB is refused and the scan field
     * is cleared.
     */
    @Test
    public void countingAcceptsOneExtraCheckCharacterAndStopsAtTheTotal() {
        BreakDownActivity breakdown = lookUp("12345678902", "99900011122");
        scanGun(breakdown, "12345678902");
        scanGun(breakdown, "X12345678902");
        scanGun(breakdown, "12345678902Y");
        assertEquals("3", text(breakdown, R.id.bd_txt_pcs));
        scanGun(breakdown, "12345678902");
        waitToast("OVER PCS ITEM");
        assertEquals("3", text(breakdown, R.id.bd_txt_pcs));
        scanGun(breakdown, "99999999999");
        waitToast("AWB tidak sama, cek kembali atau input manual");
        assertEquals("", text(breakdown, R.id.edQtyMoveSCAN));
    }

    /**
     * Two scans and an irregularity are saved, and the irregularity is read back from the row at
     * index 1 of the service's shipment table. A new lookup then shows pcs 2, so the saved count
     * comes back from the service.
     */
    @Test
    public void saveSendsTheCountAndIrregularityAndALaterLookupShowsIt() {
        BreakDownActivity breakdown = lookUp("12345678902", "99900011122");
        scanGun(breakdown, "12345678902");
        scanGun(breakdown, "12345678902");
        click(breakdown, "Irregularity");
        assertEquals(View.VISIBLE, breakdown.findViewById(R.id.ly_desc).getVisibility());
        choose(breakdown.findViewById(R.id.spnIrregulary), "Wet package");
        ((EditText) breakdown.findViewById(R.id.bd_txt_actuld)).setText("ULD-9");
        click(breakdown, "Save");
        waitToast("SUCCESS TO UPDATE");
        assertEquals("", text(breakdown, R.id.bd_txt_awb));
        assertEquals("Wet package", service.table("shipment").get(1).get("irregularity"));

        enter(breakdown, R.id.bd_txt_awb, "12345678902");
        idleUntil(() -> text(breakdown, R.id.bd_txt_pcs).equals("2"));
    }

    /**
     * The order matters here. First pcs 4 is above the total of 3. Then the ULD is empty. Then the
     * save succeeds and clears the form, so the next Save finds empty quantities. A new lookup
     * shows the saved count of 1, and saving the same ULD again is refused as a duplicate.
     */
    @Test
    public void saveRefusals() {
        BreakDownActivity breakdown = lookUp("12345678902", "99900011122");
        ((EditText) breakdown.findViewById(R.id.bd_txt_pcs)).setText("4");
        click(breakdown, "Save");
        waitToast("Scan Qty more than Total Qty");
        ((EditText) breakdown.findViewById(R.id.bd_txt_pcs)).setText("1");
        ((EditText) breakdown.findViewById(R.id.bd_txt_actuld)).setText("");
        click(breakdown, "Save");
        waitToast("ULD is empty");
        ((EditText) breakdown.findViewById(R.id.bd_txt_actuld)).setText("ULD-9");
        click(breakdown, "Save");
        waitToast("SUCCESS TO UPDATE");
        click(breakdown, "Save");
        waitToast("Scan Qty or Total Qty is empty");

        enter(breakdown, R.id.bd_txt_awb, "12345678902");
        idleUntil(() -> text(breakdown, R.id.bd_txt_pcs).equals("1"));
        ((EditText) breakdown.findViewById(R.id.bd_txt_actuld)).setText("ULD-9");
        click(breakdown, "Save");
        waitToast("AWB AND ULD ALREADY EXIST");

        // This AWB comes back with 5 pieces already counted, so Save is refused.
        enter(breakdown, R.id.bd_txt_awb, "12345678901");
        idleUntil(() -> text(breakdown, R.id.bd_txt_pcs).equals("5"));
        click(breakdown, "Save");
        waitToast("All Package already scan");

        enter(breakdown, R.id.bd_txt_awb, "11111111111");
        waitToast("NO DATA FOUND");
    }

    /**
     * Scan AWB uses request code 101 and Scan ULD uses 102. The scanned AWB also accepts one extra
     * leading character, and the ULD result is written straight into the field without a lookup.
     */
    @Test
    public void scansLookUpTheAwbAndFillTheUld() {
        installScanner();
        BreakDownActivity breakdown = open(menu(), "Breakdown", BreakDownActivity.class);
        click(breakdown, "Scan AWB");
        scanned(breakdown, 101, "X12345678902");
        idleUntil(() -> text(breakdown, R.id.bd_txt_mawb).equals("99900011122"));
        click(breakdown, "Scan AWB");
        scanned(breakdown, 101, "12345678901");
        idleUntil(() -> text(breakdown, R.id.bd_txt_weight).equals("5"));
        click(breakdown, "Scan ULD");
        scanned(breakdown, 102, "ULD-77");
        assertEquals("ULD-77", text(breakdown, R.id.bd_txt_actuld));
    }

    /**
     * Next opens without any lookup. Each query follows a key-up dispatched after setText, the way
     * a typed key would arrive. The two matches for "ang" leave the address empty until one is
     * picked, and picking it fills the address.
     */
    @Test
    public void consigneeOffersMatchingCompaniesAndBackReturns() {
        BreakDownActivity breakdown = open(menu(), "Breakdown", BreakDownActivity.class);
        BreakDownNextActivity next = open(breakdown, "Next", BreakDownNextActivity.class);
        AutoCompleteTextView consignee = next.findViewById(R.id.txt_auto_consignee);
        consignee.setText("ang");
        consignee.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_G));
        idleUntil(() -> consignee.getAdapter() != null);
        assertEquals(2, consignee.getAdapter().getCount());
        assertEquals("PT. ANGKASA LOGISTIK", consignee.getAdapter().getItem(0));
        assertEquals("", text(next, R.id.txt_consignaddress));
        consignee.showDropDown();
        idle();
        consignee.setListSelection(0);
        consignee.performCompletion();
        assertEquals("PT. ANGKASA LOGISTIK", consignee.getText().toString());
        assertEquals("Jl. Raya Bandara 1, Tangerang", text(next, R.id.txt_consignaddress));
        assertTrue(open(next, "Back", BreakDownActivity.class) != null);

        // With the service stopped, the next query shows the connection toast.
        serviceDown();
        consignee.setText("bin");
        consignee.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N));
        waitToast("Connection failure.");
    }
}

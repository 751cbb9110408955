/*
 * Covers the release screen, which looks up a CDO and an AWB, counts scanned pieces and releases
 * them, and the tracking screen, which reports flights, released pieces and locations. lookUpCdo
 * stores its menu in the field, and track opens Tracking from that field, so a test must set menu
 * before calling track. The first test chains a release into a repeated lookup and then into
 * tracking, which shows that the released count carries across screens.
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class ReleaseTrackingTest extends AppTest {
    private MenuActivity menu;

    /**
     * The CDO is set without enter, so only entering the AWB starts the lookup.
     */
    private ReleasePackage lookUpCdo(String cdo, String awb) {
        menu = menu();
        ReleasePackage release = open(menu, "Release", ReleasePackage.class);
        ((EditText) release.findViewById(R.id.rp_txt_cdono)).setText(cdo);
        enter(release, R.id.rp_txt_awb, awb);
        return release;
    }

    private TrackingStatus track(String awb) {
        TrackingStatus tracking = open(menu, "Tracking", TrackingStatus.class);
        enter(tracking, R.id.edAwb, awb);
        return tracking;
    }

    @Test
    public void releaseCountsThePiecesAndShowsInTrackingAndTheNextLookup() {
        ReleasePackage release = lookUpCdo("CDO-0001", "12345678901");
        idleUntil(() -> text(release, R.id.edPcs).equals("5"));
        assertEquals("99900011122", text(release, R.id.rp_txt_mawb));
        assertEquals("3", text(release, R.id.edQtyMove));
        assertEquals("0", text(release, R.id.edQtyLoc));
        // Four scans against a limit of 3: the fourth is refused with OVER PCS ITEM and the
        // counted value stays at 3.
        for (int i = 0; i < 4; i++) {
            enter(release, R.id.edQtyMoveSCAN, "12345678901");
        }
        waitToast("OVER PCS ITEM");
        assertEquals("3", text(release, R.id.edQtyLoc));
        click(release, "Release");
        waitToast("3 pcs released on CDO CDO-0001");
        // A cleared CDO field shows the form was reset after the release.
        idleUntil(() -> text(release, R.id.rp_txt_cdono).isEmpty());

        ((EditText) release.findViewById(R.id.rp_txt_cdono)).setText("CDO-0001");
        // The same CDO and AWB are refused now, because every piece on the CDO has been released.
        enter(release, R.id.rp_txt_awb, "12345678901");
        waitToast("SEMUA ITEM TELAH DI RELEASE");

        TrackingStatus tracking = track("12345678901");
        // Tracking then reports the 3 released pieces, with edPcs reading 2.
        idleUntil(() -> text(tracking, R.id.edRlsQty).equals("3") && text(tracking, R.id.edPcs).equals("2"));
    }

    @Test
    public void releaseRefusals() {
        ReleasePackage release = lookUpCdo("", "12345678901");
        // An empty CDO is refused when the AWB is entered.
        waitToast("CDO tidak boleh kosong");
        // Release without a successful lookup is refused for the missing from location.
        click(release, "Release");
        waitToast("Location from is empty");
        ((EditText) release.findViewById(R.id.rp_txt_cdono)).setText("CDO-9999");
        enter(release, R.id.rp_txt_awb, "12345678901");
        // An unknown CDO gives the same not-found message as an unknown AWB.
        waitToast("AWB NOT FOUND, PLEASE TRY AGAIN OR INPUT MANUAL");

        ((EditText) release.findViewById(R.id.rp_txt_cdono)).setText("CDO-0001");
        enter(release, R.id.rp_txt_awb, "12345678901");
        idleUntil(() -> text(release, R.id.edPcs).equals("5"));
        click(release, "Release");
        // Nothing has been counted after the lookup, so release is refused as below the total. The
        // next checks edit the count field directly: 4 is refused as above the total, and an empty
        // count as empty.
        waitToast("Scan Qty less than Total Qty");
        ((EditText) release.findViewById(R.id.edQtyLoc)).setText("4");
        click(release, "Release");
        waitToast("Scan Qty more than Total Qty");
        ((EditText) release.findViewById(R.id.edQtyLoc)).setText("");
        click(release, "Release");
        waitToast("Scan Qty or Total Qty is empty");
    }

    @Test
    public void releaseScansLookUpTheCdoAndTheAwb() {
        installScanner();
        menu = menu();
        ReleasePackage release = open(menu, "Release", ReleasePackage.class);
        click(release, "Scan CDO");
        // On this screen request code 101 is the CDO scan, and its lookup fills in the AWB.
        scanned(release, 101, "CDO-0001");
        idleUntil(() -> text(release, R.id.rp_txt_awb).equals("12345678901"));
        ((EditText) release.findViewById(R.id.rp_txt_mawb)).setText("");
        click(release, "Scan AWB");
        // Code 102 is the AWB scan here; the prefixed piece code and the plain AWB below both lead
        // to the same MAWB.
        scanned(release, 102, "X12345678901");
        idleUntil(() -> text(release, R.id.rp_txt_mawb).equals("99900011122"));
        ((EditText) release.findViewById(R.id.rp_txt_mawb)).setText("");
        click(release, "Scan AWB");
        scanned(release, 102, "12345678901");
        idleUntil(() -> text(release, R.id.rp_txt_mawb).equals("99900011122"));
        // The AWB scans leave the CDO as it was.
        assertEquals("CDO-0001", text(release, R.id.rp_txt_cdono));
    }

    @Test
    public void trackingShowsFlightsReleasedPiecesAndLocations() {
        menu = menu();
        TrackingStatus tracking = track("12345678903");
        Spinner dates = tracking.findViewById(R.id.edFlightDate);
        Spinner numbers = tracking.findViewById(R.id.edFlightNo);
        // Waits for both the flight-number adapter and the pieces, since the spinners are filled
        // by the lookup; the date spinner then offers 2 flight dates.
        idleUntil(() -> numbers.getAdapter() != null && text(tracking, R.id.edPcs).equals("2"));
        assertEquals(2, dates.getAdapter().getCount());
        assertEquals("99900033344", text(tracking, R.id.edMawb));
        assertEquals("0", text(tracking, R.id.edRlsQty));
        assertEquals("STAGING", ((Spinner) tracking.findViewById(R.id.spnLocFrom)).getSelectedItem());
        // Choosing the other flight date and number keeps the same MAWB and pieces.
        choose(dates, "2026-12-04");
        choose(numbers, "SQ958");
        idleUntil(() -> text(tracking, R.id.edMawb).equals("99900033344") && text(tracking, R.id.edPcs).equals("2"));
    }

    @Test
    public void trackingRefusesAnEmptyOrUnknownAwb() {
        menu = menu();
        TrackingStatus tracking = track("");
        waitToast("Please input awb");
        enter(tracking, R.id.edAwb, "11111111111");
        waitToast("AWB NOT FOUND, PLEASE TRY AGAIN OR INPUT MANUAL");
        // An unknown AWB also clears the AWB field.
        assertEquals("", text(tracking, R.id.edAwb));
    }

    @Test
    public void trackingScansLookUpAndFillThePieces() {
        installScanner();
        menu = menu();
        TrackingStatus tracking = open(menu, "Tracking", TrackingStatus.class);
        click(tracking, "Scan AWB");
        scanned(tracking, 101, "12345678901");
        // Code 101 is the AWB scan here; waiting for 5 pieces shows its lookup ran.
        idleUntil(() -> text(tracking, R.id.edPcs).equals("5"));
        click(tracking, "Scan location");
        scanned(tracking, 102, "RACK-A1");
        assertEquals("RACK-A1", text(tracking, R.id.edPcs));
    }
}

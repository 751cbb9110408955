/*
 * Exercises the stock-opname screen: looking up an AWB, counting pieces by typed or camera scans,
 * adding counted rows to the local t_stock_opname table, previewing them, and uploading or
 * discarding them. rows() reads that table through module.db, so the tests check what is stored on
 * the device, and service.table("stock") shows what reached the service. lookUp opens a new screen
 * from a new menu each time and waits for eqty to read 0 as the sign that the lookup finished.
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StockOpnameTest extends AppTest {

    private StockOpname lookUp(String awb) {
        StockOpname stock = open(menu(), "Stock opname", StockOpname.class);
        enter(stock, R.id.eawb, awb);
        idleUntil(() -> text(stock, R.id.eqty).equals("0"));
        return stock;
    }

    /** Adds the looked-up AWB at a location with a count. */
    private static void add(StockOpname stock, String location, String count) {
        ((EditText) stock.findViewById(R.id.elocation)).setText(location);
        ((EditText) stock.findViewById(R.id.eqty)).setText(count);
        click(stock, "Add");
    }

    private static int rows() {
        // Counts every row of the local table; both Upload and the discard choice on back are
        // expected to empty it.
        return module.db.rawQuery("SELECT * FROM t_stock_opname", null).getCount();
    }

    @Test
    public void lookupFillsTheFormAndTheCountScanAddsPieces() {
        StockOpname stock = lookUp("12345678903");
        assertEquals("99900033344", text(stock, R.id.emawb));
        assertEquals("SQ958", text(stock, R.id.eflight_no));
        assertEquals("BC11-0003", text(stock, R.id.ebc11));
        assertEquals("40", text(stock, R.id.etot_weight));
        assertEquals("PMC2003SQ", text(stock, R.id.euld_number));
        assertEquals("PT.ANUGERAH CARGO", text(stock, R.id.econsignee_name));
        assertEquals("Machine parts", text(stock, R.id.edescription));
        // Only a positive day count is checked, because the number of days grows with the current
        // date.
        assertTrue(Integer.parseInt(text(stock, R.id.edays)) > 0);
        // The date field defaults to today in yyyy-MM-dd, so the expected text is built from the
        // clock rather than fixed.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(stock, R.id.edate));

        // A plain scan and a prefixed piece scan of the same AWB each add one, giving 2.
        enter(stock, R.id.eawb_qty, "12345678903");
        enter(stock, R.id.eawb_qty, "X12345678903");
        assertEquals("2", text(stock, R.id.eqty));
        // A scan that lacks the leading digit is refused like a different AWB, so a matching tail
        // alone is not enough.
        enter(stock, R.id.eawb_qty, "2345678903");
        waitToast("AWB tidak sama, cek kembali atau input manual");
        enter(stock, R.id.eawb_qty, "99999999999");
        waitToast("AWB tidak sama, cek kembali atau input manual");
        assertEquals("2", text(stock, R.id.eqty));

        click(stock, "Date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 here shows as month 01 in the field.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // idle lets the picker's callback run before the field is read.
        idle();
        assertEquals("2026-01-05", text(stock, R.id.edate));
    }

    @Test
    public void cameraScansFillTheFieldsAndCountOnlyTheSameAwb() {
        installScanner();
        StockOpname stock = lookUp("12345678901");
        click(stock, "Scan count");
        // On this screen request code 103 is the camera count scan, and a plain AWB counts one.
        scanned(stock, 103, "12345678901");
        assertEquals("1", text(stock, R.id.eqty));
        click(stock, "Scan count");
        // Unlike the typed count scan, the camera count refuses the prefixed piece code, so eqty
        // stays at 1.
        scanned(stock, 103, "X12345678901");
        waitToast("AWB tidak sama !");
        assertEquals("1", text(stock, R.id.eqty));
        click(stock, "Scan location");
        scanned(stock, 102, "RACK-A1");
        assertEquals("RACK-A1", text(stock, R.id.elocation));
        click(stock, "Scan AWB");
        // The AWB scan only fills the field, so it is checked at once without waiting for a
        // lookup.
        scanned(stock, 101, "12345678903");
        assertEquals("12345678903", text(stock, R.id.eawb));
    }

    @Test
    public void addStoresTheRowListsItAndClearsTheForm() {
        StockOpname stock = lookUp("12345678901");
        // One Add stores one row, lists it in the preview and clears the AWB and location fields.
        add(stock, "RACK-A1", "5");
        assertEquals(1, rows());
        ListView preview = stock.findViewById(R.id.list_preview);
        assertEquals(1, preview.getAdapter().getCount());
        // getView builds the first list row so that its location text can be read.
        View row = preview.getAdapter().getView(0, null, preview);
        assertEquals("RACK-A1", ((android.widget.TextView) row.findViewById(R.id.txtloc)).getText().toString());
        assertEquals("", text(stock, R.id.eawb));
        assertEquals("", text(stock, R.id.elocation));

        // Preview and Entry switch between the scan layout and the second button layout.
        click(stock, "Preview");
        assertEquals(View.GONE, stock.findViewById(R.id.layscan).getVisibility());
        assertEquals(View.VISIBLE, stock.findViewById(R.id.laytombol2).getVisibility());
        click(stock, "Entry");
        assertEquals(View.VISIBLE, stock.findViewById(R.id.layscan).getVisibility());
        assertEquals(View.GONE, stock.findViewById(R.id.laytombol2).getVisibility());
    }

    @Test
    public void addFlagsTheFirstEmptyField() {
        // Opened without a lookup, each Add flags only the first empty field, in the order AWB,
        // MAWB, location, quantity. Filling one field per click walks through that order, and
        // nothing is stored.
        StockOpname stock = open(menu(), "Stock opname", StockOpname.class);
        click(stock, "Add");
        assertEquals("Mohon isi AWB", ((EditText) stock.findViewById(R.id.eawb)).getError().toString());
        ((EditText) stock.findViewById(R.id.eawb)).setText("12345678901");
        click(stock, "Add");
        assertEquals("AWB ini tidak memiliki MAWB", ((EditText) stock.findViewById(R.id.emawb)).getError().toString());
        ((EditText) stock.findViewById(R.id.emawb)).setText("99900011122");
        click(stock, "Add");
        assertEquals("Mohon isi Location", ((EditText) stock.findViewById(R.id.elocation)).getError().toString());
        ((EditText) stock.findViewById(R.id.elocation)).setText("RACK-A1");
        click(stock, "Add");
        // eqty is still empty because no lookup ran to set it to 0.
        assertEquals("Mohon isi QTY", ((EditText) stock.findViewById(R.id.eqty)).getError().toString());
        assertEquals(0, rows());
    }

    @Test
    public void uploadSendsEachRowWithTheUserAndCloses() {
        StockOpname stock = lookUp("12345678901");
        add(stock, "RACK-A1", "5");
        // Upload sends the row, empties the local table and finishes the activity; the sent row
        // carries the count and the user admin.
        click(stock, "Upload");
        waitToast("Data Tersimpan");
        idleUntil(stock::isFinishing);
        assertEquals(0, rows());
        assertEquals(1, service.table("stock").size());
        assertEquals("5", service.table("stock").get(0).get("qty"));
        assertEquals("admin", service.table("stock").get(0).get("user_updated"));
    }

    @Test
    public void backWithPendingRowsAsksToUploadOrDelete() {
        StockOpname stock = lookUp("12345678901");
        add(stock, "RACK-A1", "5");
        // Back with a pending row opens a dialog. Its negative button discards the rows and closes
        // without uploading.
        stock.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(stock.isFinishing());
        assertEquals(0, rows());
        assertEquals(0, service.table("stock").size());

        StockOpname again = lookUp("12345678901");
        add(again, "RACK-A1", "4");
        again.onBackPressed();
        // The positive button uploads the pending row instead, and exactly one row reaches the
        // service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("Data Tersimpan");
        idleUntil(() -> service.table("stock").size() == 1);

        StockOpname empty = open(menu(), "Stock opname", StockOpname.class);
        // With no pending rows, back closes at once without a dialog.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }
}

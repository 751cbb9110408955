/*
 * Drives a package-release screen: the user types or scans a CDO number and an AWB, check_cdono
 * sends them to the server on a worker thread, and a reply with MESSAGECODE 0 fills the AWB, MAWB,
 * damage and total-pieces fields. That same reply starts spinner_location, which replaces the rows
 * of the local table location_inv with the server's locations and loads them into the location
 * spinner. Choosing a location shows its stored piece count through get_pcs_loc. Each matching
 * scan in the count field raises the scanned quantity, capped at the total, and go_release sends
 * the release only when the two are equal, then clears the form. Network work runs on new threads,
 * and every widget change is posted back with runOnUiThread.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The db, getSoap, XMLfromString, ambil_isi_field_xml, is_NetworkAvailable, get_dataadapter,
 * bar_module and whsid members used below come from module, not from this class.
 */
public class ReleasePackage extends module{
    EditText rp_txt_cdono, rp_txt_awb, rp_txt_qty_loc, rp_txt_qty_move, rp_txt_demageCode, rp_txt_remarks, rp_txt_mawb,EdPcs;
    Spinner rp_loc_from,spn_cdo;

    /**
     * Permission request codes. They are kept apart from the scan request codes 101 and 102 that
     * onActivityResult checks.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;
    LinearLayout lay_cdo;
    /**
     * These static fields are shared by every instance of the screen. The AWB key listener
     * declares its own local awb_sub, so it never writes the static field of that name.
     */
    static String awb_sub2,awb_sub,awb_sub3,qty;
    /**
     * Holds the last count written by scangun.
     */
    static int qty_pcs=0;
    /**
     * check_cdono blanks these fields and then refills them from a MESSAGECODE 0 reply. The rest
     * of the screen reads the text fields, not these values.
     */
    static String act_pcs,rp_cdono,rp_awb,rp_mawb,rp_damage,rp_damage_id, rp_pcs ,countdata;
    EditText qty_moveScan;
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_package_view);
        rp_txt_cdono = findViewById(R.id.rp_txt_cdono);
        rp_txt_awb = findViewById(R.id.rp_txt_awb);
        rp_txt_mawb = findViewById(R.id.rp_txt_mawb);
        rp_loc_from = findViewById(R.id.spnLocFrom);
        rp_txt_qty_loc = findViewById(R.id.edQtyLoc);
        rp_txt_qty_move = findViewById(R.id.edQtyMove);
        rp_txt_demageCode = findViewById(R.id.edDamageCode);
        rp_txt_remarks = findViewById(R.id.edRemarks);
        qty_moveScan = findViewById(R.id.edQtyMoveSCAN);
        EdPcs = findViewById(R.id.edPcs);
        spn_cdo = findViewById(R.id.spncdo);
        lay_cdo = findViewById(R.id.lay_cdo);
        // The CDO picker starts hidden. The shown code only ever sets it to GONE.
        lay_cdo.setVisibility(View.GONE);

        rp_txt_cdono.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Pressing Enter in the CDO field moves focus to the AWB field, and returning
                    // true consumes the key so the field does not handle it as well.
                    rp_txt_awb.requestFocus();
                    return true;
                }
                return false;
            }
        });

        rp_txt_awb.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean return_value = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String awb_sub = rp_txt_awb.getText().toString().trim();
                    // With no CDO entered, the AWB is cleared and focus goes back to the CDO
                    // field, and no lookup is sent.
                    if( rp_txt_cdono.getText().toString().equals("") ) {
                        toast_msg("CDO tidak boleh kosong");
                        rp_txt_awb.setText("");
                        rp_txt_cdono.requestFocus();
                    } else {
                        String    cdocode = rp_txt_cdono.getText().toString();
                        check_cdono(cdocode,awb_sub);
                    }
                    // Enter is consumed whether or not a lookup was started.
                    return_value = true;
                }
                return return_value;
            }
        });

        spn_cdo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Picking a CDO copies it into the CDO field and looks it up with the literal
                // "101" in the awb slot.
                String cdo_no = spn_cdo.getSelectedItem().toString();
                rp_txt_cdono.setText(cdo_no);
                check_cdono(cdo_no,"101");
                // This runs right after the lookup thread starts. A MESSAGECODE 0 reply later sets
                // the field to "0".
                rp_txt_qty_loc.setText("");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        qty_moveScan.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Focus stays on the scan field, so the next scan goes into it.
                    focus();
                        try {
                            // Compare the AWB with the scan, cut to 12 chars and with the first/last char dropped
                            String awb = qty_moveScan.getText().toString().trim();
                            // The scan is cut to at most 12 characters, and the AWB field may
                            // equal the whole scan, the cut scan, or the cut scan with its first
                            // and/or last character dropped. For a scan of "A123456789012" the
                            // candidates are "A12345678901", "A1234567890", "12345678901" and
                            // "1234567890". A scan shorter than 2 characters makes a substring
                            // call throw; the catch below shows the error, and nothing is counted.
                            int leng = awb.length();
                            if(leng > 12){ leng = 12; }
                            String awb_text = rp_txt_awb.getText().toString();
                            String awb1 = awb.substring(0, leng);
                            String awb2 = awb.substring(0, leng-1);
                            String awb3 = awb.substring(1, leng);
                            String awb4 = awb.substring(1, leng-1);
                            // The whole scan is tried first, before the truncated candidates from
                            // the comment above.
                            if(awb_text.equals(awb)){
                                scangun();
                            } else if(awb_text.equals(awb1)) {
                                scangun();
                            } else if(awb_text.equals(awb2)) {
                                scangun();
                            } else if(awb_text.equals(awb3)) {
                                scangun();
                            } else if(awb_text.equals(awb4)) {
                                scangun();
                            } else {
                                    toast_msg("AWB tidak sama, cek kembali atau input manual");
                            }
                        } catch (Exception e) {
                            // This catch also shows the NumberFormatException that scangun throws
                            // when the count or total field is empty or not a number.
                            toast_msg(e.getMessage());
                        }

                    // The scan field is emptied after every Enter, whether or not it matched, so
                    // each scan starts from an empty field.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qty_moveScan.setText("");
                        }
                    });
                }else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)){
                }
                // Returning false lets the key event carry on to the default handling.
                return false;
            }
        });

        rp_loc_from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String locfrom = rp_loc_from.getSelectedItem().toString();
                // Selecting a location shows its stored piece count in EdPcs.
                get_pcs_loc(locfrom);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    /**
     * Shared by the scan listener and scangun to keep input on the scan field.
     */
    protected void focus(){
        qty_moveScan.requestFocus();
    }

    protected void scangun(){
        focus();
                // The count is read, raised by one and written back. For example, with a count of
                // 4 and a total of 5 the field becomes 5. With a count of 5 it becomes 6, which
                // the check below pulls back to 5.
                qty_pcs = Integer.valueOf(rp_txt_qty_loc.getText().toString());
                qty_pcs += 1;
                rp_txt_qty_loc.setText(String.valueOf(qty_pcs));

                String quantity_from = rp_txt_qty_loc.getText().toString().trim();
                String quantity_to = rp_txt_qty_move.getText().toString().trim();

                int qty_from_int = Integer.parseInt(quantity_from);
                int qty_to_int = Integer.parseInt(quantity_to);

                // The count never stays above the total. When it would, the toast is shown and the
                // field is reset to the total.
                if (qty_from_int > qty_to_int) {
                    toast_msg("OVER PCS ITEM");
                    rp_txt_qty_loc.setText(String.valueOf(qty_to_int));
                }
    }

    /**
     * Without camera permission this tap only requests it, and no scan starts until the user taps
     * again. Request code 101 routes the result to the CDO branch of onActivityResult.
     */
    public void scan_cdono(View view) {
        if (PermissionChecker.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},ZXING_CAMERA_PERMISSION);

        } else {
            scanbarcode(view,101);
        }
    }

    /**
     * Same as scan_cdono, but request code 102 routes the result to the AWB branch.
     */
    public void scan_awb(View view) {
        if (PermissionChecker.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},ZXING_CAMERA_PERMISSION);

        } else {
            scanbarcode(view,102);
        }
    }

    /**
     * Starts the external barcode scanner for a result. form_result_no becomes the request code
     * that onActivityResult switches on.
     */
    public void scanbarcode(View view, Integer form_result_no) {
       final IntentIntegrator integrator = new IntentIntegrator(this);
          Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
          intentScan.addCategory(Intent.CATEGORY_DEFAULT);

         final String targetAppPackage = integrator.findTargetAppPackage(intentScan);
         // A null package means no app was found to handle the scan intent, so the download dialog
         // is shown instead of a scan.
         if (targetAppPackage == null){
            integrator.showDownloadDialog();
         }else{
            Intent intentx = new Intent("com.google.zxing.client.android.SCAN");
            intentx.setPackage("com.google.zxing.client.android");
            intentx.putExtra("SCAN_MODE", "ALL_CODE_TYPES");

            startActivityForResult(intentx, form_result_no);
          }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 101 is a CDO scan and 102 an AWB scan. For either code, a result other than
        // RESULT_OK is ignored without a message.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                String contents= intent.getStringExtra("SCAN_RESULT");
                // The lookup thread starts before the field is set. A MESSAGECODE 0 reply later
                // overwrites the field with the server's CDO number.
                check_cdono(contents,"101");
                rp_txt_cdono = findViewById(R.id.rp_txt_cdono);
                rp_txt_cdono.setText(contents);
            }
        }else if (requestCode == 102) {

            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // The code strips any of - + . ^ : , from the scan, then a code longer than 11
                // characters keeps only its characters 1 to 11. For "A123-45678901" this gives
                // "A12345678901", then "12345678901".
                String awb = contents.replaceAll("[-+.^:,]","");
                if (awb.length() > 11)
                    awb = awb.substring(1,12);
                // Here the cleaned AWB is passed in the cdo_no slot and "102" in the awb slot.
                check_cdono(awb,"102");
                rp_txt_awb = findViewById(R.id.rp_txt_awb);
                rp_txt_awb.setText(awb);
            }
         } else{
            // Reached only for request codes other than 101 and 102.
            toast_msg("NO RESPON");
        }
    }

    /**
     * Looks up a CDO/AWB pair on the server and applies the reply to the form. It is called from
     * the AWB Enter key, the CDO picker and both scan results.
     */
    protected void check_cdono(String cdo_no,String awb){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, this call only requests it and returns. The lookup
            // itself is not retried here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
        } else if (is_NetworkAvailable() ) {
            final ProgressDialog waitdialogx = ProgressDialog.show(ReleasePackage.this, "", "Search Data...", true);
            Thread threadx = new Thread(new Runnable() {
                String  hasil_x,msg;
                public void run() {
                    try {
                        TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // The device id and line number read here are sent with every request,
                        // together with the CDO and AWB.
                        String imei_no = mngr.getDeviceId();
                        String phone_no = mngr.getLine1Number();
                        String[] nama_field = {"imei_no", "phone_no", "cdo_no","awb"};
                        String isi_value [] = {imei_no, phone_no, cdo_no,awb};
                        hasil_x = getSoap("get_cdono", nama_field, isi_value);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (waitdialogx.isShowing()) waitdialogx.dismiss();
                                // A reply without a DATA element counts as CDO not found. Only the
                                // first DATA row is read.
                                if (hasil_x.contains("<DATA>")) {

                                    NodeList DATA = XMLfromString(hasil_x).getElementsByTagName("DATA");
                                    int total = DATA.getLength();
                                    int cur_row = 0;
                                    msg = ambil_isi_field_xml(DATA, "MESSAGECODE", cur_row);
                                    // MESSAGECODE 0 fills the form, 3 keeps the CDO and clears
                                    // only the AWB and MAWB, and any other code resets the whole
                                    // form.
                                    if (msg.equals("0")) {
                                        lay_cdo.setVisibility(View.GONE);
                                        // Each static field is blanked first, so a value missing
                                        // from the reply cannot be mixed with the previous lookup.
                                        rp_cdono = "";
                                        rp_mawb = "";
                                        rp_awb = "";
                                        rp_damage_id = "";
                                        rp_damage = "";
                                        rp_pcs = "";
                                        act_pcs = "";
                                        qty = "";

                                        rp_cdono = ambil_isi_field_xml(DATA, "CDO_NO", cur_row);
                                        rp_mawb = ambil_isi_field_xml(DATA, "MAWB", cur_row);
                                        rp_awb = ambil_isi_field_xml(DATA, "AWB", cur_row);
                                        rp_damage_id = ambil_isi_field_xml(DATA, "DAMAGE_ID", cur_row);
                                        rp_damage = ambil_isi_field_xml(DATA, "DAMAGE", cur_row);
                                        rp_pcs = ambil_isi_field_xml(DATA, "PCS", cur_row);
                                        act_pcs = ambil_isi_field_xml(DATA, "ACTUAL_PCS", cur_row);
                                        qty = ambil_isi_field_xml(DATA, "QTY", cur_row);

                                        rp_txt_cdono.setText(rp_cdono);
                                        rp_txt_awb.setText(rp_awb);
                                        rp_txt_mawb.setText(rp_mawb);
                                        // Counting always restarts from 0 on a successful lookup.
                                        // The total-pieces value goes into rp_txt_qty_move.
                                        rp_txt_qty_loc.setText("0");
                                        rp_txt_demageCode.setText(rp_damage_id);
                                        rp_txt_remarks.setText(rp_damage);
                                        rp_txt_qty_move.setText(rp_pcs);
                                        // Starts the second lookup, which fills the location
                                        // spinner for this AWB and MAWB.
                                        spinner_location(rp_awb,rp_mawb);

                                    }else if (msg.equals("3")) {
                                        toast_msg("SEMUA ITEM TELAH DI RELEASE");
                                        rp_txt_mawb.setText("");
                                        rp_txt_awb.setText("");
                                        rp_txt_cdono.requestFocus();
                                    } else{
                                        toast_msg("AWB NOT FOUND, PLEASE TRY AGAIN OR INPUT MANUAL");
                                        rp_txt_mawb.setText("");
                                        rp_txt_awb.setText("");
                                        rp_txt_cdono.setText("");
                                        rp_txt_qty_loc.setText("");
                                        rp_txt_qty_move.setText("");
                                        rp_txt_demageCode.setText("");
                                        rp_txt_remarks.setText("");
                                        qty_moveScan.setText("");
                                        // Emptying both spinners makes class_release_cdo refuse a
                                        // release until a new lookup has filled the location list.
                                        spn_cdo.setAdapter(null);
                                        rp_loc_from.setAdapter(null);
                                        rp_txt_cdono.requestFocus();
                                    }
                                } else { toast_msg("CDO NOT FOUND");}
                            }
                        });
                    } catch (Exception e) {
                        // Any exception in the request or reply handling ends here. It is shown as
                        // a single failure toast, and the form is left unchanged.
                        if (waitdialogx.isShowing()) waitdialogx.dismiss();
                        toast_msg("Gagal. Tidak dapat mengakses api.cargohub.example !");
                    }
                }
            });
            threadx.start();
        }else {
            toast_msg("Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
        }

    }

    // metode ini di panggil ketika object button di klick
    public void go_release(View view) {
        // bar_module stays on screen while class_release_cdo runs on its own thread, and each
        // branch of that runnable dismisses it.
        bar_module = new ProgressDialog(this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Loading...");
        bar_module.setMessage("Processing...");
        bar_module.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();
        Thread thread_release_cdo = new Thread(new class_release_cdo());
        thread_release_cdo.start();
    }

    /**
     * Loads the release locations for an AWB and MAWB into location_inv and the location spinner.
     * Its worker thread writes the table before the UI thread reads it.
     */
    protected void spinner_location(String awb,String mawb_loc) {
        if (is_NetworkAvailable() ) {
            final ProgressDialog waitdialogx = ProgressDialog.show(ReleasePackage.this, "", "Search Location Data...", true);
            Thread threadx = new Thread(new Runnable() {
                String  hasil_x;
                String query = "";

                public void run() {
                    try {
                        TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                         String imei_no = mngr.getDeviceId();
                        String phone_no = mngr.getLine1Number();
                        String[] nama_field = { "imei_no", "phone_no", "awb","mawb"};
                        String isi_value [] = { imei_no, phone_no, awb,mawb_loc };
                        hasil_x = getSoap("get_location_release", nama_field, isi_value);
                        // location_inv is emptied before the new rows are inserted, so it only
                        // ever holds the locations of the latest lookup. If none are found it
                        // stays empty, and the spinner keeps its old adapter. A failed call is
                        // shown.
                        query = "delete from location_inv ";
                        db.execSQL(query);
                        NodeList DATA = XMLfromString(hasil_x).getElementsByTagName("DATA");
                        int total = DATA.getLength();
                        int cur_row = 0;
                        // No DATA rows means no locations were found. The table has already been
                        // emptied at this point.
                        if (total == cur_row) {
                            if (waitdialogx.isShowing()) waitdialogx.dismiss();
                            toast_msg("NO LOCATION FOUND");
                        } else {
                            for (cur_row = 0; cur_row < total; cur_row++) {
                                String warehouse_loc = ambil_isi_field_xml(DATA, "location", cur_row);
                                String warehouse_qty = ambil_isi_field_xml(DATA, "qty_pcs", cur_row);
                                query = "insert into location_inv (location,qty) values (?,?);";
                                db.execSQL(query, new Object[]{warehouse_loc, warehouse_qty});
                            }
                            // The adapter is built from location_inv on the UI thread, after all
                            // the inserts have finished. default_location is passed as its default
                            // list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayAdapter<String> dataAdapter1 = get_dataadapter("SELECT location FROM location_inv order by location ASC", "location", default_location(), "spinner");
                                    rp_loc_from.setAdapter(dataAdapter1);
                                }
                            });
                            // The dialog is dismissed right after posting the adapter update, so
                            // it may close before the spinner is refilled.
                            if (waitdialogx.isShowing()) waitdialogx.dismiss();
                        }
                    } catch (Exception e) {
                        if (waitdialogx.isShowing()) waitdialogx.dismiss();
                        toast_msg("Gagal. Tidak dapat mengakses api.cargohub.example !");
                    }
                }
            });
            threadx.start();
        } else { toast_msg("Tidak ada koneksi internet Tidak dapat mengecek AWB!"); }
    }
    /**
     * Validates the form and sends the release on a worker thread. It reads the widget values
     * directly and reports through toast_msg, which posts to the UI thread.
     */
    class class_release_cdo implements Runnable {
        public void run() {
            if (!is_NetworkAvailable()) {
                toast_msg("No Connection");
                bar_module.dismiss();
            } else {
                TelephonyManager mngr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                String imei_no = mngr.getDeviceId();
                String phone_no = mngr.getLine1Number();
                String cdo_no = rp_txt_cdono.getText().toString();
                String awb = rp_txt_awb.getText().toString();
                String mawb = rp_txt_mawb.getText().toString();
                // The spinner holds no location until a lookup has found some.
                if (rp_loc_from.getSelectedItem() == null) {
                    toast_msg("Location from is empty");
                    bar_module.dismiss();
                    return;
                }
                // The selected location is sent as-is, and this includes the "-" entry when that
                // is the item selected.
                String loc_from = rp_loc_from.getSelectedItem().toString();
                String damageCode = rp_txt_demageCode.getText().toString();
                String remarks = rp_txt_remarks.getText().toString();
                String qty_loc = rp_txt_qty_loc.getText().toString();
                String qty_move = rp_txt_qty_move.getText().toString();

                // The release is sent only when the scanned count equals the total exactly. With a
                // total of 5, a count of 4 or 6 is refused, and only 5 goes to the server. Both
                // must be numbers first.
                if (!qty_loc.matches("[0-9]{1,9}") || !qty_move.matches("[0-9]{1,9}")) {
                    // Each value is limited to at most 9 digits, so the parseInt calls below
                    // cannot overflow. 999999999 is below 2147483647, while a 10-digit value such
                    // as "1234567890" is refused here.
                    toast_msg("Scan Qty or Total Qty is empty");
                    bar_module.dismiss();
                } else if (Integer.parseInt(qty_loc) < Integer.parseInt(qty_move)) {
                    toast_msg("Scan Qty less than Total Qty");
                    bar_module.dismiss();
                }else if(Integer.parseInt(qty_loc) > Integer.parseInt(qty_move)) {
                        toast_msg("Scan Qty more than Total Qty");
                        bar_module.dismiss();
                    }
                    else {
                        String[] nama_field = { "imei_no", "phone_no", "cdo_no","mawb", "awb", "loc_from", "damageCode", "remarks", "qty_loc","qty_move","whsid" };
                        // whsid is read from module as a static field, not from the form.
                        String isi_value []  = { imei_no, phone_no, cdo_no,mawb, awb, loc_from, damageCode, remarks, qty_loc, qty_move,module.whsid };

                        String hasil_xml ;
                        try {
                            // Only SQLException is caught here. Any other exception from getSoap
                            // leaves this method.
                            hasil_xml = getSoap("release_cdono", nama_field, isi_value);
                        } catch (SQLException e) {
                            toast_msg("kode:M0. " + e.getMessage());
                            bar_module.dismiss();
                            return;
                        }

                        // A reply of "Error" or an empty string is treated as a failed call.
                        if (!hasil_xml.equals("Error") && !hasil_xml.equals("")) {
                            Document doc = XMLfromString(hasil_xml);
                            NodeList DATA = doc.getElementsByTagName("DATA");
                            int cur_row = 0;
                            String xml_message = ambil_isi_field_xml(DATA, "MESSAGE", cur_row);
                            // The server's MESSAGE is shown whatever it says, and the form is then
                            // cleared in full.
                            toast_msg(xml_message);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rp_txt_cdono.setText("");
                                    rp_txt_awb.setText("");
                                    rp_txt_mawb.setText("");
                                    rp_loc_from.setAdapter(null);
                                    rp_txt_qty_loc.setText("");
                                    rp_txt_qty_move.setText("");
                                    rp_txt_demageCode.setText("");
                                    rp_txt_remarks.setText("");
                                    rp_txt_cdono.requestFocus();
                                    EdPcs.setText("");
                                    // Clearing both spinners means the next release needs a fresh
                                    // lookup to fill them again.
                                    spn_cdo.setAdapter(null);
                                    lay_cdo.setVisibility(View.GONE);
                                }
                            });
                            bar_module.dismiss();
                        } else {
                            toast_msg("Gagal. Tidak dapat mengakses api.cargohub.example !");
                            bar_module.dismiss();
                        }
                    }
            }
        }
    }
    /**
     * Reads the quantity stored for a location in location_inv and shows it in EdPcs, running on
     * the UI thread.
     */
    protected void get_pcs_loc(final String loc_id){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String qty = "";
                    Cursor cur = db.rawQuery ("SELECT qty FROM location_inv WHERE location = ?", new String[]{loc_id});
                    // If several rows share the location, the last row read wins. With no row,
                    // such as for "-", EdPcs is set to an empty string.
                    while (cur.moveToNext()) {
                        qty   = cur.getString(cur.getColumnIndex("qty"));
                    }
                    cur.close();
                    EdPcs.setText(qty);
                }
            });
        }

    /**
     * Builds a one-item list holding "-", passed to get_dataadapter as the default entry for the
     * location spinner.
     */
    public List <String> default_location(){
        List<String> default_value= new ArrayList<String>();
        default_value.clear();
        default_value.add("-");
        return  default_value;
    }

    /**
     * Posts the toast to the UI thread, so worker threads can call it directly. It uses the
     * application context.
     */
    public void toast_msg(final String isi_content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Looks up an air waybill by its house (awb) or master (mawb) number and records its move to a new
 * warehouse location through SOAP calls. Pressing Enter in either number field, or a barcode scan,
 * cleans both numbers and calls check_AWB. check_AWB queries get_moving_location on a worker
 * thread, then fills the flight, piece, weight and location fields on the UI thread. update checks
 * the form and starts class_update, which sends the shown values plus the warehouse and user ids
 * from module to update_moving_location and shows the returned MESSAGECODE. Both calls need
 * READ_PHONE_STATE for the device id and phone number, and each shows a progress dialog that its
 * worker's reply and failure branches close.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Screen for moving one shipment between locations; it relies on module for getSoap, the XML
 * helpers, the network check, bar_module and the mdl_whsid and mdl_user values.
 */
public class MovingLocation extends module
{
    /**
     * onCreate assigns these before any listener or worker thread reads them.
     */
    EditText txt_hawb,txt_mawb,txt_flight_date,txt_flight_no,txt_pcs,txt_weight,
            txt_loc_from,txt_loc_to;
    /**
     * Request code passed with the CAMERA permission request from the scan buttons.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Request code passed with the READ_PHONE_STATE request from check_AWB and update.
     */
    private static final int READ_PHONE_STATE_PERMISSION = 2;
    /**
     * Cleaned numbers from the last Enter press; both key listeners write them before calling
     * check_AWB and writing them back to the fields.
     */
    static String awb_sub,mawb_sub;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moving_location);

        txt_hawb = findViewById(R.id.bd_txt_awb);
        txt_mawb = findViewById(R.id.bd_txt_mawb);
        txt_flight_date = findViewById(R.id.bd_txt_flightdate);
        txt_flight_no = findViewById(R.id.bd_txt_flightno);
        txt_pcs = findViewById(R.id.bd_txt_pcs);
        txt_weight =findViewById(R.id.bd_txt_weight);
        txt_loc_from =findViewById(R.id.bd_txt_loc_from);
        txt_loc_to =findViewById(R.id.bd_txt_loc_to);

        // On Enter, both fields are cleaned, not just this one, because check_AWB sends awb and
        // mawb together.
        txt_hawb.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keycode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keycode == KeyEvent.KEYCODE_ENTER) ) {
                    // The regex deletes hyphens, plus signs, dots, carets, colons and commas;
                    // inner spaces stay. For "123-4567890123" it gives "1234567890123", 13
                    // characters, so the awb becomes substring(1, 12) = "23456789012", dropping
                    // the first character.
                    String awb = txt_hawb.getText().toString().trim()
                            .replaceAll("[-+.^:,]","");
                    int leng_awb = awb.length();
                    if ( leng_awb > 11 )
                        awb_sub =  awb.substring( 1, 12 );
                    else
                        awb_sub = awb;

                    // The mawb keeps its first 11 characters instead, so "1234567890123" becomes
                    // "12345678901"; 11 or fewer characters are kept as they are.
                    String mawb = txt_mawb.getText().toString().trim()
                            .replaceAll("[-+.^:,]","");
                    int leng_mawb = mawb.length();
                    if ( leng_mawb > 11 )
                        mawb_sub =  mawb.substring( 0, 11 );
                    else
                        mawb_sub = mawb;

                    // The fields are rewritten after the search starts; the worker's reply can
                    // later replace them with the server's awb and mawb.
                    check_AWB(awb_sub, mawb_sub);
                    txt_hawb.setText(awb_sub);
                    txt_mawb.setText(mawb_sub);
                    // Returning true consumes the Enter key, so the key has no other effect in the
                    // field.
                    return  true;
                }
                return false;
            }
        });

        // Same cleaning and search as the awb listener, so Enter in either field gives identical
        // results.
        txt_mawb.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keycode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keycode == KeyEvent.KEYCODE_ENTER) ) {
                    String awb = txt_hawb.getText().toString().trim()
                            .replaceAll("[-+.^:,]","");
                    int leng_awb = awb.length();
                    if ( leng_awb > 11 )
                        awb_sub =  awb.substring( 1, 12 );
                    else
                        awb_sub = awb;

                    String mawb = txt_mawb.getText().toString().trim()
                            .replaceAll("[-+.^:,]","");
                    int leng_mawb = mawb.length();
                    if ( leng_mawb > 11 )
                        mawb_sub =  mawb.substring( 0, 11 );
                    else
                        mawb_sub = mawb;

                    check_AWB(awb_sub, mawb_sub);
                    txt_hawb.setText(awb_sub);
                    txt_mawb.setText(mawb_sub);
                    return  true;
                }
                return false;
            }
        });

    }

    /**
     * The empty check reads the fields, not the arguments, so a scan that has just set one field
     * passes it.
     */
    protected void check_AWB(final String awb, final String mawb) {
        if ( txt_hawb.getText().toString().equals("") && txt_mawb.getText().toString().equals("") ) {
            toast_msg("Please input awb or mawb!");
            return;
        }
        // Without READ_PHONE_STATE the search does not run on this call: only the permission
        // dialog appears, and the user has to search again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
        }else {
            if (is_NetworkAvailable() == true) {
                // The indeterminate dialog is shown on the UI thread before the worker starts; it
                // is dismissed on the UI thread after a reply, or from the catch block.
                final ProgressDialog waitdialogx = ProgressDialog.show(MovingLocation.this, "",
                        "Search Data...", true);
                Thread threadx = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // getDeviceId and getLine1Number need the permission checked above;
                            // their values go to the service along with the two numbers.
                            TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            final String imei_no = mngr.getDeviceId();
                            final String phone_no = mngr.getLine1Number();
                            String[] nama_field = {"imei_no", "phone_no","awb","mawb" };
                            String[] isi_value = {imei_no, phone_no, awb, mawb };
                            final String hasil_x = getSoap("get_moving_location", nama_field, isi_value);

                            // The view updates are posted back to the UI thread because the SOAP
                            // call runs on the worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply without a DATA element is treated as a connection
                                    // failure, and the fields keep their values.
                                    if (hasil_x.contains("<DATA>")) {
                                        org.w3c.dom.Document doc = XMLfromString(hasil_x);
                                        NodeList DATA = doc.getElementsByTagName("DATA");

                                        String tot_rec = ambil_isi_field_xml(DATA, "tot_record", 0 );

                                        // A tot_record of "0" means no match. The details are
                                        // cleared, Loc from is reset to STAGING, and the server's
                                        // msgbox is shown when it is not empty.
                                        if(tot_rec.equals("0")) {
                                            txt_flight_date.setText("");
                                            txt_flight_no.setText("");
                                            txt_pcs.setText("");
                                            txt_weight.setText("");
                                            txt_loc_from.setText("STAGING");
                                            txt_loc_to.setText("");
                                            String msgbox = ambil_isi_field_xml(DATA, "msgbox", 0 );
                                            if(!msgbox.equals("")) {
                                                toast_msg(msgbox);
                                                txt_hawb_focus();
                                            }else{
                                                toast_msg("Data not found.");
                                                txt_hawb_focus();
                                            }
                                        }else{
                                            // Every value comes from row 0 of DATA, so only the
                                            // first record is shown even if the service sends
                                            // more.
                                            String awb =  ambil_isi_field_xml(DATA, "awb", 0 );
                                            String mawb =  ambil_isi_field_xml(DATA, "mawb", 0 );
                                            String flight_date = ambil_isi_field_xml(DATA, "flight_date", 0 );
                                            String flight_no = ambil_isi_field_xml(DATA, "flight_no", 0 );
                                            String total_pcs = ambil_isi_field_xml(DATA, "tot_pcs", 0 );
                                            String total_weight = ambil_isi_field_xml(DATA, "tot_weight", 0 );
                                            String loc_from = ambil_isi_field_xml(DATA, "loc_from", 0 );
                                            String loc_to = ambil_isi_field_xml(DATA, "loc_to", 0 );
                                            txt_hawb.setText(awb);
                                            txt_mawb.setText(mawb);
                                            txt_flight_date.setText(flight_date);
                                            txt_flight_no.setText(flight_no);
                                            txt_pcs.setText(total_pcs);
                                            txt_weight.setText(total_weight);
                                            txt_loc_from.setText(loc_from);
                                            txt_loc_to.setText(loc_to);
                                            txt_hawb_focus();
                                            // The keyboard is hidden only after a successful load,
                                            // so the user can check the filled fields.
                                            minimize_soft_keyb(txt_hawb);
                                        }

                                    }else{
                                        toast_msg( "Cannection failure." );
                                        txt_hawb_focus();
                                    }

                                    if (waitdialogx.isShowing())
                                        waitdialogx.dismiss();
                                }
                            });

                        } catch (Exception e) {
                            if (waitdialogx.isShowing())
                                waitdialogx.dismiss();
                            toast_msg( "Cannection failure." );
                        }
                    }
                });
                threadx.start();

            }else {
                // The no-network message is shown without starting a thread or a dialog.
                toast_msg("Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
            }
        }
    }

    /**
     * Without CAMERA, this only asks for it; the user must tap scan again after granting it.
     */
    public void scanawb(View v){
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{	Manifest.permission.CAMERA }, ZXING_CAMERA_PERMISSION);
        } else{
            // Request code 101 tells onActivityResult that the result is a house awb.
            scanbarcode(v,101);
        }
    }

    public void scanmawb(View v){
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else {
            // Request code 102 marks the result as a master awb.
            scanbarcode(v,102);
        }
    }

    /**
     * Starts the external ZXing scanner app for a result; form_result_no is returned as the
     * requestCode.
     */
    public void scanbarcode(View button, Integer form_result_no)
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        String ACTION_SCAN = "com.google.zxing.client.android"+".SCAN";

        Intent intentScan = new Intent(ACTION_SCAN);
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);

        // check if any package handles the intent
        String targetAppPackage = integrator.findTargetAppPackage(intentScan);
        // When no installed app handles the SCAN action, a download prompt is shown and no scan
        // starts.
        if (targetAppPackage == null) {
            integrator.showDownloadDialog();
        } else {
            Intent intent = new Intent(ACTION_SCAN);
            // Pinning the package makes only the ZXing app handle the scan, and ALL_CODE_TYPES
            // lets it read any barcode format.
            intent.setPackage("com.google.zxing.client.android");
            intent.putExtra("SCAN_MODE", "ALL_CODE_TYPES");
            startActivityForResult(intent, form_result_no );
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled scans have a result code other than RESULT_OK and leave the fields unchanged.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                // As for typed input, punctuation is stripped first; the awb then sits at positions
                // 1..11 of longer barcodes.
                String awb = contents.replaceAll("[-+.^:,]","");
                if ( awb.length() > 11 )
                    awb = awb.substring( 1, 12 );
                txt_hawb.setText(awb);
                // The other number is read from its field and cleaned the same way but not
                // shortened, then both are searched together.
                String mawb = txt_mawb.getText().toString().trim().replaceAll("[-+.^:,]","");
                check_AWB(awb, mawb);
            }
        }else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // As for typed input, punctuation is stripped, then the mawb keeps the first 11
                // characters.
                String mawb = contents.replaceAll("[-+.^:,]","");
                // For example, "12345678901234" becomes "12345678901".
                if ( mawb.length() > 11 )
                    mawb = mawb.substring( 0, 11 );

                txt_mawb.setText(mawb);
                // Like the awb branch, the current house number is read from its field and sent
                // along with the scanned mawb.
                String awb = txt_hawb.getText().toString().trim().replaceAll("[-+.^:,]","");

                check_AWB(awb, mawb);
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so worker threads such as class_update can call it
     * directly.
     */
    public void toast_msg (final String isi_content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the focus request to the UI thread so background code can reset the cursor to the awb
     * field.
     */
    public void txt_hawb_focus(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txt_hawb.requestFocus();
            }
        });
    }

    /**
     * Hides the soft keyboard tied to the given field's window; posted to the UI thread like the
     * other helpers.
     */
    public void minimize_soft_keyb( final EditText edittext){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
            }
        });
    }

    /**
     * Checks run in this order: Loc to, awb, then mawb, and only the first empty one is reported.
     * Flight details and Loc from may be blank.
     */
    public void update(View view) {
        if ( txt_loc_to.getText().toString().equals("") ) {
            toast_msg("Please input Loc to!");
            return;
        }
        if ( txt_hawb.getText().toString().equals("") ) {
            toast_msg("Please input awb!");
            return;
        }
        if ( txt_mawb.getText().toString().equals("") ) {
            toast_msg("Please input mawb!");
            return;
        }
        // class_update reads the device id, so without READ_PHONE_STATE the permission is asked
        // for, as in check_AWB, and the user presses update again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
            return;
        }

        // bar_module is a field of module and is replaced on each press; class_update dismisses
        // the same instance on every exit it handles.
        bar_module = new ProgressDialog(MovingLocation.this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Saving...");
        bar_module.setMessage("Updating...");
        bar_module.setProgressStyle(bar_module.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();

        // The SOAP call runs off the UI thread; class_update reports back only through toast_msg,
        // txt_hawb_focus and the dialog.
        new Thread(new class_update()).start();
    }

    class class_update implements Runnable {
        public void run() {
            // The network check happens on the worker, so the dialog is already open and must be
            // dismissed before returning.
            if ( is_NetworkAvailable() == false) {
                toast_msg("No Connection");
                bar_module.dismiss();
                return;
            }

            TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String imei_no = mngr.getDeviceId();
            String phone_no = mngr.getLine1Number();
            // Field values are sent exactly as shown, not cleaned again; pieces and weight are not
            // sent.
            String mawb = txt_mawb.getText().toString();
            String awb = txt_hawb.getText().toString();
            String flight_date = txt_flight_date.getText().toString();
            String flight_no = txt_flight_no.getText().toString();
            String loc_from = txt_loc_from.getText().toString();
            String loc_to = txt_loc_to.getText().toString();


            // The names and values must stay in the same order: getSoap receives two parallel
            // arrays, and the tenth name, user_id, matches mdl_user.
            String[] NAMA_FIELD ={"imei_no","phone_no","awb","mawb","flight_date",
                    "flight_no","loc_from","loc_to", "whs_id","user_id" };
            String[] ISI_VALUE = {imei_no, phone_no, awb, mawb, flight_date,
                    flight_no, loc_from, loc_to, mdl_whsid, mdl_user };
            String hasil_xml = "";

            try {
                // web service with soap
                hasil_xml = getSoap("update_moving_location", NAMA_FIELD, ISI_VALUE);
            } catch (SQLException e) {
                toast_msg("kode:M0" +". "+ e.getMessage());
                bar_module.dismiss();
                return;
            }
            // An empty reply or the literal "Error" counts as a connection failure, and no XML
            // parsing is tried.
            if (hasil_xml.equals("Error") || hasil_xml.equals("") ) {
                toast_msg("Connection Failure !");
                bar_module.dismiss();
                return;
            }

            Document doc = module.XMLfromString(hasil_xml);
            NodeList DATA = doc.getElementsByTagName("DATA");
            int cur_row = 0;
            // The server's MESSAGECODE from the first DATA row is shown as is, for both success
            // and rejection, and the form is not cleared.
            String MESSAGECODE = module.ambil_isi_field_xml(DATA, "MESSAGECODE", cur_row );
            toast_msg( MESSAGECODE );
            bar_module.dismiss();
            txt_hawb_focus();
        }
    }
}

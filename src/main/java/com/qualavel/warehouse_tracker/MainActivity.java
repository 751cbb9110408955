/*
 * Screen for checking one package by its AWB and then saving a rack location for it. An AWB comes
 * in either typed into edAWB and confirmed with Enter, or from an external barcode scanner app
 * started by scanx and returned through onActivityResult, and both paths call check_AWB. check_AWB
 * sends the AWB with the device id and phone number to the "get_response" call on a worker thread.
 * It then fills the status fields from the first RPX element and shows the update panel unless the
 * status is EXAMG. update copies the user, warehouse, rack and AWB into static fields and starts
 * class_update_rack, which sends them to "update_rack".
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends module {

    private TextView eUserID;
    private TextView cbWhsID;
    EditText edAWB;
    private TextView txtAWB;
    private TextView txtStatus;
    private TextView txtClrType;
    private TextView txtlocname;
    /**
     * Set by check_AWB only when the returned status is not EXAMG, and emptied otherwise; update
     * refuses to send while it is empty, so it gates the rack update. Being static, it is what the
     * worker thread reads.
     */
    static String awb_scanned;
    /**
     * Spinner shown by update; class_update_rack dismisses it on each of its exit paths.
     */
    ProgressDialog bar1;
    /**
     * Filled by update on the UI thread just before class_update_rack starts, so the worker reads
     * fixed values instead of views.
     */
    static String rack,UserID;
    static String whs_name;
    ArrayAdapter<String> dataAdapter1;

    /**
     * A denial of either permission closes the screen, since scanning needs the camera and both
     * server calls read the phone identity. A grant does nothing more, so the user repeats the
     * scan or Enter to carry on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            // This case has no break and falls into default, which only breaks, so it ends the
            // same way.
            case READ_PHONE_STATE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Please grant Phone permission to allow capture IMEI ID", Toast.LENGTH_SHORT).show();
                    finish();
                }
            default:
                break;
        }
    }
    /**
     * These codes pair each requestPermissions call with its branch in onRequestPermissionsResult,
     * so they must stay distinct.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        eUserID = findViewById(R.id.eUserID);
        cbWhsID = findViewById(R.id.cbWhsID);

        edAWB = findViewById(R.id.edAWB);
        edAWB.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean return_status = false;
                // Only ACTION_DOWN is acted on, so one Enter press runs one check; returning true
                // consumes the key so the view does not handle it as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    check_AWB(edAWB.getText().toString().trim());
                    return_status = true;
                }
                return return_status;
            }
        });
        txtAWB = findViewById(R.id.txtAWB);
        txtStatus = findViewById(R.id.txtStatus);
        txtClrType= findViewById(R.id.txtClrType);
        txtlocname=findViewById(R.id.txtlocname);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 101 is the code scanx passes to scanbarcode, and other codes are ignored; a cancelled
        // scan leaves the screen unchanged.
        if(requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                txtAWB.setText(contents);
                check_AWB(contents);
            }
        }
    }


    /**
     * IntentIntegrator is used only to find an app that handles the SCAN action. If there is none,
     * its download dialog is shown and nothing starts; otherwise the scanner is launched with all
     * code types, and form_result_no comes back as requestCode in onActivityResult.
     */
    public void scanbarcode ( View button, Integer form_result_no ) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        Intent intentScan = new Intent("com.google.zxing.client.android" + ".SCAN");
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);

        // check if any activity resolves to the intent we are sending
        String targetAppPackage = integrator.findTargetAppPackage(intentScan);
        if (targetAppPackage == null)
        {
            integrator.showDownloadDialog();
        }
        else {
            // Start an activity.
            Intent intent1 = new Intent("com.google.zxing.client.android.SCAN");
            intent1.setPackage("com.google.zxing.client.android");
            intent1.putExtra("SCAN_MODE", "ALL_CODE_TYPES");

            startActivityForResult(intent1, form_result_no);

        }
    }
    /**
     * Without camera permission this only asks for it, and the scan has to be started again after
     * it is granted.
     */
    public void scanx(View view)	{
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        }
        else {
            scanbarcode(view,101);
        }
    }

    /**
     * READ_PHONE_STATE is required because the worker reads the device id and line number; without
     * it the permission is requested and this AWB is dropped, not queued.
     */
    protected void check_AWB (final String awb) {


        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    READ_PHONE_STATE_PERMISSION);
        }
        else {
            // Clears the input for the next scan and shows the entered AWB until the server reply
            // replaces it.
            edAWB.setText("");
            txtAWB.setText(awb);
            if ( is_NetworkAvailable() ) {
                final ProgressDialog waitdialogx;
                waitdialogx = ProgressDialog.show(this, "", "Getting List Package Status...", true);

                // The request runs off the UI thread, and every view change is posted back with
                // runOnUiThread.
                Thread threadx = new Thread(new Runnable() {
                    public void run() {
                        try {
                            TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            String device_id = mngr.getDeviceId();
                            String phone_no = mngr.getLine1Number();

                            String[] nama_field = {"imei_no", "phone_no","user_id", "what"};
                            // user_id is sent as the fixed value "WAREHOUSE", not the logged-in
                            // mdl_user.
                            String[] isi_value = {device_id, phone_no,"WAREHOUSE", awb};
                            final String hasil_x = getSoap("get_response", nama_field, isi_value);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (waitdialogx.isShowing()) {
                                        waitdialogx.dismiss();
                                    }

                                    // Only a reply containing "<DATA>" is parsed; anything else
                                    // shows the server error box. Only the first RPX element is
                                    // read.
                                    if (hasil_x.contains("<DATA>")) {
                                        NodeList nodesx = XMLfromString(hasil_x).getElementsByTagName("RPX");
                                        Element e = (Element) nodesx.item(0);

                                        // Green only for the exact text "Release OK"; any other
                                        // status shows red.
                                        if (module.getValue(e, "status").equals("Release OK")) {
                                            txtStatus.setTextColor(Color.GREEN);
                                        } else {
                                            txtStatus.setTextColor(Color.RED);
                                        }

                                        txtStatus.setText(module.getValue(e, "status"));
                                        txtClrType.setText(module.getValue(e, "clr_type"));
                                        txtAWB.setText(module.getValue(e, "awb_mps"));

                                        // loc_name fills both the label and the editable rack
                                        // field, so update resends the current location unless the
                                        // user edits it.
                                        txtlocname.setText(getValue(e, "loc_name"));

                                        EditText eRack = findViewById(R.id.eRack);

                                        eRack.setText(module.getValue(e, "loc_name"));
                                        // Reset first so an earlier AWB cannot be updated by
                                        // mistake. Example: AWB A with status "Release OK" sets
                                        // awb_scanned to A and shows the panel; then AWB B with
                                        // "EXAMG" clears awb_scanned and hides the panel, so
                                        // update asks for a scan. The status is upper-cased before
                                        // comparing.
                                        awb_scanned = "";
                                        if (!txtStatus.getText().toString().toUpperCase().equals("EXAMG")) {
                                            awb_scanned = awb;
                                            // If awb_mps came back empty, the entered AWB is shown
                                            // instead.
                                            if (txtAWB.getText().toString().equals(""))
                                                txtAWB.setText(awb_scanned);
                                            LinearLayout lin_update = findViewById(R.id.lin_update);
                                            lin_update.setVisibility(View.VISIBLE);

                                            cbWhsID.setText(mdl_whsid);
                                            eUserID.setText(mdl_user);
                                        } else {
                                            LinearLayout lin_update = findViewById(R.id.lin_update);
                                            lin_update.setVisibility(View.GONE);
                                        }
                                        edAWB.requestFocus();
                                    } else {
                                        MsgBox("info", "Server Error\nMohon dicoba kembali");
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            // Any exception from reading the phone identity, the request or
                            // building its arguments ends here with the same error box.
                            if (waitdialogx.isShowing()) {
                                waitdialogx.dismiss();
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    MsgBox("info", "Server Error\nMohon dicoba kembali");
                                }
                            });
                        }
                    }
                });
                threadx.start();
            }
            else {
                // Without a network, nothing is sent and only the message is shown.
                MsgBox("info", "Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
            }
        }
    }

    /*
    * =========================================================================
    *        -------------------------- MSG BOX --------------------------
    * =========================================================================
    */
    public void MsgBox(String judul, String isi_msg) {
        // Information dialog whose OK button only closes it; calls from worker threads are wrapped
        // in runOnUiThread.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(judul);
        alertDialog.setMessage(isi_msg);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setButton("OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            }
        });
        alertDialog.show();
    }


    /**
     * Checks user ID, then rack, then scanned AWB, and shows a toast for the first empty one
     * without sending anything.
     */
    public void update( View view ) {

        UserID = mdl_user;
        if ( UserID.equals("") ) {
            Toast.makeText(getApplicationContext(), "Mohon isi User ID", Toast.LENGTH_SHORT).show();
        }
        else {
            whs_name = mdl_whsid;

            EditText eRack = findViewById(R.id.eRack);
            rack = eRack.getText().toString();
            if ( rack.equals("") ) {
                Toast.makeText(getApplicationContext(), "Mohon isi rack", Toast.LENGTH_SHORT).show();
            }
            else if (awb_scanned.equals("")) {
                Toast.makeText(getApplicationContext(), "Mohon scan AWB dulu", Toast.LENGTH_SHORT).show();
            }
            else {
                // Touching outside cannot close it, so it stays until class_update_rack dismisses
                // it.
                bar1 = new ProgressDialog(this);
                bar1.setCanceledOnTouchOutside(false);
                bar1.setTitle("Loading...");
                bar1.setMessage("Updating...");
                bar1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                bar1.setProgress(0);
                bar1.show();

                Thread thread = new Thread(new class_update_rack());
                thread.start();
            }
        }
    }

    /**
     * Worker that sends the static fields saved by update and reports each outcome by toast.
     */
    class class_update_rack implements Runnable {
        public void run() {
            if ( is_NetworkAvailable() ) {
                // Building Parameters
                TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String device_id = mngr.getDeviceId();
                String phone_no = mngr.getLine1Number();

                String[] nama_field = {"imei_no", "phone_no","user_id", "rack", "whs_name", "awb_mps"};
                String[] isi_value = {device_id, phone_no,UserID, rack, whs_name, awb_scanned};
                String hasil_xml="";
                // An SQLException from getSoap is shown with the prefix "kode:M1." and ends the
                // run.
                try {
                    hasil_xml = getSoap("update_rack", nama_field, isi_value);
                } catch (SQLException e) {
                    toast_msg("kode:M1. " + e.getMessage());
                    bar1.dismiss();
                    return;
                }
                // A reply of "Error" or an empty one counts as failure; any other text counts as
                // success and shows "Done".
                if ((hasil_xml.equals("Error")) || (hasil_xml.equals(""))) {
                    toast_msg("Gagal. Tidak dapat mengakses api.tracker-host.example !");
                    bar1.dismiss();
                } else {
                    toast_msg("Done");
                    bar1.dismiss();
                }
            } else {
                toast_msg("No Connection");
                bar1.dismiss();
            }

        }

        /**
         * run executes on a worker thread, so the toast is posted to the UI thread.
         */
        public void toast_msg(final String isi_content) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}

/*
 * Drives a cargo breakdown screen. An AWB is typed, scanned by camera or entered with Enter, then
 * looked up with the get_manifest SOAP call on a worker thread, and each returned DATA row is
 * stored in the local t_shipment_hawb table. One row fills the form directly, while several rows
 * switch to flight date and flight number spinners whose selections query that table to fill the
 * form. Scanning the same AWB into the quantity field raises the scanned piece count up to the
 * manifest package count, and upt_AWB validates the form and sends it with upt_manifest. The field
 * total, set by the lookup, decides whether the spinners or the text fields hold the flight, and
 * it goes back to 0 after a clear or a successful update.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Extends module, from which it uses db, bar_module, getSoap, XMLfromString, ambil_isi_field_xml,
 * get_dataadapter and is_NetworkAvailable. breakdownnext, onCheckboxClicked, scanuld, scanawb and
 * upt_AWB have the public void (View) shape that layout onClick attributes need.
 */
public class BreakDownActivity extends module {
    /**
     * Set only in scangun, to the count read from txt_pcs plus one. scangun rereads txt_pcs on
     * every scan, so a value left from an earlier scan is never used.
     */
    static int qty_pcs=0;
    /**
     * Number of DATA elements in the last get_manifest reply. Above 1 means the flight is chosen
     * with the spinners, and 1 or less means the flight text fields are used. upt_AWB picks its
     * flight values by the same test. check_AWB and a successful update reset it to 0.
     */
    int total=0;
    /**
     * Irregularity flag set by onCheckboxClicked: 1 while the box is checked, 0 otherwise. The
     * update sends the SpnIrregulary selection only when it is 1, and an empty string otherwise.
     */
    int layir = 0;

    /**
     * The flight spinners are made visible only when a lookup returns several rows. SpnIrregulary
     * holds the irregularity descriptions.
     */
    Spinner Spnflightdate,Spnflightno,SpnIrregulary;
    /**
     * Reused for whichever flight spinner was filled last: flight dates in check_AWB, flight
     * numbers in the flight date listener.
     */
    ArrayAdapter<String> dataAdapter1;
    /**
     * txt_uld and txt_actuld are both filled from loaded_uld, and txt_actuld is the one upt_AWB
     * requires to be non-empty. txt_tot_package is bound to the view with id bd_txt_weight but
     * holds the package count.
     */
    EditText txt_mawb,txt_awb,txt_uld,txt_pcs,txt_tot_package,txt_desc,txt_consigneecompany,txt_flight_date,txt_flight_no,txt_sppb_no,txt_sppb_date,txt_actuld;
    EditText EdWeight;
    CheckBox Checkbox_irrugulary;
    /**
     * A scanner types the AWB into this field again for each piece. Enter runs the matching in its
     * key listener and then clears the field.
     */
    EditText qty_moveScan;
    LinearLayout Ly_desc;

    /**
     * Values of the current DATA row in check_AWB. They are static and written on the worker
     * thread, then read by Runnables posted to the UI thread, which see the last row written.
     */
    static String bd_awb,bd_mawb,bd_flightdate,bd_flightno,bd_loaded_uld,bd_tot_package,bd_tot_weight,bd_act_tot_package,bd_act_tot_weight,
            bd_description,bd_consigneecompany,bd_sppbno,bd_sppbdate;

    static  String   awb_sub2, awb_sub3,awb_sub4, awb_sub5;

    /**
     * Shown or hidden by comparing the scanned count with the manifest count as text.
     */
    Button btnNext;

    /**
     * Request codes for the camera and phone-state prompts. When a prompt is shown, the calling
     * method does not go on to scan or look up on that call.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;

    /**
     * Opens BreakDownNextActivity for a result with request code 1. onActivityResult acts only on
     * codes 101 and 102, so that screen's result reaches only the superclass handler.
     */
    public void breakdownnext(View v) {
        Intent myIntent = new Intent(BreakDownActivity.this, BreakDownNextActivity.class);
        BreakDownActivity.this.startActivityForResult(myIntent, 1);
    }


    /**
     * Binds the views, hides the irregularity description block until the checkbox is ticked, and
     * fills the irregularity spinner. It then installs the key and spinner listeners that drive
     * the lookup and scan flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.breakdown_manifest_view);

        Ly_desc = findViewById(R.id.ly_desc);

        txt_mawb = findViewById(R.id.bd_txt_mawb);
        txt_awb = findViewById(R.id.bd_txt_awb);
        txt_uld = findViewById(R.id.bd_txt_uld);
        txt_pcs = findViewById(R.id.bd_txt_pcs);
        txt_tot_package = findViewById(R.id.bd_txt_weight);
        txt_desc = findViewById(R.id.bd_txt_desc);
        txt_consigneecompany = findViewById(R.id.db_txt_consigneecompany);
        txt_actuld = findViewById(R.id.bd_txt_actuld);
        qty_moveScan = findViewById(R.id.edQtyMoveSCAN);
        EdWeight = findViewById(R.id.edWeight);

        txt_flight_date = findViewById(R.id.bd_txt_flightdate);
        txt_flight_no = findViewById(R.id.bd_txt_flightno);
        txt_sppb_no = findViewById(R.id.bd_sppb_no);
        txt_sppb_date = findViewById(R.id.bd_sppb_date);

        SpnIrregulary = findViewById(R.id.spnIrregulary);
        Spnflightdate = findViewById(R.id.spnflightdate);
        Spnflightno = findViewById(R.id.spnflightno);

        Checkbox_irrugulary = findViewById(R.id.checkbox_irrugulary);
        btnNext = findViewById(R.id.btn_next);

        // Starts hidden to match the unchecked checkbox and layir 0.
        Ly_desc.setVisibility(View.GONE);

//LOAD IRRUGULARY
        irregularity();

        // Enter on the actual ULD field only trims surrounding whitespace from its text, and the
        // event is consumed.
        txt_actuld.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String contents = txt_actuld.getText().toString().trim();
                    txt_actuld.setText(contents);
                    return true;
                }
                return false;
            }
        });

        // Enter on the AWB field starts the server lookup with the typed AWB and the current
        // actual ULD. check_AWB clears both fields on the UI thread before the reply arrives.
        txt_awb.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String awb = txt_awb.getText().toString();
                    String uld = txt_actuld.getText().toString();
                    check_AWB(awb, uld);
                    return true;
                }
                return false;
            }
        });

        // Each Enter here counts as one scanned piece. The listener returns false for every key,
        // so no event is consumed.
        qty_moveScan.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Keeps focus in the scan field so the next scan types into it.
                    focus();
                    try {
                        // A newline the scanner appends is removed before comparison.
                        String awb = qty_moveScan.getText().toString().replace("\n","");

                        // Comparison uses at most the first 12 characters. Example: AWB
                        // 12345678901 and scan X12345678901Y give leng 12, awb_sub1 X12345678901
                        // and awb_sub3 12345678901; awb_sub3 matches, so scangun runs.
                        int leng = awb.length();
                        if(leng > 12)
                            leng = 12;

                        String  awb_awal = txt_awb.getText().toString();//memasukan awb awal
                        // Compare the scanned code against the AWB with/without leading and trailing check characters
                        String  awb_sub1 = awb.substring(0, leng);
                        // These locals shadow the static awb_sub2..awb_sub4 fields; the statics
                        // are not changed here. All four substrings are built before any
                        // comparison, so a scan of fewer than two characters throws into the catch,
                        // which shows the error, and never reaches scangun.
                        String  awb_sub2 = awb.substring(0, leng-1);
                        String  awb_sub3 = awb.substring(1, leng);
                        String  awb_sub4 = awb.substring(1, leng-1);
                        if (awb_awal.equals(awb)) {
                            scangun();
                        } else if(awb_awal.equals(awb_sub1)){
                            scangun();
                        }
                        else if (awb_awal.equals(awb_sub2)){
                            scangun();
                        }
                        else if (awb_awal.equals(awb_sub3)){
                            scangun();
                        }
                        else if (awb_awal.equals(awb_sub4)){
                            scangun();
                        }
                        else {
                            toast_msg("AWB tidak sama, cek kembali atau input manual");
                        }

                    }catch (Exception ex){
                        // Any exception is shown as its message. This covers a scan too short for
                        // the substrings, or scangun parsing an empty or non-numeric count.
                        toast_msg(ex.getMessage());
                    }
                    // The scan field is cleared after every Enter, matched or not, so the next
                    // scan starts empty.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qty_moveScan.setText("");
                        }
                    });
                }
                else if((event.getAction() == KeyEvent.ACTION_DOWN)&&(event.getKeyCode() == KeyEvent.KEYCODE_BACK)){

                }
                return false;
            }
        });

        // Load Flight Date
        Spnflightdate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Choosing a flight date reloads the flight number spinner with the distinct flight
            // numbers stored for that date, headed by the placeholder row. Choosing the
            // placeholder leaves the number spinner as it was.
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                final String flightdate = Spnflightdate.getSelectedItem().toString();
                if (!flightdate.equals("-- PILIH --")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataAdapter1 = null;
                            // Single quotes in the date are doubled so they stay inside the SQL
                            // string literal. The UNION puts the placeholder in the same flight_no
                            // column, and ORDER BY sorts it with the real numbers; its leading '-'
                            // sorts before digits and letters.
                            String qry = "SELECT '-- PILIH --' as flight_no UNION SELECT flight_no FROM t_shipment_hawb " +
                                    "WHERE flight_date = '" + flightdate.replace("'", "''") + "' GROUP BY flight_no ORDER BY flight_no ASC";
                            dataAdapter1 = get_dataadapter(qry, "flight_no", default_location(), "spinner");
                            Spnflightno.setAdapter(dataAdapter1);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Load FlightNo
        Spnflightno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Fires once both spinners hold real values and reads every stored row for that date
            // and flight. Each row overwrites the locals, so the last row returned fills the form.
            // With no matching row the fields become empty and txt_pcs shows 0.
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                final String flightno = Spnflightno.getSelectedItem().toString();
                final String flightdate = Spnflightdate.getSelectedItem().toString();

                if (!flightno.equals("-- PILIH --") && !flightdate.equals("-- PILIH --")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String actual_uld   = "";
                            String mawb         = "";
                            String uld_manifest = "";
                            String total_qty    = "";
                            String desc         = "";
                            String consignee_company = "";
                            String act_pack     = "";
                            String tot_weight   = "";
                            String sppb_no      = "";
                            String sppb_date    = "";

                            // Date and number are bound as parameters, so no quoting is needed
                            // here, unlike the flight date query.
                            Cursor c = db.rawQuery("SELECT * FROM t_shipment_hawb " +
                                    "WHERE flight_date = ? AND flight_no = ?", new String[]{flightdate, flightno});
                            // Looping
                            while (c.moveToNext()) {
                                actual_uld  = c.getString(c.getColumnIndex("loaded_uld"));
                                mawb        = c.getString(c.getColumnIndex("mawb"));
                                uld_manifest = c.getString(c.getColumnIndex("loaded_uld"));
                                act_pack    = c.getString(c.getColumnIndex("actual_package"));
                                tot_weight  = c.getString(c.getColumnIndex("tot_weight"));
                                total_qty   = c.getString(c.getColumnIndex("tot_package"));
                                desc        = c.getString(c.getColumnIndex("description"));
                                consignee_company = c.getString(c.getColumnIndex("consignee_company"));
                                sppb_no     = c.getString(c.getColumnIndex("sppb_no"));
                                sppb_date   = c.getString(c.getColumnIndex("sppb_date"));
                            }
                            c.close();
                            // Set Text from Database
                            txt_uld.setText(actual_uld);
                            txt_mawb.setText(mawb);
                            txt_actuld.setText(uld_manifest);
                            EdWeight.setText(tot_weight);
                            // txt_tot_package holds the manifest package count; EdWeight holds the
                            // weight. scangun and upt_AWB both use txt_tot_package as the upper
                            // limit for txt_pcs.
                            txt_tot_package.setText(total_qty);
                            txt_desc.setText(desc);
                            txt_consigneecompany.setText(consignee_company);
                            // An empty actual_package is shown as 0, so scangun and the update can
                            // parse txt_pcs as a number.
                            if (act_pack.equals(""))
                                txt_pcs.setText("0");
                            else
                                txt_pcs.setText(act_pack);

                            String totPackageText = txt_tot_package.getText().toString();
                            String pcsText    = txt_pcs.getText().toString();

                            // Hides Next when the scanned count equals the manifest count,
                            // compared as text, and shows it otherwise.
                            if (totPackageText.equals(pcsText))
                                btnNext.setVisibility(View.GONE);
                            else
                                btnNext.setVisibility(View.VISIBLE);

                            txt_sppb_date.setText(sppb_date);
                            txt_sppb_no.setText(sppb_no);


                        }
                    });

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Only checkbox_irrugulary is handled; a click from any other view id changes nothing.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_irrugulary:
                if (checked) {
                    Ly_desc.setVisibility(View.VISIBLE);
                    layir = 1;
                }
                else {
                    Ly_desc.setVisibility(View.GONE);
                    layir = 0;
                }
                break;
        }
    }

    /**
     * Fills SpnIrregulary from t_irregularity_status in alphabetical order, with no placeholder
     * row. The spinner therefore starts on the first description. Called from onCreate, so the
     * posted Runnable runs at once on the UI thread.
     */
    protected void irregularity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<String> dataAdapter2;
                String qry= "SELECT irregularity_desc FROM t_irregularity_status order by irregularity_desc ASC";
                dataAdapter2 = get_dataadapter(qry, "irregularity_desc", default_location(), "spinner");
                SpnIrregulary.setAdapter(dataAdapter2);
            }
        });
    }

    /**
     * Adds one scanned piece to txt_pcs and caps it at the package count in txt_tot_package.
     * Example: pcs 5, total 5 gives 6 > 5, so "OVER PCS ITEM" is shown and pcs is set back to 5.
     * Both fields must hold integers; an empty field throws, and the scan listener's catch shows
     * the error.
     */
    protected void scangun(){
        // Focus returns to the scan field before anything can throw.
        focus();
        // Throws NumberFormatException on empty or non-numeric text, leaving txt_pcs unchanged,
        // and the caller's catch reports it.
        qty_pcs = Integer.valueOf(txt_pcs.getText().toString());
        qty_pcs=qty_pcs+1;
        txt_pcs.setText(String.valueOf(qty_pcs));

        // bd_txt_pcs and bd_txt_weight are the same views as txt_pcs and txt_tot_package. This
        // rereads the count just incremented and the manifest package count.
        EditText bd_txt_pcs=findViewById(R.id.bd_txt_pcs);
        EditText bd_txt_weight=findViewById(R.id.bd_txt_weight);
        String quantity_from = bd_txt_pcs.getText().toString().trim();
        String quantity_to = bd_txt_weight.getText().toString().trim();

        int qty_from_int = Integer.parseInt(quantity_from);
        int qty_to_int = Integer.parseInt(quantity_to);

        // Only a count above the total is pulled back; reaching exactly the total is allowed.
        if (qty_from_int > qty_to_int){
            toast_msg("OVER PCS ITEM");
            txt_pcs.setText(String.valueOf(qty_to_int));
        }
    }

    /**
     * Called at the start of each scan and again in scangun, so the scan field keeps keyboard
     * focus.
     */
    protected void focus(){
        qty_moveScan.requestFocus();
    }

    /**
     * Looks up an AWB on the server and rebuilds the local t_shipment_hawb table from the reply.
     * Without the phone-state permission it only asks for it, and without a network it only shows
     * a toast. Otherwise a modal progress dialog appears and a worker thread clears the form,
     * calls get_manifest, deletes every stored row and inserts the returned rows. The form then
     * uses spinners for several rows, or is filled directly for one.
     */
    protected void check_AWB(final String awb, final String uld) {
        // Check Permission Phone State
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    READ_PHONE_STATE_PERMISSION);
        } else {
        if (is_NetworkAvailable()) {
            // Progress Dialog
            final ProgressDialog waitdialogx = ProgressDialog.show(BreakDownActivity.this, "", "Search Data...", true);

            final Thread threadx = new Thread(new Runnable() {
                public void run() {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing is posted to the UI thread before the request is sent.
                                // Null adapters empty both spinners, so flights from an earlier
                                // lookup are no longer listed.
                                Spnflightdate.setAdapter(null);
                                Spnflightno.setAdapter(null);
                                txt_flight_date.setText("");
                                txt_flight_no.setText("");
                                txt_awb.setText("");
                                txt_mawb.setText("");
                                txt_actuld.setText("");
                                txt_pcs.setText("");
                                txt_tot_package.setText("");
                                txt_desc.setText("");
                                EdWeight.setText("");
                                txt_uld.setText("");
                                txt_consigneecompany.setText("");
                                // total is reset here too, so until a reply arrives upt_AWB reads
                                // the flight from the text fields.
                                total = 0;
                            }
                        });

                        // The device id and line number go with the request as imei_no and
                        // phone_no. Both calls need READ_PHONE_STATE, which is checked above.
                        TelephonyManager mngr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        String imei_no = mngr.getDeviceId();
                        String phone_no = mngr.getLine1Number();
                        String[] nama_field = {"imei_no", "phone_no", "awb","uld" };
                        String[] isi_value = {imei_no, phone_no, awb,uld};

                        // Field names and values are paired by position, so both arrays must keep
                        // the same order and length.
                        String hasil = getSoap("get_manifest", nama_field, isi_value);
                        // All stored rows are deleted before the reply is checked, so a reply
                        // without DATA also leaves the table empty.
                        String qry = "delete from t_shipment_hawb ";
                        db.execSQL(qry);
                        // Dismissed as soon as the reply is in, before parsing, so the later
                        // isShowing checks find it closed.
                        if (waitdialogx.isShowing()) {
                            waitdialogx.dismiss();
                        }
                        // A reply without a DATA element shows the failure, and the fields stay
                        // cleared.
                        if (hasil.contains("<DATA>")) {
                            Document doc = XMLfromString(hasil);
                            NodeList nl = doc.getElementsByTagName("DATA");
                            // Counts the DATA elements. The count chooses the branch below and is
                            // kept for upt_AWB.
                            total = nl.getLength();
                            int i = 0;
                            // Only the first DATA element's CODE is read. CODE 1 clears the form
                            // and shows NO DATA FOUND, and the rows are still parsed and stored
                            // below.
                            String am_kode = ambil_isi_field_xml(nl, "CODE", i);
                            if (am_kode.equals("1")) {
                                if (waitdialogx.isShowing()) {
                                    waitdialogx.dismiss();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txt_awb.setText("");
                                        txt_mawb.setText("");
                                        txt_flight_date.setText("");
                                        txt_flight_no.setText("");
                                        txt_actuld.setText("");
                                        txt_pcs.setText("");
                                        txt_tot_package.setText("");
                                        txt_desc.setText("");
                                        txt_consigneecompany.setText("");
                                        txt_sppb_date.setText("");
                                        txt_sppb_no.setText("");
                                        toast_msg("NO DATA FOUND");
                                    }
                                });
                            }

                            bd_awb = "";
                            bd_mawb = "";
                            bd_flightdate = "";
                            bd_flightno = "";
                            bd_loaded_uld = "";
                            bd_tot_package = "";
                            bd_tot_weight = "";
                            bd_act_tot_package = "";
                            bd_act_tot_weight = "";
                            bd_description = "";
                            bd_consigneecompany = "";

                            // With several rows, each is inserted into the table and the flight
                            // spinners take over. Otherwise the values at index 0 go straight into
                            // the form.
                            if (total > 1) {
                                for (; i < total; i++) {
                                    bd_awb = ambil_isi_field_xml(nl, "AWB", i);
                                    bd_mawb = ambil_isi_field_xml(nl, "MAWB", i);
                                    bd_flightdate = ambil_isi_field_xml(nl, "FLIGHT_DATE", i);
                                    bd_flightno = ambil_isi_field_xml(nl, "FLIGHT_NO", i);
                                    bd_loaded_uld = ambil_isi_field_xml(nl, "LOADED_ULD", i);
                                    bd_act_tot_package = ambil_isi_field_xml(nl, "TOT_ACT_PACKAGE", i);
                                    bd_act_tot_weight = ambil_isi_field_xml(nl, "TOT_ACT_WEIGHT", i);
                                    bd_tot_package = ambil_isi_field_xml(nl, "TOT_PACKAGE", i);
                                    bd_tot_weight = ambil_isi_field_xml(nl, "TOT_WEIGHT", i);
                                    bd_description = ambil_isi_field_xml(nl, "DESCRIPTION", i);
                                    bd_consigneecompany = ambil_isi_field_xml(nl, "CONSIGNEE_COMPANY", i);
                                    bd_sppbno = ambil_isi_field_xml(nl, "SPPB_NO", i);
                                    bd_sppbdate = ambil_isi_field_xml(nl, "SPPB_DATE", i);

                                    // Thirteen bound parameters in column order; actual_package
                                    // and actual_weight take TOT_ACT_PACKAGE and TOT_ACT_WEIGHT.
                                    qry = "insert into t_shipment_hawb (mawb,awb,flight_date," +
                                            "flight_no,loaded_uld,actual_package,actual_weight," +
                                            "tot_package,tot_weight,description,consignee_company," +
                                            "sppb_no,sppb_date) values " +
                                            "(?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                    db.execSQL(qry, new Object[]{bd_mawb, bd_awb, bd_flightdate,
                                            bd_flightno, bd_loaded_uld, bd_act_tot_package,
                                            bd_act_tot_weight, bd_tot_package, bd_tot_weight,
                                            bd_description, bd_consigneecompany, bd_sppbno,
                                            bd_sppbdate});
                                }

                                // Show Spinner, hide flight text fields
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The date spinner is loaded from the rows just stored.
                                        // Selecting a date fills the flight numbers, and selecting
                                        // a number fills the form from the table.
                                        dataAdapter1 = null;
                                        String dateQry = "SELECT '-- PILIH --' as flight_date UNION SELECT flight_date FROM t_shipment_hawb GROUP BY flight_date ORDER BY flight_date ASC";
                                        dataAdapter1 = get_dataadapter(dateQry, "flight_date", default_location(), "spinner");
                                        Spnflightdate.setAdapter(dataAdapter1);
                                        Spnflightdate.setVisibility(View.VISIBLE);
                                        Spnflightno.setVisibility(View.VISIBLE);
                                        txt_flight_date.setVisibility(EditText.GONE);
                                        txt_flight_no.setVisibility(EditText.GONE);

                                        // Auto Set From Scan
                                        txt_awb.setText(bd_awb);
                                    }
                                });
                            } else {
                                // i is still 0 here, so the row is read from the first DATA
                                // element.
                                bd_awb = ambil_isi_field_xml(nl, "AWB", i);
                                bd_mawb = ambil_isi_field_xml(nl, "MAWB", i);
                                bd_flightdate = ambil_isi_field_xml(nl, "FLIGHT_DATE", i);
                                bd_flightno = ambil_isi_field_xml(nl, "FLIGHT_NO", i);
                                bd_loaded_uld = ambil_isi_field_xml(nl, "LOADED_ULD", i);
                                bd_act_tot_package = ambil_isi_field_xml(nl, "TOT_ACT_PACKAGE", i);
                                bd_act_tot_weight = ambil_isi_field_xml(nl, "TOT_ACT_WEIGHT", i);
                                bd_tot_package = ambil_isi_field_xml(nl, "TOT_PACKAGE", i);
                                bd_tot_weight = ambil_isi_field_xml(nl, "TOT_WEIGHT", i);
                                bd_description = ambil_isi_field_xml(nl, "DESCRIPTION", i);
                                bd_consigneecompany = ambil_isi_field_xml(nl, "CONSIGNEE_COMPANY", i);
                                bd_sppbno = ambil_isi_field_xml(nl, "SPPB_NO", i);
                                bd_sppbdate = ambil_isi_field_xml(nl, "SPPB_DATE", i);

                                // Change Spinner to Edittext
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The single flight goes into the text fields, which
                                        // upt_AWB reads while total is 1 or less.
                                        Spnflightdate.setVisibility(Spinner.GONE);
                                        Spnflightno.setVisibility(Spinner.GONE);
                                        txt_flight_date.setVisibility(EditText.VISIBLE);
                                        txt_flight_no.setVisibility(EditText.VISIBLE);

                                        txt_actuld.setText(bd_loaded_uld);
                                        // AUTO SET FROM SCAN
                                        txt_awb.setText(bd_awb);
                                        txt_mawb.setText(bd_mawb);
                                        txt_flight_date.setText(bd_flightdate);
                                        txt_flight_no.setText(bd_flightno);
                                        txt_uld.setText(bd_loaded_uld);
                                        EdWeight.setText(bd_tot_weight);
                                        txt_tot_package.setText(bd_tot_package);
                                        txt_desc.setText(bd_description);
                                        // Same rule as in the flight number listener: an empty
                                        // actual count shows as 0.
                                        if (bd_act_tot_package.equals(""))
                                            txt_pcs.setText("0");
                                        else
                                            txt_pcs.setText(bd_act_tot_package);

                                        // String comparison: "10" and "10" hide Next, but "10" and
                                        // "010" do not. A record with no package count (CODE 1)
                                        // shows it.
                                        if (!bd_tot_package.equals("") && bd_tot_package.equals(bd_act_tot_package))
                                            btnNext.setVisibility(View.GONE);
                                        else
                                            btnNext.setVisibility(View.VISIBLE);

                                        txt_consigneecompany.setText(bd_consigneecompany);
                                        txt_sppb_no.setText(bd_sppbno);
                                        txt_sppb_date.setText(bd_sppbdate);


                                    }
                                });
                            }
                        } else {
                            // A reply without a DATA element reaches here with the dialog already
                            // dismissed above.
                            toast_msg("Gagal. Tidak dapat mengakses api.warehouse-server.example !");
                        }
                    } catch (Exception ex) {
                        // Any exception from the request, parsing or database work closes the
                        // dialog and shows the same failure text. Rows already inserted stay in
                        // the table.
                        if (waitdialogx.isShowing()) {
                            waitdialogx.dismiss();
                        }
                        toast_msg("Gagal. Tidak dapat mengakses api.warehouse-server.example !");
                    }
                }
            });
            // Network and database work run on this thread, and form changes are posted with
            // runOnUiThread.
            threadx.start();
        } else {
            toast_msg("Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
        }
    }
    }

    // Default Location
    public List<String> default_location() {
        // Returns a new one-item list holding '-' on each call. Every get_dataadapter call in this
        // class passes it as the list argument.
        List<String> default_value = new ArrayList<String>();
        default_value.clear();
        default_value.add("-");
        return default_value;
    }

    /**
     * Scans a ULD code under request code 102, and the result goes into txt_actuld. Without the
     * camera permission only the prompt is shown.
     */
    public void scanuld(View v) {
        // Check Permission Camera
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BreakDownActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            scanbarcode(v, 102);
        }
    }

    /**
     * Scans an AWB under request code 101, and onActivityResult cleans the result and looks it up.
     * Without the camera permission only the prompt is shown.
     */
    public void scanawb(View v) {
        // Check Permission Camera
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BreakDownActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            scanbarcode(v, 101);
        }
    }

    /**
     * Uses ZXing's IntentIntegrator only to find an app that handles the SCAN action. If none is
     * found, the integrator's download dialog is shown. Otherwise the ZXing scanner package is
     * started for a result under form_result_no, with every code type allowed.
     */
    public void scanbarcode(View v, Integer form_result_no) {
        // Scan Barcode
        IntentIntegrator integrator = new IntentIntegrator(BreakDownActivity.this);
        Intent intentScan = new Intent("com.google.zxing.client.android" + ".SCAN");
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        String targetAppPackage = integrator.findTargetAppPackage(intentScan);
        if (targetAppPackage == null) {
            integrator.showDownloadDialog();
        } else {
            Intent intent1 = new Intent("com.google.zxing.client.android.SCAN");
            intent1.setPackage("com.google.zxing.client.android");
            intent1.putExtra("SCAN_MODE", "ALL_CODE_TYPES");
            startActivityForResult(intent1, form_result_no);
        }
    }

    /**
     * Acts only on successful scans. A cancelled scan, the result of BreakDownNextActivity (code
     * 1) and any other code change nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check if the request code is the same as our scanning
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // Message received from barcode scanner
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Set Text from Scan: punctuation is stripped, then a code longer than 11 characters
            // drops its first one and keeps the next 11.
            String awb = contents.replaceAll("[-+.^:,]", "");
            // Example: A12345678901B has 13 characters, so substring(1, 12) keeps 12345678901. An
            // 11-character code is kept whole.
            if (awb.length() > 11)
                awb = awb.substring(1, 12);
            // Looks up with an empty ULD. The lookup's worker clears txt_awb on the UI thread
            // after this method returns and refills it from the reply, so the field ends up
            // showing the server's AWB.
            check_AWB(awb, "");
            txt_awb = findViewById(R.id.bd_txt_awb);
            txt_awb.setText(awb);
        }

        // The ULD scan is written as-is, with no cleaning or lookup.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            // Message received from barcode scanner
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Set Text from Scan
            txt_actuld.setText(contents);
        }

    }

    /**
     * Posts the toast to the UI thread, so worker threads can call it directly.
     */
    public void toast_msg(final String isi_content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the inherited bar_module spinner dialog, which touches outside it do not close, and
     * runs the update on a new thread. Each early return and the normal end of that thread dismiss
     * the dialog.
     */
    public void upt_AWB(View v) { // Update manifest
        bar_module = new ProgressDialog(BreakDownActivity.this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Loading...");
        bar_module.setMessage("Processing...");
        bar_module.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();

        new Thread(new class_upt_tshipment_hawb()).start();
    }

    /**
     * Worker for upt_AWB. It reads the form, checks pcs, the package total and the ULD, sends
     * upt_manifest, and turns MESSAGECODE into a message, clearing the form on 0.
     */
    class class_upt_tshipment_hawb implements Runnable {
        public void run() {
            if (!is_NetworkAvailable()) {
                toast_msg("No Connection");
                bar_module.dismiss();
            } else {
                TelephonyManager mngr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                String imei_no = mngr.getDeviceId();
                String phone_no = mngr.getLine1Number();

                String actuld = txt_actuld.getText().toString();
                String mawb = txt_mawb.getText().toString();
                String awb = txt_awb.getText().toString();
                String flight_date="";
                String flight_no="";
                // Mirrors the check_AWB branch: several rows mean the flight came from the
                // spinners, otherwise from the text fields.
                if (total >1){
                    flight_date = Spnflightdate.getSelectedItem().toString();
                    flight_no = Spnflightno.getSelectedItem().toString();
                }
                else{
                    flight_date = txt_flight_date.getText().toString();
                    flight_no = txt_flight_no.getText().toString();
                }
                String uld = txt_uld.getText().toString();
                String pcs = txt_pcs.getText().toString();

                String tot_package = txt_tot_package.getText().toString();
                String act_weight = EdWeight.getText().toString();

                String desc = txt_desc.getText().toString();
                String consigneecompany = txt_consigneecompany.getText().toString();
                // pcs is checked against the package count in txt_tot_package, not against
                // EdWeight; both must be numbers first.
                if (!pcs.matches("[0-9]{1,9}") || !tot_package.matches("[0-9]{1,9}")) {
                    toast_msg("Scan Qty or Total Qty is empty");
                    bar_module.dismiss(); return;
                }
                // Example: pcs 7 with total 5 is refused; pcs 5 with total 5 passes.
                if (Integer.parseInt(pcs)>Integer.parseInt(tot_package)){
                    toast_msg("Scan Qty more than Total Qty");
                    bar_module.dismiss(); return;
                }
                if (actuld.equals("")) {
                    toast_msg("ULD is empty");
                    bar_module.dismiss(); return;
                }
                // The irregularity text is sent only while the checkbox is ticked.
                String spnIrreg="";
                if (layir == 0){
                    spnIrreg="";
                }else {
                    spnIrreg = SpnIrregulary.getSelectedItem().toString();
                }

                // Send SOAP request
                String[] nama_field = {"imei_no","phone_no","actuld","mawb","awb","flight_date"
                        ,"flight_no","uld","pcs","weight","desc","consigneecompany","ireggulary","act_weight"};
                String[] isi_value = {imei_no,phone_no,actuld,mawb,awb,flight_date,flight_no,uld,pcs,tot_package,
                        desc,consigneecompany,spnIrreg, act_weight};


                String hasil_xml = "";

                try {
                    hasil_xml = getSoap("upt_manifest", nama_field, isi_value);

                } catch (SQLException e) {
                    toast_msg("kode:M0. " + e.getMessage());
                    // Tutup Progress Dialog
                    bar_module.dismiss(); return;
                }

                // Error or an empty reply is reported as no access before any XML parsing.
                if (hasil_xml.equals("Error") || hasil_xml.equals("")) {
                    toast_msg("Gagal. Tidak dapat mengakses api.warehouse-server.example !");
                    bar_module.dismiss(); return;
                }

                Document doc = XMLfromString(hasil_xml);
                NodeList nl = doc.getElementsByTagName("DATA");
                int i = 0;
                // Only the first DATA element's MESSAGECODE decides the outcome.
                String xml_code = ambil_isi_field_xml(nl, "MESSAGECODE", i);

                // Code 0 clears the form on the UI thread, including the spinners when several
                // rows were loaded, and sets total back to 0. Codes 1 to 3 only show a message,
                // and any other value just closes the dialog.
                if (xml_code.equals("0")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (total >1) {
                                Spnflightdate.setAdapter(null);
                                Spnflightno.setAdapter(null);
                            }
                            else{
                                txt_flight_date.setText("");
                                txt_flight_no.setText("");
                            }
                            txt_awb.setText("");
                            txt_mawb.setText("");
                            txt_uld.setText("");
                            txt_actuld.setText("");
                            txt_pcs.setText("");
                            txt_tot_package.setText("");
                            txt_desc.setText("");
                            EdWeight.setText("");
                            txt_consigneecompany.setText("");
                            txt_sppb_date.setText("");
                            txt_sppb_no.setText("");
                            toast_msg("SUCCESS TO UPDATE");
                            total = 0;

                        }
                    });
                }

                if (xml_code.equals("1")) {
                    toast_msg("FAIL TO UPDATE DATA, TRY AGAIN PLEASE");
                }

                if (xml_code.equals("2")) {
                    toast_msg("All Package already scan");
                }
                if (xml_code.equals("3")) {
                    toast_msg("AWB AND ULD ALREADY EXIST");
                }

                // Tutup Progress Dialog
                bar_module.dismiss();
            }
        }

        /**
         * Same posting as the outer toast_msg, declared again on this Runnable.
         */
        public void toast_msg(final String isi_content){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

/*
 * Signs a user in to a chosen warehouse and keeps the local master tables current. On creation it
 * opens the local database and, once READ_PHONE_STATE is granted, get_master_wh runs
 * class_get_master_wh on a new thread. That worker replaces m_warehouse, t_irregularity_status and
 * location_damage with rows from three service calls, then refreshes the warehouse spinner from
 * m_warehouse. ceklogin runs class_get_user_login, which sends the user name, password, selected
 * warehouse, device id and phone number to get_master_userlogin. A non-empty WHSID in the reply
 * stores the credentials in the mdl_ fields and opens MenuActivity. Both workers share the
 * bar_module dialog and report through toast_msg, which posts to the UI thread.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoginActivity extends module {
    ArrayList<HashMap<String, String>> list_record = new ArrayList<HashMap<String, String>>();
    String find_tracking_number;
    ProgressDialog bar1;
    EditText edAWB;
    Button button3;
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;

    /**
     * Worker that reloads m_warehouse, t_irregularity_status and location_damage from the service.
     * It runs off the UI thread.
     */
    class class_get_master_wh implements Runnable {
        /**
         * Must not run before READ_PHONE_STATE is granted, since it reads the device id; both
         * callers of get_master_wh check or wait for the grant first.
         */
        public void run() {
            if (is_NetworkAvailable()) {
                //get value
                TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                @SuppressLint("MissingPermission") String imei_no = mngr.getDeviceId();
                @SuppressLint("MissingPermission") String phone_no = mngr.getLine1Number();

                String[] nama_field = {"imei_no", "phone_no"};
                String[] isi_value = {imei_no, phone_no};

                String hasil_xml = "";
                try {
                    hasil_xml = getSoap("get_master_warehouse", nama_field, isi_value);
                    // A failed call leaves the master tables as they are.
                    if (hasil_xml.equals("Error") || hasil_xml.equals("")) {
                        toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                        bar_module.dismiss();
                        return;
                    }

                    String query = "";
                    // m_warehouse is emptied only after a usable reply has arrived, and then
                    // refilled from it, e.g. a reply with three DATA rows leaves exactly three
                    // rows.
                    query = "delete from m_warehouse ";
                    db.execSQL(query);

                    Document doc = XMLfromString(hasil_xml);
                    NodeList DATA = doc.getElementsByTagName("DATA");
                    int total = DATA.getLength();


                    for (int cur_row = 0; cur_row < total; cur_row++) {
                        String whs_id = ambil_isi_field_xml(DATA, "whs_id", cur_row);
                        String warehouse_name = ambil_isi_field_xml(DATA, "warehouse_name", cur_row);

                        query = "insert into m_warehouse (whs_id, whs_name) " +
                                "values (?,?);";

                        // Values are bound as parameters, so names containing quotes are stored as
                        // given.
                        db.execSQL(query, new Object[]{whs_id, warehouse_name});
                    }


                    //get master irregulary
                    String hasil_master_irr = getSoap("master_irregulary", nama_field, isi_value);

                    // Same clear-then-insert rule as m_warehouse, using the second service reply;
                    // a failed call keeps the table.
                    doc = XMLfromString(hasil_master_irr);
                    if (doc != null) {
                        query = "delete from t_irregularity_status";
                        db.execSQL(query);

                        NodeList DATAIRR = doc.getElementsByTagName("DATA");
                        int totalirr = DATAIRR.getLength();


                        for (int curirr = 0; curirr < totalirr; curirr++) {
                            String irregularity_id = ambil_isi_field_xml(DATAIRR, "irregularity_id", curirr);
                            String irregularity_desc = ambil_isi_field_xml(DATAIRR, "irregularity_desc", curirr);

                            query = "insert into t_irregularity_status (irregularity_id,irregularity_desc) " +
                                    "values (?,?);";

                            db.execSQL(query, new Object[]{irregularity_id, irregularity_desc});
                        }
                    }

                    //get master damage
                    String hasil_master_damage = getSoap("master_damage", nama_field, isi_value);

                    doc = XMLfromString(hasil_master_damage);
                    if (doc != null) {
                        query = "delete from location_damage";
                        db.execSQL(query);

                        NodeList DATADMG = doc.getElementsByTagName("DATA");
                        int totaldmg = DATADMG.getLength();

                        for (int curdmg = 0; curdmg < totaldmg; curdmg++) {
                            String damage_id = ambil_isi_field_xml(DATADMG, "damage_id", curdmg);
                            String damage_desc = ambil_isi_field_xml(DATADMG, "damage_desc", curdmg);

                            query = "insert into location_damage (damage_id,damage_desc) " +
                                    "values (?,?);";

                            db.execSQL(query, new Object[]{damage_id, damage_desc});
                        }
                    }

                    // The dialog is closed here, before the spinner refresh below is posted, so it
                    // disappears before the list changes.
                    bar_module.dismiss();
                } catch (SQLException e) {
                    toast_msg("kode:M0. " + e.getMessage());
                    bar_module.dismiss();
                    return;
                } //akhir catch

                // A failed warehouse call has already returned above, so this check passes here.
                if (!hasil_xml.equals("Error")) {
                    if (!hasil_xml.equals("")) {
                        // The spinner is rebuilt from the whs_name column of m_warehouse, sorted
                        // by whs_id, through the shared get_dataadapter helper.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Spinner spin_whsid = findViewById(R.id.spin_whsid);

                                ArrayAdapter<String> dataAdapter1;
                                dataAdapter1 = get_dataadapter("SELECT whs_name FROM m_warehouse order by whs_id ASC", "whs_name", default_whs(), "spinner");
                                spin_whsid.setAdapter(dataAdapter1);
                            }
                        });
                    } else {
                        toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                        bar_module.dismiss();
                    }
                } else {
                    toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                    bar_module.dismiss();
                } //akhir if error xml
            } else {
                toast_msg("No Connection");
                bar_module.dismiss();
            } // akhir if network available
        } // akhir run

        public void toast_msg(final String isi_content) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Must be called on the UI thread because it creates and shows bar_module before starting the
     * worker.
     */
    public void get_master_wh() {
        bar_module = new ProgressDialog(LoginActivity.this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Loading...");
        bar_module.setMessage("Collecting master DC...");
        bar_module.setProgressStyle(bar_module.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();

        Thread thread_cek = new Thread(new LoginActivity.class_get_master_wh());
        thread_cek.start();
    }

    /**
     * Runs the login request off the UI thread; results reach the user through toast_msg and the
     * MenuActivity launch.
     */
    class class_get_user_login implements Runnable {
        public void run() {
            if (is_NetworkAvailable()) {
                //get value

                TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                @SuppressLint("MissingPermission") String imei_no = mngr.getDeviceId();
                @SuppressLint("MissingPermission") String phone_no = mngr.getLine1Number();


                EditText txt_user = findViewById(R.id.txt_user);
                EditText txt_pass = findViewById(R.id.txt_pass);
                Spinner spin_whsid = findViewById(R.id.spin_whsid);

                Spinner spin_whs_id = findViewById(R.id.spin_whsid);
                // The spinner holds no item while the warehouse list is not loaded.
                if (spin_whs_id.getSelectedItem() == null) {
                    toast_msg("Warehouse list is empty");
                    bar_module.dismiss();
                    return;
                }
                // The spinner items are warehouse names from whs_name, so the value sent as
                // spin_whsid is the shown name, not the whs_id.
                whsid = spin_whs_id.getSelectedItem().toString();

                // Cleared before the request so a failed attempt does not leave an earlier login's
                // user, password or warehouse in place.
                mdl_user = "";
                mdl_pass = "";
                mdl_whsid = "";

                String[] nama_field = {"txt_user", "txt_pass", "spin_whsid", "imei_no", "phone_no"};
                String[] isi_value = {txt_user.getText().toString(), txt_pass.getText().toString(),
                        whsid, imei_no, phone_no};


                //get api
                String hasil_xml = "";
                try {
                    // An SQLException thrown by the call ends the attempt with its message and
                    // closes the dialog.
                    hasil_xml = getSoap("get_master_userlogin", nama_field, isi_value);
                } catch (SQLException e) {
                    toast_msg("kode:M0. " + e.getMessage());
                    bar_module.dismiss();
                    return;
                } //akhir catch
                if (!hasil_xml.equals("Error")) {
                    if (!hasil_xml.equals("")) {
                        //convert xml
                        Document doc = XMLfromString(hasil_xml);
                        NodeList DATA = doc.getElementsByTagName("DATA");
                        int total = DATA.getLength();
                        // Only the first DATA row is read; its WHSID decides the outcome, e.g. an
                        // empty WHSID gives the failure message.
                        int cur_row = 0;

                        String xml_whsid = ambil_isi_field_xml(DATA, "WHSID", cur_row);

                        if (!"".equals(xml_whsid)) {
                            mdl_user = txt_user.getText().toString();
                            mdl_pass = txt_pass.getText().toString();
                            mdl_whsid = spin_whsid.getSelectedItem().toString();

                            toast_msg("LOGIN SUCCESS");
                            // MenuActivity is opened on top; this screen is not finished, so going
                            // back returns here.
                            Intent myIntent = new Intent(LoginActivity.this, MenuActivity.class);
                            startActivityForResult(myIntent, 1);
                        } else {
                            toast_msg("FAIL TO LOGIN PLEASE CHECK YOUR ACCOUNT");
                        }

                        bar_module.dismiss();
                    } else {
                        toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                        bar_module.dismiss();
                    }
                } else {
                    toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                    bar_module.dismiss();
                } //akhir if error xml
            } else {
                toast_msg("No Connection");
                bar_module.dismiss();
            } // akhir if network available
        } // akhir run

        public void toast_msg(final String isi_content) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Each tap creates a new bar_module dialog and a new login thread.
     */
    public void ceklogin(View v) {
        // Without READ_PHONE_STATE the permission is asked for, and the user taps Login again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
            return;
        }
        bar_module = new ProgressDialog(LoginActivity.this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Loading...");
        bar_module.setMessage("Connecting user data...");
        bar_module.setProgressStyle(bar_module.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();

        Thread thread_cek = new Thread(new LoginActivity.class_get_user_login());
        thread_cek.start();

    }

    /**
     * Opens SignupActivity on top of this screen with request code 1.
     */
    public void signup(View v) {
        Intent myIntent = new Intent(LoginActivity.this, SignupActivity.class);
        startActivityForResult(myIntent, 1);
    }

    /**
     * Results from screens opened here are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Loads the master data once READ_PHONE_STATE is granted, as onCreate does when it already is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied request does nothing, so the spinner stays empty and a later login attempt
        // stops with "Warehouse list is empty".
        if (requestCode == READ_PHONE_STATE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            get_master_wh();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        // Called before the master data load, whose worker writes to the local tables through db.
        openorcreatedatabaseandtable();
        // The worker reads the device id, so READ_PHONE_STATE is asked for first when missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
        } else {
            get_master_wh();
        }
    }
}

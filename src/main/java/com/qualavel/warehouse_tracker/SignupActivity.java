/*
 * Registers a new user against a chosen warehouse. onCreate fills the warehouse spinner from the
 * m_warehouse table. save confirms the phone-state permission, shows the inherited progress dialog
 * bar_module, and starts class_signup_user_login on a new thread. That worker gathers the form
 * fields, device id and phone number, and sends them through getSoap as the signup_userlogin call.
 * It reads the reply's CODE and reports through toasts posted to the UI thread, and every branch
 * of the worker dismisses bar_module.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.app.ProgressDialog;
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
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SignupActivity extends module {

    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Request code passed to requestPermissions, so the permission result can be matched to this
     * request.
     */
    private static final int READ_PHONE_STATE_PERMISSION = 2 ;

    ProgressDialog bar1;
    EditText edAWB;
    Button button3;
    String find_tracking_number;
    ArrayList<HashMap<String, String>> list_record = new ArrayList<HashMap<String, String>>();


    public void save(View view){
        // The worker reads the device id, so without READ_PHONE_STATE the permission is asked for
        // and the user saves again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
            return;
        }
        // bar_module is inherited from module and is built here before the thread starts, so the
        // worker can dismiss it on every branch.
        bar_module = new ProgressDialog(this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Loading...");
        bar_module.setMessage("Registering...");
        bar_module.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();
        // The network request runs off the main thread, since Android rejects network access on
        // the UI thread.
        new Thread(new class_signup_user_login()).start();
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_view);

        Spinner spin_whsid;
        spin_whsid = findViewById(R.id.spin_whsid);
        List<String> default_whs = default_whs();
        // Spinner entries are warehouse names ordered by whs_id ascending. default_whs is passed
        // along with the query and the column to show.
        ArrayAdapter<String> dataAdapter = get_dataadapter("SELECT whs_name FROM m_warehouse order by whs_id ASC",
                "whs_name",  default_whs,"spinner");
        spin_whsid.setAdapter(dataAdapter);

    }


    class  class_signup_user_login implements  Runnable {

        public void run() {
            if ( ! is_NetworkAvailable()) {
                toast_msg("No Connection");
                bar_module.dismiss();
            }  else {

                TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // Both calls need READ_PHONE_STATE, which save checks before this thread is
                // started.
                String imei_no =  mngr.getDeviceId();
                String phone_no =  mngr.getLine1Number();

                EditText txt_user;
                txt_user = findViewById(R.id.txt_user);
                EditText txt_pass;
                txt_pass = findViewById(R.id.txt_pass);
                Spinner spin_whsid;
                spin_whsid = findViewById(R.id.spin_whsid);

                String user = txt_user.getText().toString();
                String pass = txt_pass.getText().toString();
                // The value sent is the displayed warehouse name text, not a numeric id.
                String whsid = spin_whsid.getSelectedItem().toString();

                // Fields are not trimmed, so a password of a single space passes this check. An
                // empty user or password skips the request and only shows a prompt.
                if (  (  ! user.equals(""))  && ( ! pass.equals("")  )) {

                    // Names and values are parallel arrays: index i of one pairs with index i of
                    // the other, so both must keep the same order and length.
                    String[] nama_field = new String[] {"txt_user",
                            "txt_pass", "spin_whsid", "imei_no", "phone_no"};

                    String[] isi_value = new String[] {user,pass, whsid,imei_no, phone_no};

                    String hasil_xml = "";
                    try {
                        hasil_xml = getSoap("signup_userlogin",
                                nama_field, isi_value);
                    }catch (SQLException sqle){
                        toast_msg("kode:M0. " + sqle.getMessage());
                        bar_module.dismiss();
                        return;
                    }

                    // A reply of "Error" or an empty string from getSoap is treated as the service
                    // being unreachable, and no XML is parsed.
                    if (hasil_xml.equals("Error") || hasil_xml.equals("")) {
                        toast_msg("Gagal. Tidak dapat mengakses service.example !");
                        bar_module.dismiss();
                    }  else {
                        Document doc = module.XMLfromString(hasil_xml);
                        NodeList DATA = doc.getElementsByTagName("DATA");
                        int cur_row  = 0 ;
                        // The outcome is read from the CODE field of the first DATA element only
                        // (row 0).
                        String xml_code = ambil_isi_field_xml( DATA,"CODE", cur_row) ;
                        if (!xml_code.equals("1"))
                        {
                            toast_msg("User has been created. Please login.");
                            // finish closes this activity after the message is queued; the toast
                            // still appears because it uses the application context.
                            finish();
                        }  else {
                            toast_msg("Fail to create new user.");
                        }
                        bar_module.dismiss();
                    }
                }else {
                    toast_msg("Mohon isi user dan password !");
                    bar_module.dismiss();

                }
            }
        }
        /**
         * Toasts must be shown on the UI thread, so the message is posted with runOnUiThread. The
         * parameter is final so the anonymous Runnable can capture it.
         */
        public void toast_msg(final String isi_content ) {
            runOnUiThread(new Runnable() {

                public void run() {
                    Toast.makeText(getApplicationContext(),isi_content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}

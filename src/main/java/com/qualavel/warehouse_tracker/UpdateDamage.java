/*
 * Records a kind of damage and remarks against an AWB. onCreate binds the views and fills the
 * damage spinner from the local location_damage table. update refuses an empty AWB, shows
 * bar_module and starts class_update on a new thread. That worker maps the chosen description back
 * to its damage_id, sends it with the device, warehouse and user fields through getSoap, and
 * toasts the MESSAGE of the first DATA element. Work the worker does on views goes through
 * runOnUiThread or toast_msg, and it dismisses bar_module on its failure and success returns.
 */
package com.qualavel.warehouse_tracker;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Records a kind of damage and remarks against an AWB through the "update_damage" service. The
 * kinds come from location_damage, which LoginActivity fills from "master_damage".
 */
public class UpdateDamage extends module {
    EditText edAwb, edRemarks;
    Spinner spnDamage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_damage_view);

        edAwb = findViewById(R.id.edAwb);
        edRemarks = findViewById(R.id.edRemarks);
        spnDamage = findViewById(R.id.spnDamage);

        // Must run after findViewById, because damage sets the adapter on spnDamage.
        damage();
    }

    /**
     * Fills the damage spinner from the local location_damage table.
     */
    protected void damage() {
        // Posting to the UI thread means the adapter is set on that thread whichever thread calls
        // damage.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<String> dataAdapter2;
                String qry = "SELECT damage_desc FROM location_damage order by damage_desc ASC";
                dataAdapter2 = get_dataadapter(qry, "damage_desc", Arrays.asList("-"), "spinner");
                spnDamage.setAdapter(dataAdapter2);
            }
        });
    }

    /**
     * Only an empty AWB is refused here; empty remarks pass, and the spinner's choice is not
     * checked before the worker starts.
     */
    public void update(View view) {
        if (edAwb.getText().toString().equals("")) {
            toast_msg("Please input awb!");
            return;
        }
        // Kept in bar_module so the worker thread can dismiss it; setCanceledOnTouchOutside(false)
        // keeps a tap outside from closing it while the request runs.
        bar_module = new ProgressDialog(UpdateDamage.this);
        bar_module.setCanceledOnTouchOutside(false);
        bar_module.setTitle("Saving...");
        bar_module.setMessage("Updating...");
        bar_module.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bar_module.setProgress(0);
        bar_module.show();

        // The database lookup and the network call run off the UI thread.
        new Thread(new class_update()).start();
    }

    /**
     * Sends the damage to the server and shows the returned MESSAGE.
     */
    class class_update implements Runnable {
        public void run() {
            // getDeviceId and getLine1Number need the phone-state permission.
            TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String imei_no = mngr.getDeviceId();
            String phone_no = mngr.getLine1Number();
            String awb = edAwb.getText().toString();
            String remarks = edRemarks.getText().toString();
            String damage_id = "";
            // Maps the shown description back to its id; if no row has that description, damage_id
            // is sent as an empty string.
            Cursor c = db.rawQuery("SELECT damage_id FROM location_damage WHERE damage_desc = ?",
                    new String[]{spnDamage.getSelectedItem().toString()});
            if (c.moveToFirst())
                damage_id = c.getString(c.getColumnIndex("damage_id"));
            c.close();

            // nama_field and isi_value are paired by index, so both arrays must keep the same
            // order and length.
            String[] nama_field = {"imei_no", "phone_no", "awb", "damage_id", "remarks", "whs_id", "user_id"};
            String[] isi_value = {imei_no, phone_no, awb, damage_id, remarks, mdl_whsid, mdl_user};
            String hasil_xml;
            try {
                // Only SQLException is caught here; the toast carries the "kode:M0." prefix and
                // the dialog is closed before returning.
                hasil_xml = getSoap("update_damage", nama_field, isi_value);
            } catch (SQLException e) {
                toast_msg("kode:M0. " + e.getMessage());
                bar_module.dismiss();
                return;
            }
            // Both the "Error" reply and an empty reply count as a connection failure, and the
            // fields are kept for a retry.
            if (hasil_xml.equals("Error") || hasil_xml.equals("")) {
                toast_msg("Connection Failure !");
                bar_module.dismiss();
                return;
            }

            Document doc = XMLfromString(hasil_xml);
            NodeList DATA = doc.getElementsByTagName("DATA");
            toast_msg(ambil_isi_field_xml(DATA, "MESSAGE", 0));
            // Clearing the fields must happen on the UI thread; it happens only after a reply was
            // parsed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    edAwb.setText("");
                    edRemarks.setText("");
                }
            });
            bar_module.dismiss();
        }
    }

    /**
     * Posts to the UI thread, so the worker can call it.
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

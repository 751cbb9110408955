/*
 * Looks up consignee companies as the user types and fills in the chosen company's address. When
 * the typed text reaches three characters, getCompany sends it with the device id and phone number
 * to the get_company service on a background thread. The reply's DATA rows are then applied on the
 * UI thread: they replace both the autocomplete suggestions and the addresses map. Picking a
 * suggestion reads the same map, so the map and the adapter are always rebuilt together from one
 * reply.
 */
package com.qualavel.warehouse_tracker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BreakDownNextActivity extends module {
    /**
     * Consignee input; its suggestion adapter is replaced by every successful lookup.
     */
    AutoCompleteTextView txt_auto_consignee;
    /**
     * address ends each lookup holding the ADDRESS of the last DATA row parsed; con is the text as
     * of the last key release.
     */
    String address, con;
    /**
     * The ADDRESS of each company in the suggestions, by the text shown for it.
     */
    HashMap<String, String> addresses = new HashMap<String, String>();
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;

    /**
     * Opens BreakDownActivity for a result with request code 1; this screen is not finished and
     * stays beneath it.
     */
    public void backtobefore(View v) {
        Intent myIntent = new Intent(BreakDownNextActivity.this, BreakDownActivity.class);
        startActivityForResult(myIntent, 1);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.breakdown_manifest_next_view);


        txt_auto_consignee = findViewById(R.id.txt_auto_consignee);

        // Reacts to the release of any key, not only Enter, so each key release with three or more
        // characters starts a new lookup; for example typing "abcd" searches after "abc" and again
        // after "abcd"; returning true consumes that key release.
        txt_auto_consignee.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    con = txt_auto_consignee.getText().toString();
                    if (con.length() >= 3) {
                        getCompany(con);
                        return true;
                    } else return false;
                } else return false;
            }
        });

        // Picking a suggestion shows that company's address.
        txt_auto_consignee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditText txt_consignaddress = findViewById(R.id.txt_consignaddress);
                txt_consignaddress.setText(addresses.get(txt_auto_consignee.getAdapter().getItem(position)));
            }
        });
    }

    /**
     * Each call shows its own dialog and starts its own thread, so several requests can be in
     * flight at once; whichever reply is applied last on the UI thread decides the suggestions.
     */
    protected void getCompany(String con_company) {
        if (is_NetworkAvailable()) {
            final ProgressDialog waitdialogx = ProgressDialog.show(BreakDownNextActivity.this, "", "Searching...", true);

            Thread threadx = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The device id and line number go with every request; reading them needs
                        // READ_PHONE_STATE, and the annotations only silence the lint check.
                        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        @SuppressLint("MissingPermission") String imei_no = mngr.getDeviceId();
                        @SuppressLint("MissingPermission") String phone_no = mngr.getLine1Number();
                        String[] nama_field = {"imei_no", "phone_no", "company"};
                        String[] isi_value = {imei_no, phone_no, con_company};
                        final String hasil_x = getSoap("get_company", nama_field, isi_value);


                        // Views may only be changed on the main thread, so the dialog, suggestions
                        // and address are all updated inside this posted Runnable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (waitdialogx.isShowing())
                                    waitdialogx.dismiss();

                                // A reply without a <DATA> element leaves the current suggestions
                                // and address unchanged; a failed call is shown.
                                if (hasil_x.equals("Error"))
                                    toast_msg("Connection failure.");
                                if (hasil_x.contains("<DATA>")) {
                                    Document doc = XMLfromString(hasil_x);
                                    NodeList DATA = doc.getElementsByTagName("DATA");

                                    int total = DATA.getLength();
                                    String[] companies = new String[total];
                                    String company = "";
                                    address = "";
                                    // Cleared before refilling so names from an earlier search
                                    // cannot resolve to an address when picked.
                                    addresses.clear();
                                    for (int cur_row = 0; cur_row < total; cur_row++) {
                                        company = ambil_isi_field_xml(DATA, "COMPANY", cur_row);
                                        address = ambil_isi_field_xml(DATA, "ADDRESS", cur_row);
                                        // Dots get a trailing space, e.g. "PT.ABC" is shown as
                                        // "PT. ABC"; the map is keyed by this shown text so
                                        // onItemClick finds it, and a repeated name keeps the
                                        // address of its later row.
                                        companies[cur_row] = company.replace(".", ". ");
                                        addresses.put(companies[cur_row], address);

                                    }
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(BreakDownNextActivity.this,
                                            android.R.layout.simple_list_item_1, companies);
                                    AutoCompleteTextView txt_auto_consignee = findViewById(R.id.txt_auto_consignee);
                                    txt_auto_consignee.setAdapter(adapter);

                                    // With several companies the address waits for the user's pick.
                                    EditText txt_consignaddress = findViewById(R.id.txt_consignaddress);
                                    // With exactly one row, address still holds that row's value
                                    // and is filled in at once; with two rows the field is
                                    // cleared.
                                    txt_consignaddress.setText(total == 1 ? address : "");
                                }

                            }
                        });


                    } catch (Exception e) {
                        // Any failure in the request or parsing closes the dialog and is shown.
                        if (waitdialogx.isShowing())
                            waitdialogx.dismiss();
                        // toast_msg posts to the UI thread, which is why it can be called here
                        // from the worker.
                        toast_msg("Connection failure.");
                    }
                }
            });
            threadx.start();
        } else
            toast_msg("LOST CONNECTION");
    }

    /**
     * Safe to call from any thread because the toast is always shown through runOnUiThread.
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

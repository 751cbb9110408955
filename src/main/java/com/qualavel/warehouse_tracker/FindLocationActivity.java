/*
 * Looks up where a parcel was scanned, using a tracking number typed or read from a barcode.
 * Pressing Enter or returning from a successful scan calls check_tracking_number, which shows a
 * spinner dialog, stores the number in find_tracking_number and starts class_find_location on a
 * new thread. The worker sends the number with the device id and phone number to the find_location
 * service. It then rebuilds list_record from the reply's DATA rows, with a header row first, and
 * posts show_list, which binds that list through ViewDataAdapter. Scanning goes through scanx and
 * scanbarcode to an external ZXing scanner with request code 101, which onActivityResult checks
 * for.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FindLocationActivity extends module {
    EditText edAWB;
    /**
     * Rows for the result list; entry 0 is always the column-title row, the rest are one map per
     * DATA row with keys awb, mps, location and datetime_scan.
     */
    ArrayList<HashMap<String, String>> list_record = new ArrayList<HashMap<String, String>>();
    /**
     * Handoff from check_tracking_number to the worker thread, which reads it when building the
     * request.
     */
    String find_tracking_number;
    /**
     * Progress dialog of the current search; each search replaces it with a new one.
     */
    ProgressDialog bar1;
    /**
     * Request code used when asking for the camera permission in scanx.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location);

        edAWB = findViewById(R.id.edAWB);

        // Only an Enter key-down starts a search, with the text trimmed, so " 123 " is looked up
        // as "123"; the event is then consumed.
        edAWB.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    check_tracking_number(edAWB.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Request code 101 is the one scanx passes to scanbarcode; a cancelled scan does nothing. A
     * scanned value is passed on untrimmed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                check_tracking_number(contents);
            }
        }
    }

    /**
     * Must run on the UI thread because it creates and shows the dialog before handing off to the
     * worker.
     */
    protected void check_tracking_number(String tracking_number) {
        //progress bar
        bar1 = new ProgressDialog(FindLocationActivity.this);
        bar1.setCanceledOnTouchOutside(false);
        bar1.setTitle("Loading...");
        bar1.setMessage("Searching...");
        bar1.setProgressStyle(bar1.STYLE_SPINNER);
        bar1.setProgress(0);
        bar1.show();
        // Set before the thread starts so the worker reads this number and not the previous one.
        find_tracking_number = tracking_number;
        Thread thread_mlocation = new Thread(new FindLocationActivity.class_find_location());
        thread_mlocation.start();
    }

    /**
     * Runs on a background thread, so it touches views only through runOnUiThread and its own
     * toast_msg.
     */
    class class_find_location implements Runnable {
        public void run() {
            if (is_NetworkAvailable()) {
                //get value
                TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                @SuppressLint("MissingPermission") String device_id = mngr.getDeviceId();
                @SuppressLint("MissingPermission") String phone_no = mngr.getLine1Number();

                String[] nama_field = {"imei_no", "phone_no", "tracking_number"};
                String[] isi_value = {device_id, phone_no, find_tracking_number};

                //get api
                String hasil_xml = "";
                // An SQLException thrown by the call ends the search with its message and closes
                // the dialog.
                try {
                    hasil_xml = getSoap("find_location", nama_field, isi_value);
                } catch (SQLException e) {
                    toast_msg("kode:M0. " + e.getMessage());
                    bar1.dismiss();
                    return;
                } //akhir catch
                // An "Error" reply and an empty reply get the same failure message.
                if (!hasil_xml.equals("Error")) {
                    if (!hasil_xml.equals("")) {
                        //init
                        list_record = new ArrayList<HashMap<String, String>>();
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("awb", "AWB");
                        temp.put("mps", "MPS");
                        temp.put("location", "LOCATION");
                        temp.put("datetime_scan", "DATETIME_SCAN");
                        list_record.add(temp);
                        //convert xml
                        Document doc = XMLfromString(hasil_xml);
                        NodeList DATA = doc.getElementsByTagName("DATA");
                        int total = DATA.getLength();

                        for (int cur_row = 0; cur_row < total; cur_row++) {
                            // The lowercase field names must match the tags inside each DATA
                            // element of the reply.
                            String awb = ambil_isi_field_xml(DATA, "awb", cur_row);
                            String mps = ambil_isi_field_xml(DATA, "mps", cur_row);
                            String location = ambil_isi_field_xml(DATA, "location", cur_row);
                            String datetime_scan = ambil_isi_field_xml(DATA, "datetime_scan", cur_row);
                            //save to arraylist
                            HashMap<String, String> temp2 = new HashMap<String, String>();
                            temp2.put("awb", awb);
                            temp2.put("mps", mps);
                            temp2.put("location", location);
                            temp2.put("datetime_scan", datetime_scan);
                            list_record.add(temp2);
                        }

                        //dismiss wait
                        bar1.dismiss();
                        //view data
                        runOnUiThread(new Runnable() {
                            public void run() {
                                show_list();
                            }
                        });
                    } else {
                        toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                        bar1.dismiss();
                    }
                } else {
                    toast_msg("Gagal. Tidak dapat mengakses api.tracker.example !");
                    bar1.dismiss();
                } //akhir if error xml
            } else {
                toast_msg("No Connection");
                bar1.dismiss();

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
     * Builds one row view per entry, inflating a new view every time rather than reusing
     * convertView.
     */
    public class ViewDataAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<HashMap<String, String>> values;

        public ViewDataAdapter(Context context, ArrayList<HashMap<String, String>> values) {
            this.context = context;
            this.values = values;
        }

        public int getCount() {
            return this.values.size();
        }

        public Object getItem(int position) {
            return this.values.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The four cells are filled from the entry's map; a missing key leaves that cell
            // empty.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.data_row_view, parent, false);

            TextView txtawb = rowView.findViewById(R.id.txtawb);
            String awb = values.get(position).get("awb");
            txtawb.setText(awb);

            TextView txtmps = rowView.findViewById(R.id.txtmps);
            String mps = values.get(position).get("mps");
            txtmps.setText(mps);

            TextView txtloc = rowView.findViewById(R.id.txtloc);
            String location = values.get(position).get("location");
            txtloc.setText(location);

            TextView txtdatetime_scan = rowView.findViewById(R.id.txtdatetime_scan);
            String datetime_scan = values.get(position).get("datetime_scan");
            txtdatetime_scan.setText(datetime_scan);


            // Only position 0, the title row, gets coloured backgrounds and white text; because
            // rows are inflated fresh, no styling carries over to data rows.
            if (position == 0) {
                txtawb.setBackgroundColor(Color.parseColor("#C05101"));
                txtmps.setBackgroundColor(Color.parseColor("#00C050"));
                txtloc.setBackgroundColor(Color.parseColor("#C05101"));
                txtdatetime_scan.setBackgroundColor(Color.parseColor("#00C050"));
                txtawb.setTextColor(Color.parseColor("#FFFFFF"));
                txtmps.setTextColor(Color.parseColor("#FFFFFF"));
                txtloc.setTextColor(Color.parseColor("#FFFFFF"));
                txtdatetime_scan.setTextColor(Color.parseColor("#FFFFFF"));
            }

            return rowView;
        }
    }

    /**
     * Must run on the UI thread; a non-empty list_record is shown through ViewDataAdapter in
     * dataList.
     */
    public void show_list() {
        ViewDataAdapter adapter = new ViewDataAdapter(this, list_record);
        if (!list_record.isEmpty()) {
            ListView dataList = findViewById(R.id.dataList);
            dataList.setAdapter(adapter);
        } else {
            // For an empty list a placeholder entry under the key "isi" is added to the same list
            // the SimpleAdapter holds, so the list view shows that single message in
            // center_row_view.
            SimpleAdapter adapterx = new SimpleAdapter(FindLocationActivity.this,
                    list_record, R.layout.center_row_view,
                    new String[]{"isi", "image_drawable"}, new int[]{R.id.txtisi_center_data});

            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("isi", "Tidak ada data.");
            temp.put("image_drawable", "");
            list_record.add(temp);
            ListView dataList = findViewById(R.id.dataList);
            dataList.setAdapter(adapterx);
        }
    } //akhir show list

    /**
     * When the camera permission is missing it is only requested, and no scan starts on this tap.
     */
    public void scanx(View v) {
        if(PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else{
            scanbarcode(v, 101);
        }
    }

    /**
     * form_result_no becomes the request code, so it must match the code onActivityResult checks
     * (101 from scanx).
     */
    public void scanbarcode(View v, Integer form_result_no) {
        IntentIntegrator integrator = new IntentIntegrator(this);

        Intent intentScan = new Intent("com.google.zxing.client.android" + ".SCAN");
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        // check if any activity in the system is listening
        String targetAppPackage = integrator.findTargetAppPackage(intentScan);
        if (targetAppPackage == null) {
            integrator.showDownloadDialog();
        } else {

            // The scan intent is pinned to the ZXing package and asks for all code types; the
            // scanned text comes back as SCAN_RESULT.
            Intent intent1 = new Intent("com.google.zxing.client.android.SCAN");
            intent1.setPackage("com.google.zxing.client.android");
            intent1.putExtra("SCAN_MODE", "ALL_CODE_TYPES");
            startActivityForResult(intent1, form_result_no);
        }

    }
}

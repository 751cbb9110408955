/*
 * Runs a warehouse stock count for air waybills. A code typed or scanned into the AWB field is
 * sent to a server lookup on a worker thread, and the returned DATA records fill the detail
 * fields. Pieces are then counted by scanning the same code into a quantity field, and each
 * matching scan raises the count by one. Add saves a row to the local SQLite table t_stock_opname
 * and redraws the list. Upload sends each saved row on another worker, then empties the table and
 * closes the screen. The db handle, the bar1 spinner and the awb/mawb fields are shared between
 * the UI thread and those workers.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The db handle, mdl_user and the helpers is_NetworkAvailable, getSoap, XMLfromString and
 * ambil_isi_field_xml are not declared here, so they are inherited through module.
 */
public class StockOpname extends module {

	EditText eawb;
	EditText eawb_qty;
	EditText elocation;
	/**
	 * Holds the code handed to class_find_awb; open_hawb sets it just before starting that thread,
	 * and the thread reads it as the awb request value.
	 */
	String awb="";
	/**
	 * Prefix variants of the last quantity scan, rebuilt on every Enter in eawb_qty and compared
	 * against the AWB field.
	 */
	String awb1,awb2,awb3,awb4;
	String mawb="";
	String location="";
	String qty="";
	String date="";
	String days="";
	private static final int ZXING_CAMERA_PERMISSION = 1;
	/**
	 * Rebuilt from the table by every show_grid call; the adapter that show_grid creates keeps a
	 * reference to this list.
	 */
	static ArrayList<HashMap<String, String>> list_record = new ArrayList<HashMap<String, String>>();
	private DatePickerDialog date_dialog;
	ProgressDialog bar1;
	EditText eflight_date,eflight_no,ebc11,etot_weight,euld_number,edays,econsignee_name,edescription,Eqty;
	/**
	 * The AWB as the server returned it; the lookup thread writes it, then a UI runnable copies it
	 * into eawb.
	 */
	String awbreal = "";
	/**
	 * Running piece count that is parsed from Eqty, incremented, and written back by scangun.
	 */
	static int qty_pcs=0;

    /**
     * Counts the rows still in t_stock_opname to decide whether leaving the screen would lose
     * unsent data.
     */
    @Override
    public void onBackPressed() {

        Cursor mCursor = db.rawQuery(
                "SELECT * FROM t_stock_opname", null);
        int rowdata = mCursor.getCount();
        mCursor.close();
        if (rowdata > 0) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle("Data Tertunda");
            myAlertDialog.setMessage("Ada Data Stock Opname belum di Upload ?");
            myAlertDialog.setPositiveButton("UPLOAD Data",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Button btn_upload = findViewById(R.id.btn_upload);
                            // Goes through the upload button's click handler, so uploading from
                            // here follows the same path as a tap on that button.
                            btn_upload.performClick();
                        }
                    });
            myAlertDialog.setNegativeButton("HAPUS data dan keluar",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Discarding every pending row before finish() means the prompt does
                            // not appear again on the next visit.
                            String query = "delete from t_stock_opname ";
                            db.execSQL(query);
                            finish();
                        }
                    });
            myAlertDialog.show();
        } else {
            // Default back behaviour runs only when the table holds no rows.
            super.onBackPressed();
        }
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_opname);
		eflight_date = findViewById(R.id.eflight_date);
		eflight_no = findViewById(R.id.eflight_no);
		ebc11 = findViewById(R.id.ebc11);
		etot_weight = findViewById(R.id.etot_weight);
		euld_number = findViewById(R.id.euld_number);
		edays = findViewById(R.id.edays);
		econsignee_name = findViewById(R.id.econsignee_name);
		edescription = findViewById(R.id.edescription);
		Eqty = findViewById(R.id.eqty);


        // The database must be open before show_grid, which runs at the end of onCreate, and
        // before any handler that queries it.
        db = openOrCreateDatabase("rpx_db", MODE_PRIVATE, null);

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        Date date = new Date();

        final EditText edate = findViewById(R.id.edate);
        // Defaults to today in the same yyyy-MM-dd format the picker writes; add_click stores this
        // text in the date column.
        edate.setText(dateFormat.format(date));

        Calendar newCalendar = Calendar.getInstance();
        date_dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based, like Calendar.MONTH, so it is passed straight
                        // through with no adjustment.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat datetimeFormat = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        edate.setText(datetimeFormat.format(newDate.getTime()));
                    }

                }, newCalendar.get(Calendar.YEAR), newCalendar
                .get(Calendar.MONTH), newCalendar
                .get(Calendar.DAY_OF_MONTH));
        eawb = findViewById(R.id.eawb);
        // Pressing Enter in the AWB field starts the server lookup with the trimmed text and
        // consumes the key.
        eawb.setOnKeyListener( new OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                boolean handled = false;
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    switch( keyCode ) {
                        case KeyEvent.KEYCODE_ENTER:
                            String awb = eawb.getText().toString().trim();
                            open_hawb(awb);
                            handled = true;
                            break;
                    }
                }
                return handled;


            }

        });
        eawb_qty = findViewById(R.id.eawb_qty);
        eawb_qty.setOnKeyListener( new OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    switch( keyCode ) {

                        case KeyEvent.KEYCODE_ENTER:
                            focus();
                            try {
                                // Line breaks are stripped from the scanned text before it is
                                // compared with the AWB field.
                                String awb = eawb_qty.getText().toString().replace("\n", "");
                                String eawbText = eawb.getText().toString();

                                // variants of the scanned code that may match the entered AWB; a
                                // shorter scan has none, so an earlier scan's variants can't match
                                awb1 = awb2 = awb3 = awb4 = null;
                                // For a 13-character scan "0123456789012" this gives awb1
                                // "01234567890", awb2 "012345678901", awb3 "12345678901" and awb4
                                // "123456789012". For exactly 11 characters, awb3 and awb4 are
                                // both the last 10 characters.
                                if (awb.length() >= 11) {
                                    awb1 = awb.substring(0, 11);
                                    awb2 = awb.substring(0, Math.min(12, awb.length()));
                                    awb3 = awb.substring(1, Math.min(12, awb.length()));
                                    awb4 = awb.substring(1, Math.min(13, awb.length()));

                                }

                                    // Every branch that matches does the same thing, so the order
                                    // of the checks only affects which comparison succeeds first,
                                    // not the result.
                                    if (eawbText.equals(awb)) {
                                        scangun();
                                    } else if (eawbText.equals(awb1)) {
                                        scangun();
                                    } else if (eawbText.equals(awb2)) {
                                        scangun();
                                    } else if (eawbText.equals(awb3)) {
                                        scangun();
                                    } else if (eawbText.equals(awb4)) {
                                        scangun();
                                    } else {
                                        toast_msg("AWB tidak sama, cek kembali atau input manual");
                                    }

                            } catch (Exception e) {
                                toast_msg(e.getMessage());
                            }
                            // The scan field is cleared after every Enter, matched or not, so the
                            // next scan starts from empty.
                            runOnUiThread( new Runnable() {
                                public void run() {
                                    eawb_qty.setText("");
                                }
                            } );
                            break;

                        case KeyEvent.KEYCODE_BACK:

                            break;
                    }
                }
                // Returning false lets the Enter key continue through normal handling after the
                // count has been updated.
                return false;
            }

        });
        elocation = findViewById(R.id.elocation);

        show_grid();
    }


	@SuppressWarnings("deprecation")
	protected void scangun() {

        focus();

        // The lookup sets Eqty to "0", so the first matching scan shows 1. A non-numeric value
        // throws here, and the key listener's catch shows that error as a toast.
        qty_pcs = Integer.valueOf(Eqty.getText().toString());
        qty_pcs++;
        Eqty.setText(String.valueOf(qty_pcs));


    }
	public void toast_msg(final String isi_content) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),
                        isi_content, Toast.LENGTH_SHORT).show();
            }
        });
    }
	protected void focus() {
		eawb_qty.requestFocus();
	}
	
	
	/**
	 * Used for camera scans (request 103). Unlike the Enter path, it requires exact trimmed
	 * equality with the AWB field and accepts no prefix variants.
	 */
	private void tambahkan_qty() {


        String awb = eawb_qty.getText().toString().trim();

        if (!awb.equals(eawb.getText().toString().trim())) {
            Toast.makeText(getApplicationContext(),
                    "AWB tidak sama !", Toast.LENGTH_SHORT).show();
        } else {

            // A blank count is treated as 0. Text that fails to parse also leaves qty at 0, so
            // that case ends with a count of 1.
            if (Eqty.getText().toString().trim().equals("")) {
                Eqty.setText("0");
            }

            int qty = 0;

            try {

                qty = Integer.valueOf(Eqty.getText().toString());

            } catch (Exception e) {
            }

            qty += 1;

            Eqty.setText(String.valueOf(qty));
        }
    }
	
	public void date_click(View view) {
        date_dialog.show();
    }
	
	/**
	 * The spinner is shown before the worker starts; the worker dismisses it on the no-network
	 * path, the caught SQLException path, the failure-reply path, and after the results are
	 * posted.
	 */
	private void open_hawb(String iawb) {

        awb = iawb;
        bar1 = new ProgressDialog(this);
        bar1.setCanceledOnTouchOutside(false);
        bar1.setTitle("Loading...");
        bar1.setMessage("Searching...");
        bar1.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        bar1.setProgress(0);
        bar1.show();
        new Thread(new class_find_awb()).start();
    }
	/**
	 * Sends imei_no, phone_no and awb to find_hawb. Each DATA record posts a runnable that
	 * overwrites the same fields, so with several records the last one posted is what remains on
	 * screen.
	 */
	class class_find_awb implements Runnable {
        public void run() {

            if (!is_NetworkAvailable()) {

                toast_msg("No Connection");
                bar1.dismiss();
            } else {


                final TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String device_id = mngr.getDeviceId();
                String phone_no = mngr.getLine1Number();
                String nama_field[] = { "imei_no", "phone_no", "awb" };
                String isi_value[] = { device_id, phone_no, awb };

                String hasil_xml = "";

                try {

                    hasil_xml = getSoap("find_hawb", nama_field, isi_value);

                } catch (SQLException e) {

                    toast_msg("kode:M0. " + e.getMessage());
                    bar1.dismiss();
                    return;

                }

                // Both an "Error" reply and an empty reply count as failure, and the method
                // returns before any XML parsing.
                if (hasil_xml.equals("Error") || hasil_xml.equals("")) {

                    toast_msg("Gagal. Tidak dapat mengakses api.company.example !");
                    bar1.dismiss();
                    return;

                }

                // +++++++++++++++++++++++++++++++++
                // PROSES YANG BERHASIL
                // +++++++++++++++++++++++++++++++++

                int cur_row;
                Document doc = XMLfromString(hasil_xml);
                // Each DATA element is one result record; its fields are read by element index
                // cur_row.
                NodeList DATA = doc.getElementsByTagName("DATA");
                int total = DATA.getLength();

                for (cur_row = 0; cur_row < total; cur_row++) {
                    mawb = ambil_isi_field_xml(DATA, "mawb", cur_row);
                    awbreal = ambil_isi_field_xml(DATA, "awb", cur_row);
                    final String flight_date = ambil_isi_field_xml(DATA, "flight_date", cur_row);
                    final String flight_no = ambil_isi_field_xml(DATA, "flight_no", cur_row);
                    final String bc11 = ambil_isi_field_xml(DATA, "bc11", cur_row);
                    final String tot_weight = ambil_isi_field_xml(DATA, "tot_weight", cur_row);
                    final String uld_number = ambil_isi_field_xml(DATA, "uld_number", cur_row);
                    final String days = ambil_isi_field_xml(DATA, "days", cur_row);
                    final String consignee_name = ambil_isi_field_xml(DATA, "consignee_name", cur_row);
                    final String description = ambil_isi_field_xml(DATA, "description", cur_row);

                    // Views may only be changed on the UI thread, so the per-record values are
                    // captured in final locals and applied there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            final EditText emawb = findViewById(R.id.emawb);
                            eawb.setText(awbreal);
                            emawb.setText(mawb);
                            eflight_date.setText(flight_date);
                            eflight_no.setText(flight_no);
                            ebc11.setText(bc11);
                            etot_weight.setText(tot_weight);
                            euld_number.setText(uld_number);
                            edays.setText(days);
                            econsignee_name.setText(consignee_name);
                            edescription.setText(description);
                            // Resetting the count on every lookup means piece counting for the new
                            // AWB starts from zero.
                            Eqty.setText("0");

                        }
                    });

                }


                bar1.dismiss();

            } // akhir proses yang berhasil

        }

        /**
         * Same as the activity's toast_msg: it posts the toast to the UI thread because run()
         * executes on the worker thread.
         */
        public void toast_msg(final String isi_content) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            isi_content, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Hides the scan area and shows the second button row; minimize_preview_click reverses both
     * changes.
     */
    public void maximize_preview_click(View view) {
        RelativeLayout layscan = findViewById(R.id.layscan);
        layscan.setVisibility(View.GONE);
        LinearLayout laytombol2 = findViewById(R.id.laytombol2);
        laytombol2.setVisibility(View.VISIBLE);

    }

    public void minimize_preview_click(View view) {
        RelativeLayout layscan = findViewById(R.id.layscan);
        layscan.setVisibility(View.VISIBLE);
        LinearLayout laytombol2 = findViewById(R.id.laytombol2);
        laytombol2.setVisibility(View.GONE);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes 101, 102 and 103 are the values passed to scanbarcode by scanawb,
        // scan_location and btscanawb_qty.
        if (requestCode == 101) {

            if (resultCode == RESULT_OK) {

                String contents = intent.getStringExtra("SCAN_RESULT");
                EditText eawb = findViewById(R.id.eawb);
                eawb.setText(contents);

            }
        } else if (requestCode == 102) {

            if (resultCode == RESULT_OK) {

                String contents = intent.getStringExtra("SCAN_RESULT");
                EditText elocation = findViewById(R.id.elocation);
                elocation.setText(contents);

            }
        } else if (requestCode == 103) {

            if (resultCode == RESULT_OK) {

                String contents = intent.getStringExtra("SCAN_RESULT");
                // The scan is placed in eawb_qty so tambahkan_qty can compare it with the AWB
                // field, then the field is cleared for the next scan.
                eawb_qty.setText(contents);
                tambahkan_qty();
                eawb_qty.requestFocus();
                eawb_qty.setText("");

            }
        }

    }
	
	/**
	 * Checks that some app handles the ZXing SCAN intent. If none does, IntentIntegrator shows its
	 * download dialog. Otherwise it starts the scan with form_result_no as the request code, and
	 * the result arrives in onActivityResult.
	 */
	public void scanbarcode(View button, Integer form_result_no) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        Intent intentScan = new Intent("com.google.zxing.client.android"
                + ".SCAN");
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);

        String targetAppPackage = integrator
                .findTargetAppPackage(intentScan);
        if (targetAppPackage == null) {
            integrator.showDownloadDialog();
        } else {
            Intent intent = new Intent(
                    "com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            intent.putExtra("SCAN_MODE", "ALL_CODE_TYPES");
            startActivityForResult(intent, form_result_no);

        }
    }

    /**
     * If the camera permission is missing, this call only requests it and does not scan; the scan
     * starts from here only when the permission is already granted. scan_location and
     * btscanawb_qty follow the same pattern.
     */
    public void scanawb(View view) {
        if (PermissionChecker.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA },
                    ZXING_CAMERA_PERMISSION);
        } else {
            scanbarcode(view, 101);
        }
    }

    public void scan_location(View view) {
        if (PermissionChecker.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA },
                    ZXING_CAMERA_PERMISSION);
        } else {
            scanbarcode(view, 102);

        }
    }

    public void btscanawb_qty(View view) {
        if (PermissionChecker.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA },
                    ZXING_CAMERA_PERMISSION);
        } else {
            scanbarcode(view, 103);

        }
    }

    /**
     * Checks the fields in order (AWB, MAWB, location, qty). The first empty field gets an error
     * and nothing is saved; an empty MAWB normally means the lookup returned none.
     */
    public void add_click(View view) {

        EditText eawb = findViewById(R.id.eawb);
        EditText emawb = findViewById(R.id.emawb);
        EditText eqty = findViewById(R.id.eqty);
        EditText Edate = findViewById(R.id.edate);
        if (eawb.getText().toString().equals("")) {
            eawb.setError("Mohon isi AWB");
        } else if (emawb.getText().toString().equals("")) {
            emawb.setError("AWB ini tidak memiliki MAWB");
        } else if (elocation.getText().toString().equals("")) {
            elocation.setError("Mohon isi Location");
        } else if (eqty.getText().toString().equals("")) {
            eqty.setError("Mohon isi QTY");
        } else {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            awb = eawb.getText().toString();
            mawb = emawb.getText().toString();
            location = elocation.getText().toString();
            qty = eqty.getText().toString();
            // datetime_updated records the time of saving; show_grid sorts on it so the newest row
            // appears first.
            String datetime_updated = dateFormat.format(date);
            String days = edays.getText().toString();
            String edate = Edate.getText().toString();
            String query = "insert into t_stock_opname "
                    + "(awb, mawb, location, qty, datetime_updated , days, date) values (?,?,?,?,?,?,?);";

            // The bound ? arguments keep quotes or other characters in the values from changing
            // the SQL text.
            db.execSQL(query, new Object[] { awb, mawb, location, qty, datetime_updated, days, edate });

            // The list is refreshed before the inputs are cleared, so the new row is visible
            // straight away.
            show_grid();

            eawb.setText("");
            emawb.setText("");
            elocation.setText("");
            eqty.setText("");
            eflight_date.setText("");
            eflight_no.setText("");
            ebc11.setText("");
            etot_weight.setText("");
            euld_number.setText("");
            edays.setText("");
            econsignee_name.setText("");
            edescription.setText("");
        }
    }

    public void upload_click(View view) {
        bar1 = new ProgressDialog(this);
        bar1.setCanceledOnTouchOutside(false);
        bar1.setTitle("Loading...");
        bar1.setMessage("Saving...");
        bar1.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        bar1.setProgress(0);
        bar1.show();
        new Thread(new class_save_stock_opname()).start();
    }
	/**
	 * Uploads the pending rows one per save_stock_opname call. The table is emptied only after
	 * every call has returned a reply that is neither empty nor "Error". Any failure returns early
	 * and keeps all rows, including those already sent.
	 */
	class class_save_stock_opname implements Runnable {
		@Override
		public void run() {
			if (!is_NetworkAvailable()) {
				toast_msg("No Connection");
				bar1.dismiss();
			} else {

				final TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String device_id = mngr.getDeviceId();
				String phone_no = mngr.getLine1Number();

				Cursor mCursor = db.rawQuery(
						"SELECT * FROM t_stock_opname", null);
				String rowawb;
				String rowmawb;
				String rowlocation;
				String rowqty;
				String rowdate;
				String rowdays;

				mCursor.moveToFirst();

				String hasil_xml = "";

				// The loop runs getCount() times from the first row. With an empty table it is
				// skipped, and the success toast, delete and finish still run.
				for (int i = 1; i <= mCursor.getCount(); i++) {
					rowawb = mCursor.getString(mCursor.getColumnIndex("awb"));
					rowmawb = mCursor.getString(mCursor.getColumnIndex("mawb"));
					rowlocation = mCursor.getString(mCursor.getColumnIndex("location"));
					rowqty = mCursor.getString(mCursor.getColumnIndex("qty"));
					rowdate = mCursor.getString(mCursor.getColumnIndex("date"));
					rowdays = mCursor.getString(mCursor.getColumnIndex("days"));

					// The field names and values are paired by position, so the two arrays must
					// keep the same order and length.
					String nama_field[] = { "imei_no", "phone_no", "awb", "mawb",
							"location", "qty", "tracking_date", "days",  "user_updated" };
					String isi_value[] = { device_id, phone_no, rowawb, rowmawb, rowlocation, rowqty, rowdate, rowdays,
                            mdl_user };

					try {

						hasil_xml = getSoap("save_stock_opname", nama_field, isi_value);

					} catch (SQLException e) {

						toast_msg("kode:M0. " + e.getMessage());

						mCursor.close();
						bar1.dismiss();
						return;
					}

					if (hasil_xml.equals("Error") || hasil_xml.equals("")) {

						toast_msg("Gagal. Tidak dapat mengakses api.company.example !");
						mCursor.close();
						bar1.dismiss();
						return;

					}
					mCursor.moveToNext();
				}
				mCursor.close();

				// +++++++++++++++++++++++++++++++++
				// PROSES YANG BERHASIL
				// +++++++++++++++++++++++++++++++++
				toast_msg("Data Tersimpan");
				// Runs only after the loop completes, so the rows just uploaded are removed
				// together.
				String query = "delete from t_stock_opname ";
				db.execSQL(query);
				bar1.dismiss();
				finish();
			}
		}

		public void toast_msg(final String isi_content) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), isi_content,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * Rebuilds list_record from the table, newest first, and binds either the row adapter or a
	 * single placeholder row.
	 */
	private void show_grid() {

        list_record = new ArrayList<HashMap<String, String>>();

        Cursor cur = db.rawQuery(
                "SELECT * FROM t_stock_opname order by datetime_updated desc",
                null);
        while (cur.moveToNext()) {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("awb", cur.getString(cur.getColumnIndex("awb")));
            temp.put("mawb", cur.getString(cur.getColumnIndex("mawb")));
            temp.put("location", cur.getString(cur.getColumnIndex("location")));

            // qty is read as an integer and stored as text, because every value in the maps is a
            // String.
            temp.put("qty", String.valueOf(cur.getInt(cur.getColumnIndex("qty"))));
            list_record.add(temp);
        }
        cur.close();

        // The adapter is created on both paths but is only attached when rows exist.
        ViewDataAdapter adapter = new ViewDataAdapter(this, list_record);

        if (list_record.isEmpty() == false) {

            ListView list = findViewById(R.id.list_preview);


            list.setAdapter(adapter);



        } else { // data tidak ditemukan

            // adapterx holds the same list object, so the placeholder row added below is already
            // in it when it is attached.
            SimpleAdapter adapterx = new SimpleAdapter(
                    this,
                    list_record,
                    R.layout.center_row_view,
                    new String[] { "isi", "image_drawable" },
                    new int[] { R.id.txtisi_center_data });

            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("isi", "Tidak ada data.");
            temp.put("image_drawable", "");
            list_record.add(temp);

            ListView list = findViewById(R.id.list_preview);

            list.setAdapter(adapterx);

        }

    }
	/**
	 * Creates a new row view for every position without reusing convertView, and reads the awb,
	 * mawb, location and qty keys that show_grid puts in each map.
	 */
	public class ViewDataAdapter extends BaseAdapter {

        private final ArrayList<HashMap<String, String>> values;
        private final Context context;

        public ViewDataAdapter(Context context,
                               ArrayList<HashMap<String, String>> values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.data_row_view_stockopname,
                    parent, false);

            TextView txtawb = rowView.findViewById(R.id.txtawb);
            String fawb = values.get(position).get("awb");
            txtawb.setText(fawb);

            TextView txtmawb = rowView.findViewById(R.id.txtmawb);
            String fmawb = values.get(position).get("mawb");
            txtmawb.setText(fmawb);

            TextView txtloc = rowView.findViewById(R.id.txtloc);
            String flocation = values.get(position).get("location");
            txtloc.setText(flocation);

            TextView txtqty = rowView.findViewById(R.id.txtqty);
            String fqty = values.get(position).get("qty");
            txtqty.setText(fqty);


            return rowView;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, because the maps carry no database key.
            return position;
        }

    }

}

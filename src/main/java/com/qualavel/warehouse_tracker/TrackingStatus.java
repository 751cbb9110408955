/*
 * Looks up an air waybill with a SOAP service and lets the user narrow it down to a flight and a
 * warehouse location, caching the replies in the local tables t_tracking and location_tracking.
 * Entering or scanning a waybill runs check_AWB, which refills t_tracking and then calls
 * spinner_location. That method refills location_tracking and rebuilds the flight date and flight
 * number spinners. Choosing in those spinners runs get_rak_loc, which fills the release quantity
 * and master waybill fields, queries the service again and rebuilds the location spinner. Choosing
 * a location runs get_pcs_loc to show its pieces. Network calls run on plain threads, and view
 * changes are posted back with runOnUiThread.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Relies on the inherited db, getSoap, XMLfromString, ambil_isi_field_xml, get_dataadapter and
 * is_NetworkAvailable members for all storage, network and XML work.
 */
public class TrackingStatus extends module {
	EditText hawb, rls_qty, mawb, qty_move, qty_moveScan, loc_to, qty_loc;
	Button btnUpdt;
	Spinner loc_from, flight_date, flight_no, spnLocFrom, spnLocTo;
	static String awb_sub;
	/**
	 * Request codes for the permission prompts; the scan results use the separate request codes
	 * 101 and 102 through startActivityForResult.
	 */
	private static final int ZXING_CAMERA_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;
	static int qty_pcs=0;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.tracking_status);

        hawb = findViewById(R.id.edAwb);
        rls_qty = findViewById(R.id.edRlsQty);
        mawb = findViewById(R.id.edMawb);
        flight_date = findViewById(R.id.edFlightDate);
        flight_no = findViewById(R.id.edFlightNo);
        loc_from = findViewById(R.id.spnLocFrom);
        // loc_to is bound to the pieces field: get_pcs_loc writes a quantity into it, and a
        // location scan (request 102) writes the scanned text into the same field.
        loc_to = findViewById(R.id.edPcs);
		hawb.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only an Enter key-down starts the lookup, and returning true consumes it; every
				// other key event falls through to the field.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					String awb = hawb.getText().toString().trim();
					check_AWB(awb);

					return true;
				}
				return false;
			}
		});		
		// This can fire after a new adapter is set as well as on a user choice, so rebuilding the
		// location list in get_rak_loc can also refresh the piece count.
		loc_from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String locid = loc_from.getSelectedItem().toString();
				get_pcs_loc(locid);
			}
			public void onNothingSelected(AdapterView<?> parentView) {
	
			}
		});
		// The date and number spinners share this handler, so a change to either reloads with the
		// current pair; both need an adapter with a selection, because getSelectedItem is
		// dereferenced on each.
		flight_date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String flight_date_rak = flight_date.getSelectedItem().toString();
				String flight_no_rak = flight_no.getSelectedItem().toString();
				get_rak_loc(flight_date_rak,flight_no_rak);
			}
			public void onNothingSelected(AdapterView<?> parentView) {
	
			}
		});
		flight_no.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String flight_date_rak = flight_date.getSelectedItem().toString();
				String flight_no_rak = flight_no.getSelectedItem().toString();
				get_rak_loc(flight_date_rak,flight_no_rak);
			}
			public void onNothingSelected(AdapterView<?> parentView) {
	
			}
		});
	}
	
    protected void get_rak_loc(final String flight_date_rak, final String flight_no_rak)
    {
    	runOnUiThread(new Runnable(){
    		public void run(){
    			try{
    				String rls_qty_rak = "", mawb_rak = "";
    				
    				// The query runs when either spinner is off the "-- PILIH --" placeholder. For
    				// example, date "-- PILIH --" with flight "GA 1" still queries; only both on
    				// the placeholder skip it.
    				if(!flight_date_rak.equals("-- PILIH --") || !flight_no_rak.equals("-- PILIH --"))
    				{
    					Cursor cur = db.rawQuery("SELECT * FROM t_tracking WHERE flight_no = ? AND flight_date = ?",new String[]{flight_no_rak,flight_date_rak});
    					// When several rows match, the values of the last row read stay. For
    					// example, rls_psc "3" then "5" shows "5"; with no match both fields are
    					// set to empty strings.
    					while(cur.moveToNext()){
    						mawb_rak = cur.getString(cur.getColumnIndex("mawb"));
    						rls_qty_rak = cur.getString(cur.getColumnIndex("rls_psc"));
    					}
    					cur.close();
    					
    					rls_qty.setText(rls_qty_rak);
    					mawb.setText(mawb_rak);
    					
    					// This local shadows the static field of the same name and takes the
    					// current waybill text for the follow-up service call.
    					String awb_sub = hawb.getText().toString();
    					check_rls_mov(awb_sub,mawb_rak,flight_date_rak,flight_no_rak);
    					// Location choices are rows whose flight number and date each equal the
    					// selection or the literal placeholder. The values are quoted with
    					// sqlEscapeString because they are concatenated into the SQL text.
    					ArrayAdapter<String> dataAdapter1 = get_dataadapter("SELECT location FROM location_tracking WHERE flight_no IN ("+DatabaseUtils.sqlEscapeString(flight_no_rak)+",'-- PILIH --') AND flight_date IN("+DatabaseUtils.sqlEscapeString(flight_date_rak)+",'-- PILIH --') group by location order by location ASC ","location",default_location(),"spinner");
    					loc_from.setAdapter(dataAdapter1);				
    				}
    				
        		}catch(Exception e){
        			toast_msg(e.getMessage());
        		}		
        	}
    	});
    }
	
    protected void get_pcs_loc(final String loc_id)
    {
    	runOnUiThread(new Runnable(){
    		public void run(){
    			String qty="";
    			String flight_date_rak = flight_date.getSelectedItem().toString();
    			String flight_no_rak = flight_no.getSelectedItem().toString();
    			try{
    				// Filters on the chosen location plus both current flight selections; if
    				// nothing matches, the field gets an empty string, and with several matches
    				// the last qty wins.
    				Cursor cur = db.rawQuery("SELECT qty FROM location_tracking WHERE location = ? AND flight_date = ? AND flight_no = ?",new String[]{loc_id,flight_date_rak,flight_no_rak});
    				while(cur.moveToNext()){
    					qty = cur.getString(cur.getColumnIndex("qty"));
    				}
    				cur.close();
					loc_to.setText(qty);
    				
        		}catch(Exception e){
        			toast_msg(e.getMessage());
        		}		
        	}
    	});
    }
	
    protected void check_rls_mov(final String awb,final String mawb,final String flight_date_rak,final String flight_no_rak)
    {
		// The checks run in order: an empty waybill field stops with a message, and a missing
		// phone-state permission only raises the prompt, so the caller must trigger the lookup
		// again once it is granted.
		if(hawb.getText().toString().equals("")){
			toast_msg("Please input awb");
		}
        else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_PERMISSION);
        }
		else{
			if(is_NetworkAvailable())
			{	
				final ProgressDialog waitdialogx = ProgressDialog.show(TrackingStatus.this, "", 
						"Search Data...", true);
				final Thread threadx = new Thread(new Runnable(){
					public void run(){
						try{
							// getDeviceId and getLine1Number need READ_PHONE_STATE, which is why
							// the permission check comes before this thread is started.
							TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				            final String imei_no = mngr.getDeviceId();
				            final String phone_no = mngr.getLine1Number();
				            final String nama_field[] = {"imei_no","phone_no","awb","mawb","flight_date","flight_no"};
				    		final String isi_value[] = {imei_no,phone_no,awb,mawb,flight_date_rak,flight_no_rak};		    		
				    		// The blocking SOAP call stays on this worker thread; only the parsing
				    		// of the reply and the view updates are posted to the UI thread.
				    		final String hasil_x = getSoap("tracking_status", nama_field, isi_value);
				    		
	                    	runOnUiThread(new Runnable(){
	                    		public void run(){
	                    			// A reply counts only if it contains a DATA element; anything
	                    			// else is reported as a connection failure and focus goes back
	                    			// to the waybill field.
	                    			if(hasil_x.contains("<DATA>")){
	                    				NodeList DATA = XMLfromString(hasil_x).getElementsByTagName("DATA");
	                    				int cur_row =0;
	                    				String rls_psc = ambil_isi_field_xml(DATA, "rls_psc", cur_row);
	                    				
	                    				if(rls_psc.equals("0") || rls_psc.equals(null)){
	                    				}
	                    			}
	                    			else{
   	                    				toast_msg("Cannection failure.");
   	                    				txt_hawb_focus();
	                    			}
   	                    			// The dialog is closed on both branches of the reply handling,
   	                    			// whether or not DATA was found.
   	                    			if(waitdialogx.isShowing()) waitdialogx.dismiss();
	                        	}
	                    	});
						}catch(Exception e){
							// On an exception this path only closes the dialog and shows no
							// message.
							runOnUiThread(new Runnable(){
			        			public void run(){
			        				if(waitdialogx.isShowing()) waitdialogx.dismiss();
		                    	}
		                    });
						}		
		        	}	        	
				});;
				threadx.start();
			}
			else{
				toast_msg("Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
			}
		}
    }
    
    /**
     * Sends only the waybill, with empty mawb and flight values, and rebuilds the local flight
     * cache from the reply.
     */
    protected void check_AWB(final String awb)
    {
		if(hawb.getText().toString().equals("")){
			toast_msg("Please input awb");
		}
		else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_PHONE_STATE},
					READ_PHONE_STATE_PERMISSION);
		}else{
			if(is_NetworkAvailable())
			{
				final ProgressDialog waitdialogx = ProgressDialog.show(TrackingStatus.this, "", 
						"Search Data...", true);
				final Thread threadx = new Thread(new Runnable(){
					public void run(){
						try{
							TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				            final String imei_no = mngr.getDeviceId();
				            final String phone_no = mngr.getLine1Number();
				            final String nama_field[] = {"imei_no","phone_no","awb","mawb","flight_date","flight_no"};
							final String isi_value[] = {imei_no,phone_no,awb,"","",""};
				    		final String hasil_x = getSoap("tracking_status", nama_field, isi_value);
	                    	
	                    	runOnUiThread(new Runnable(){
	                    		public void run(){
	                    			if (hasil_x.contains("<DATA>")){
	                    				NodeList DATA = XMLfromString(hasil_x).getElementsByTagName("DATA");
										int cur_row = 0;
										// MESSAGECODE is read from the first DATA element only.
										// "1" clears every field and removes the spinner adapters,
										// so the flight listeners stay idle until spinner_location
										// sets new adapters.
										String msg_code = ambil_isi_field_xml(DATA,"MESSAGECODE",cur_row);

										if(msg_code.equals("1")){

											toast_msg("AWB NOT FOUND, PLEASE TRY AGAIN OR INPUT MANUAL");
											hawb.setText("");
											rls_qty.setText("");
											mawb.setText("");
											flight_date.setAdapter(null);
											flight_no.setAdapter(null);
											loc_from.setAdapter(null);
											loc_to.setText("");
											txt_hawb_focus();

										}else{
											// t_tracking is emptied first so that it holds only
											// the rows of this reply, which the flight spinners
											// and get_rak_loc then read.
											String query = "delete from t_tracking ";
											db.execSQL(query);

											NodeList DATA_trac = XMLfromString(hasil_x).getElementsByTagName("DATA");
											int total = DATA_trac.getLength();
											int cur_row_trac = 0;
											// Zero DATA elements return early, so the dialog is
											// closed here; the return skips the later dismiss.
											if (total==cur_row_trac){
												if(waitdialogx.isShowing()) waitdialogx.dismiss();
												toast_msg("NO DATA FOUND");
												return;
											}
											// cur_row starts at 0. Each DATA row is inserted and
											// written to the waybill field, so the last awb stays;
											// with 3 rows there are 3 inserts and a single
											// spinner_location call with the third row's values.
											while (cur_row < total) {
												final String awb = ambil_isi_field_xml(DATA,"awb",cur_row);
												final String mawb = ambil_isi_field_xml(DATA,"mawb",cur_row);
												final String flight_no = ambil_isi_field_xml(DATA,"flight_no",cur_row);
												final String flight_date = ambil_isi_field_xml(DATA,"flight_date",cur_row);
												final String rls_psc = ambil_isi_field_xml(DATA,"rls_psc",cur_row);
												hawb.setText(awb);
												query = "insert into t_tracking (awb,mawb,flight_no,flight_date,rls_psc) values (?,?,?,?,?);";
												db.execSQL(query, new Object[]{awb, mawb, flight_no, flight_date, rls_psc});
												cur_row = cur_row + 1;
												// One background location request, after the last
												// row, as it asks by awb and mawb alone. It clears
												// location_tracking before it inserts.
												if (cur_row == total)
													spinner_location(awb,mawb,flight_no,flight_date);
											}
										}
									}
	
	                    			else{
	   	                    			toast_msg("Cannection failure.");
	   	                    			txt_hawb_focus();
	                    			}
	   	                    		if(waitdialogx.isShowing()) waitdialogx.dismiss();
	                        	}
	                    	});
						}catch(Exception e){
							runOnUiThread(new Runnable(){
			        			public void run(){
			        				if(waitdialogx.isShowing()) waitdialogx.dismiss();
		                    	}
		                    });
							// toast_msg posts itself to the UI thread, so it can be called from
							// this worker thread.
							toast_msg("Cannection failure.");
						}	
		        	}	        	
				});;
				threadx.start();
			}
			else{
				toast_msg("Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
			}
		}
    }
    /**
     * Runs with no progress dialog. It fills location_tracking, then rebuilds the flight spinners
     * from the t_tracking rows that check_AWB inserted before calling it.
     */
    private void spinner_location(final String awb, final String mawb_loc, final String flight_no_loc, final String flight_date_loc){
		if(is_NetworkAvailable()) {
			final Thread threadx = new Thread(new Runnable() {
				public void run() {  
					try {						
						TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						final String imei_no = mngr.getDeviceId();
			            final String phone_no = mngr.getLine1Number();
						final String nama_field[] = {"imei_no","phone_no","awb","mawb"};
						final String isi_value[] = {imei_no,phone_no,awb,mawb_loc};
						final String hasil_x = getSoap("tracking_status_location", nama_field, isi_value);
						// The table is emptied after the reply arrives but before parsing, so a
						// reply that fails to parse leaves location_tracking empty.
						String query = "delete from location_tracking"; 
						db.execSQL(query);
						
						Document doc = XMLfromString(hasil_x);
						// Each LOC element gives location, pcs, flight_no and flight_date; pcs is
						// stored in the qty column that get_pcs_loc reads.
						NodeList DATA = doc.getElementsByTagName("LOC");
						int total = DATA.getLength();
						int cur_row =0;
						// With no LOC elements the method returns after the message, and the
						// flight spinners keep their previous adapters.
						if (total==cur_row){
							runOnUiThread(new Runnable(){
	    						public void run(){
	
	    							
	                    		}
	                    	});
							toast_msg("NO LOCATION FOUND");
							return;
						}
						while (cur_row < total) {
							final String warehouse_loc = ambil_isi_field_xml(DATA, "location", cur_row);
							final String warehouse_qty = ambil_isi_field_xml(DATA, "pcs", cur_row);
							final String warehouse_flight_no = ambil_isi_field_xml(DATA, "flight_no", cur_row);
							final String warehouse_flight_date = ambil_isi_field_xml(DATA, "flight_date", cur_row);
							query = "insert into location_tracking (location,qty,flight_no,flight_date) values (?,?,?,?);";
							db.execSQL(query, new Object[]{warehouse_loc, warehouse_qty, warehouse_flight_no, warehouse_flight_date});

							cur_row = cur_row + 1;
						}
						runOnUiThread(new Runnable(){
    						public void run(){
							
								// Setting these adapters can start the flight spinner listeners,
								// which run get_rak_loc against the freshly filled tables.
								ArrayAdapter<String> dataAdapter2 = get_dataadapter("SELECT flight_date FROM t_tracking order by flight_date ASC","flight_date",default_location(),"spinner"); 
								flight_date.setAdapter(dataAdapter2);
								
								ArrayAdapter<String> dataAdapter3 = get_dataadapter("SELECT flight_no FROM t_tracking order by flight_no ASC","flight_no",default_location(),"spinner"); 
								flight_no.setAdapter(dataAdapter3);

    						}
    					});
						
	
					} catch (Exception e) {
						runOnUiThread(new Runnable(){
    						public void run(){
								
    							
                    		}
                    	});
						toast_msg("Cannection failure.");
					}					
				}
			});
			threadx.start();
		}
		else{
			toast_msg("Tidak ada koneksi internet Tidak dapat mengecek AWB!");
		}	
	}
	
	/**
	 * Builds a one-item list holding "-", which is passed as the default argument of each
	 * get_dataadapter call here.
	 */
	public List<String> default_location() {
		List<String> default_value = new ArrayList<String>();
		default_value.clear();
		default_value.add("-");
		return default_value;
	}
	
	public void scanawb(View view) {
        // Without camera permission only the prompt is shown, and the scan must be started again
        // after it is granted; the same holds for scanloc.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        }else{
            scanbarcode(view, 101);
        }
    }
    public void scanloc(View view) {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        }else{
            scanbarcode(view, 102);
        }
    }

	/**
	 * Checks for an installed app that handles the scan action. If there is none it shows the
	 * download dialog; otherwise it launches that app directly, and form_result_no comes back as
	 * the requestCode.
	 */
	public void scanbarcode(View button, Integer form_result_no)
	{
		IntentIntegrator integrator = new IntentIntegrator(this);
		Intent intentScan = new Intent("com.google.zxing.client.android" +".SCAN");
	    intentScan.addCategory(Intent.CATEGORY_DEFAULT);	    
	    String targetAppPackage = integrator.findTargetAppPackage(intentScan);
	    if (targetAppPackage == null) 
	    {
	      integrator.showDownloadDialog();
	    }
	    else{			
			Intent intent = new Intent("com.google.zxing.client.android" +".SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE","ALL_CODE_TYPES");
			startActivityForResult(intent, form_result_no);
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Checking RESULT_OK first means the SCAN_RESULT extra is read only from a completed scan.
		// Code 101 fills the waybill and looks it up at once, while 102 only fills loc_to.
		if (requestCode == 101) {
		  if (resultCode == Activity.RESULT_OK)
		  {
			  String awb = intent.getStringExtra("SCAN_RESULT");
			  hawb.setText(awb);
			  check_AWB(awb);
		  }
		}
		if (requestCode == 102) {
		  if (resultCode == Activity.RESULT_OK)
		  {
			  String loc = intent.getStringExtra("SCAN_RESULT");
			  loc_to.setText(loc);	
		  }
		}		 
	}

	/**
	 * Posts the toast to the UI thread so the worker threads above can call it directly.
	 */
	public void toast_msg(final String isi_content)
	{
		runOnUiThread(new Runnable() {
		      public void run() {
		    	  Toast.makeText(getApplicationContext(), isi_content, Toast.LENGTH_SHORT).show();
		      }
		});
	}
	
	/**
	 * Posted like toast_msg, so focus can be requested from any thread.
	 */
	public void txt_hawb_focus()
	{
		runOnUiThread(new Runnable() {
		      public void run() {
		    	  hawb.requestFocus();
		      }
		});
	}
}

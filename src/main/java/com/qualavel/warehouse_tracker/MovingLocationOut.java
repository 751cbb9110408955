/*
 * An Android screen for moving an air waybill's pieces out of a warehouse location. The operator
 * types or camera-scans an AWB, and check_AWB asks the server for its details. It then chains into
 * spinner_location, which copies the AWB's locations into the local location_inv table and fills
 * the from-location spinner from it. Picking a location loads its stock into qty_loc, and each
 * scan of a matching AWB label adds one piece to qty_move, capped at that stock. update validates
 * the counts and target location on a worker thread, posts the move to the server and clears the
 * form, with UI changes handed back through runOnUiThread.
 */
package com.qualavel.warehouse_tracker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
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

public class MovingLocationOut extends module {

	/**
	 * Request codes passed to requestPermissions for the phone-state and camera prompts.
	 */
	private static final int READ_PHONE_STATE_PERMISSION = 2;
	private static final int ZXING_CAMERA_PERMISSION = 1;
	Button btnUpdt;
	EditText hawb, mawb, flight_date, flight_no;
	EditText qty_loc,qty_move,loc_to,EdWeight,qty_moveScan;
	Spinner loc_from;
	static String awb_sub,awb_sub2,awb_sub3;//static
	Spinner spnLocFrom;
	Spinner spnLocTo;
	/**
	 * scangun reloads this from qty_move before each increment, so the text field, not this
	 * static, holds the running count.
	 */
	static int qty_pcs=0;//static

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moving_location_out);
		
		
		hawb = findViewById(R.id.edAwb);
		mawb = findViewById(R.id.edMawb);
		flight_date = findViewById(R.id.edFlightDate);
		flight_no = findViewById(R.id.edFlightNo);
		qty_loc = findViewById(R.id.edQtyLoc);
		qty_move = findViewById(R.id.edQtyMove);
		qty_moveScan = findViewById(R.id.edQtyMoveSCAN);
		loc_from = findViewById(R.id.spnLocFrom);
		loc_to = findViewById(R.id.edLocTo);
		btnUpdt = findViewById(R.id.btn_update);
		EdWeight = findViewById(R.id.edWeight);
		
		
		// Enter on the AWB field starts the server lookup, and returning true consumes the key so
		// it is not also handled as text input.
		hawb.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER))
				{

					String awb = hawb.getText().toString().trim();
					check_AWB(awb);
					result = true;
				}
					
				return result;
			}
		});
		
		qty_moveScan.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
					
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					
					// Focus goes back to the scan field first, so a scanner that sends Enter keeps
					// typing into the same box.
					focus();
					
					
					try{
						
						String awb=qty_moveScan.getText().toString().trim();
						// The scan is cut to at most 12 characters, and four variants are compared
						// with the AWB so a label with one extra leading or trailing character
						// still matches. For example, an AWB of 12345678901 and a scan of
						// X12345678901 give awb3 = 12345678901, which matches. A scan of 0 or 1
						// character makes a substring call throw, so the catch below shows the
						// exception message and the field is not cleared.
						int leng=awb.length();
						if(leng>12){
							leng=12;
						}
						String hawbText= hawb.getText().toString();
						
						String awb1=awb.substring(0, leng);
						String awb2=awb.substring(0, leng-1);
						String awb3=awb.substring(1, leng);
						String awb4=awb.substring(1, leng-1);
						
						if(hawbText.equals(awb)){
							scangun();
							
						}else if(hawbText.equals(awb1)){
							scangun();
						}else if(hawbText.equals(awb2)){
							scangun();
						}else if(hawbText.equals(awb3)){
							scangun();
						}else if(hawbText.equals(awb4)){
							scangun();
						}else{
							toast_msg("AWB tidak sama, cek kembali atau input manual");
							
						}
						
						// The scan field is emptied after both a match and a mismatch, so the next
						// scan starts from a blank box.
						Thread thParam = new Thread(new Runnable() {
							public void run() {
								try{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run() {
											qty_moveScan.setText("");
											
									}
								});
							}catch(Exception ex){
							}
						}
						});
					thParam.start();
					
					}catch(Exception ex){
						toast_msg(ex.getMessage());
					}
				}else if(event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
					
                }
				// Always returns false, so the Enter and Back keys still go on to their default
				// handling.
				return false;
			}
		});
		
		
		// Enter on the target-location field is consumed and does nothing else.
		loc_to.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					result = true;
					
				}
				return result;	
				
				
				
			}
		});
		// Choosing a from-location loads that location's stock into qty_loc through get_pcs_loc,
		// then returns focus to the scan field for counting.
		loc_from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				String locid = loc_from.getSelectedItem().toString();
				get_pcs_loc(locid);
				qty_moveScan.requestFocus();
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView){}
			});
			
		}//onCreate
	
	/**
	 * Adds one piece to qty_move. If the count then exceeds qty_loc, it shows a warning and sets
	 * qty_move back to the stock figure. For example, with qty_loc 3 and qty_move 3, the count
	 * becomes 4, 4 > 3, and qty_move is reset to 3. Empty or non-numeric fields make the parse
	 * throw, and the scan handler's catch shows the message.
	 */
	protected void scangun() {
		focus();
		qty_pcs = Integer.valueOf(qty_move.getText().toString());
		qty_pcs++;
		qty_move.setText(String.valueOf(qty_pcs));
		
		String quantity_from =qty_loc.getText().toString().trim();
		String quantity_to =qty_move.getText().toString().trim();
		
		int qty_from_int= Integer.parseInt(quantity_from);
		int qty_to_int = Integer.parseInt(quantity_to);
		
		if(qty_to_int>qty_from_int){
			toast_msg("OVER PCS ITEM");
			qty_move.setText(quantity_from);
		}
		
	}


	protected void focus() {
		qty_moveScan.requestFocus();
	}


	/**
	 * Reads the stock for one location from location_inv on the UI thread and decides whether the
	 * update button is shown.
	 */
	protected void get_pcs_loc(final String loc_id) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				String qty="";
				
				Cursor cur = db.rawQuery("SELECT qty FROM location_inv WHERE location = ?", new String[]{loc_id});
				// If several rows share the location, the last row's qty wins. If there is no row,
				// qty stays empty.
				while (cur.moveToNext()) {
					qty = cur.getString(cur.getColumnIndex("qty"));
				}
				cur.close();
				qty_loc.setText(qty);
				
				String locfrom =loc_from.getSelectedItem().toString();
				
				// The button is hidden only when qty is "0" and the selection is STAGING or the
				// placeholder. An empty qty or any other location leaves it visible.
				if(qty.equals("0") && locfrom.equals("STAGING")){
					toast_msg("ALL ITEAM ALREADY MOVE");
					btnUpdt.setVisibility(View.GONE);
					
				}else if(qty.equals("0") && locfrom.equals("-- PILIH --")){
					btnUpdt.setVisibility(View.GONE);
				}
				else
				{
					btnUpdt.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The empty check reads the AWB field, not the awb argument. Without phone-state permission it
	 * only asks for it and returns, so the operator must submit again after granting.
	 */
	protected void check_AWB(final String awb){
		if(hawb.getText().toString().equals("")){
			toast_msg("Please input awb");
		}else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},READ_PHONE_STATE_PERMISSION);
		}else{
			if(is_NetworkAvailable()==true){ //jika ada koneksi internet
				final ProgressDialog waitdialogx = ProgressDialog.show(MovingLocationOut.this,"","Search Data...",true);
				Thread threadx = new Thread(new Runnable(){
					public void run(){
						try{
							// The device id and line number read here are sent with every request
							// as the first two fields.
							TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
							String imei_no = mngr.getDeviceId();
							String phone_no = mngr.getLine1Number();

							String[] nama_field = {"imei_no","phone_no","awb"};
							String[] isi_value = {imei_no,phone_no,awb};
							final String hasil_x = getSoap("get_moving_location_out",nama_field, isi_value);

							runOnUiThread(new Runnable()
							{
								@Override
								public void run() {
									// A reply with no DATA element counts as a connection failure.
									if(hasil_x.contains("<DATA>")){
										Document doc = XMLfromString(hasil_x);
										NodeList DATA = doc.getElementsByTagName("DATA");
										int cur_row =0;

										String tot_record = ambil_isi_field_xml(DATA,"tot_record",cur_row);
										String msg_code = ambil_isi_field_xml(DATA,"MESSAGECODE",cur_row);
										// MESSAGECODE 2 and 1 clear the AWB field. Any other code
										// is taken as a hit, and its details are filled in from
										// the first DATA row.
										if(msg_code.equals("2")){
											if(waitdialogx.isShowing()){
												waitdialogx.dismiss();
											}
											hawb.setText("");
											toast_msg("Data inventory more than pcs");
										}else if(msg_code.equals("1")){
											toast_msg("AWB NOT FOUND, PLEASE TRY AGAIN OR INPUT MANUAL");
											hawb.setText("");
											txt_hawb_focus();
										}else{

											String awb_xml = ambil_isi_field_xml(DATA,"awb",cur_row);
											String mawb_xml = ambil_isi_field_xml(DATA,"mawb",cur_row);
											String flight_date_xml = ambil_isi_field_xml(DATA,"flight_date",cur_row);
											String flight_no_xml = ambil_isi_field_xml(DATA,"flight_no",cur_row);
											String tot_package_xml = ambil_isi_field_xml(DATA,"tot_package",cur_row);
											String weight_xml = ambil_isi_field_xml(DATA,"weight",cur_row);

											hawb.setText(awb_xml);
											mawb.setText(mawb_xml);
											flight_date.setText(flight_date_xml);
											flight_no.setText(flight_no_xml);
											// The count starts at 0 for the new AWB, so scangun
											// counts up from zero.
											qty_move.setText("0");
											EdWeight.setText(weight_xml);
											
											txt_hawb_focus();
										

											// Chains the location lookup, which shows its own
											// progress dialog once this one is dismissed below.
											spinner_location(awb_xml, mawb_xml);
										
										}

									}else{
										toast_msg("Cannection failure.");
										txt_hawb_focus();
									}
									if(waitdialogx.isShowing()){
										waitdialogx.dismiss();
									}
								}
							});
						}catch(Exception ex){
							if(waitdialogx.isShowing()){
								waitdialogx.dismiss();
							}
							toast_msg("Cannection failure.");
						}
					}
				});
				threadx.start();
			}else{
				toast_msg("Tidak ada koneksi internet\nTidak dapat mengecek AWB!");
			}
		}
	}
	
	/**
	 * Fetches the AWB's locations and stock counts on a worker thread, rebuilds location_inv from
	 * them and then rebinds the from-location spinner on the UI thread.
	 */
	protected void spinner_location(final String awb,final String mawb_loc){
		if(is_NetworkAvailable()==true){ //jika ada koneksi internet
			final ProgressDialog waitdialogx = ProgressDialog.show(MovingLocationOut.this,"","Search Location Data...",true);
			Thread threadx = new Thread(new Runnable(){
				public void run(){
					try{

						TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						String imei_no = mngr.getDeviceId();
						String phone_no = mngr.getLine1Number();
						String[] nama_field = {"imei_no","phone_no","awb","mawb"};
						String[] isi_value = {imei_no,phone_no,awb,mawb_loc};
						final String hasil_x = getSoap("get_location",nama_field, isi_value);

						// The table is emptied before refilling, so it only holds the locations of
						// the AWB fetched last. When the reply has no DATA rows, the table stays
						// empty and the spinner keeps its old adapter. A failed call is shown.
						String query ="delete from location_inv ";//TABLE warehouse

						db.execSQL(query);

						Document doc = XMLfromString(hasil_x);
						NodeList DATA = doc.getElementsByTagName("DATA");

						int total = DATA.getLength();
						int cur_row =0;

						// A total of zero means the reply had no DATA rows, so only a message is
						// shown.
						if(total==cur_row){
							if(waitdialogx.isShowing()){
								waitdialogx.dismiss();
							}
							toast_msg("NO LOCATION FOUND");
						}else{
						
							// Each DATA row becomes one table row, with the server's qty_pcs
							// stored as qty, which get_pcs_loc later reads back.
							while(cur_row<total){
								String warehouse_loc = ambil_isi_field_xml(DATA,"location",cur_row);
								String warehouse_qty = ambil_isi_field_xml(DATA,"qty_pcs",cur_row);								

								String query1 ="insert into location_inv (location,qty) values (?,?);";
								db.execSQL(query1, new Object[]{warehouse_loc, warehouse_qty});

								cur_row++;
							}
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() {

									// The spinner is built from the table in ascending location
									// order, and default_location's list is passed along to
									// get_dataadapter.
									ArrayAdapter<String> dataAdapter1 = get_dataadapter("SELECT location FROM location_inv order by location ASC", "location", default_location(), "spinner");
									loc_from.setAdapter(dataAdapter1);//loc_from
								
								}
							});
							if(waitdialogx.isShowing()){
								waitdialogx.dismiss();
							}
							}
						}catch(Exception ex){
							if(waitdialogx.isShowing()){
								waitdialogx.dismiss();
							}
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
	 * Returns a new one-item list holding "-".
	 */
	public List<String> default_location() {
		//Inisialisasi default value di spinner
		List<String> default_value = new ArrayList<String>();
		default_value.clear();
		default_value.add("-");
		return default_value;
	}
	
	/**
	 * Request code 101 lets onActivityResult treat the scan as an AWB. Without camera permission
	 * it only asks for it, and the button must be tapped again.
	 */
	public void scanawb(View view) { //fungsi onclick btnscan awb
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION );
		}
		else
		{
			scanbarcode(view, 101);
		}
	}
	
    /**
     * Request code 102 routes the scan result into the target-location field.
     */
    public void scanloc(View view) { //fungsi onclick btnscan loc
    	if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION );
		}
		else
		{
			scanbarcode(view, 102);
		}
    }
    
    /**
     * If no installed app answers the zxing SCAN intent, a download prompt is shown. Otherwise the
     * scan starts in that package with every code type allowed, and the result comes back under
     * form_result_no.
     */
    public void scanbarcode(View button, Integer form_result_no) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		Intent intentScan = new Intent("com"+".google.zxing.client.android"+".SCAN");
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
     * A cancelled scan leaves both fields unchanged. An AWB scan also starts the lookup just as
     * pressing Enter would.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
            	hawb.setText(contents);
            	
            	check_AWB(contents);
            }
        }
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
            	loc_to.setText(contents);
            }
        }
    }

	
	/**
	 * Posts to the UI thread, so worker threads can call it directly.
	 */
	public void toast_msg(final String isi_content){
		runOnUiThread(new Runnable() {
		     public void run() {
				Toast.makeText(getApplicationContext(),isi_content, Toast.LENGTH_SHORT).show();
		     }
		  });
	}
	
	public void txt_hawb_focus(){
		runOnUiThread(new Runnable() {
		     public void run() {
				hawb.requestFocus();
		     }
		  });
	}
	
	/**
	 * Hides the soft keyboard for the window that holds the given field.
	 */
	public void minimize_soft_keyb(final EditText edittext){
		runOnUiThread(new Runnable() {
		     public void run() {
		    	 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	 imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		     }
		  });
	}
	
	 //tombol update (kirim data ke server)
	public void update(View view) {
		// Opens the shared progress dialog and runs class_update on a new thread. Each validation
		// and result branch there dismisses the dialog.
		if (hawb.getText().toString().equals("")) {
			toast_msg("AWB Can`t empty");
		}else{
			bar_module =  new ProgressDialog(this);
			//untuk melihat WAITING DIALOG
			bar_module.setCanceledOnTouchOutside(false);
			bar_module.setTitle("Saving...");
			bar_module.setMessage("Updating...");
			bar_module.setProgressStyle(bar_module.STYLE_SPINNER);
			bar_module.setProgress(0);
			bar_module.show();
			new Thread(new class_update()).start();
		}
	}
	
	/**
	 * Reads the form from a worker thread, validates it and sends the move. The form is cleared
	 * only after the server has replied.
	 */
	class class_update implements Runnable { //Berfungsi utk check kelengkapan data dan selanjutnya update data tracking movement ke server
		@Override
		public void run() {
			if(is_NetworkAvailable()==true){ //jika ada koneksi internet 
				TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				String imei_no = mngr.getDeviceId();
				String phone_no = mngr.getLine1Number();
				String v_hawb = hawb.getText().toString();
				String v_mawb = mawb.getText().toString();
				
				String v_flight_date = flight_date.getText().toString();
				String v_flight_no = flight_no.getText().toString();
				
				String v_qty_loc = qty_loc.getText().toString();
				String v_qty_move =qty_move.getText().toString();
				// The spinner holds no location until a lookup has found some.
				if(loc_from.getSelectedItem()==null){
					toast_msg("Location from tidak boleh kosong");
					bar_module.dismiss();
					return;
				}
				String v_loc_from =loc_from.getSelectedItem().toString();
				String v_loc_to =loc_to.getText().toString();
				String v_weight=EdWeight.getText().toString();

				// The checks run in this order: zero qty, empty target location, qty that is not a
				// number, then qty over stock. The last check parses qty_loc and qty_move.
				if(v_qty_move.equals("0")){
					toast_msg("Qty move tidak boleh 0");
					bar_module.dismiss();
				}else if(v_loc_to.equals("")){
					toast_msg("Location tidak boleh kosong");
					bar_module.dismiss();
				}else if(!v_qty_loc.matches("[0-9]{1,9}") || !v_qty_move.matches("[0-9]{1,9}")){
					toast_msg("Qty tidak boleh kosong");
					bar_module.dismiss();
				}else if(Integer.parseInt(v_qty_loc)<Integer.parseInt(v_qty_move) ) {
					toast_msg("Over Qty Pcs");
					bar_module.dismiss();
				}else{
				
					// Names and values pair up by position, so both arrays must keep the same
					// length and order.
					String[] nama_field={"imei_no","phone_no","hawb","mawb","flight_date","flight_no","v_qty_loc","v_qty_move","v_loc_from","v_loc_to","whs","weight"};
					String[] isi_value={imei_no,phone_no,v_hawb,v_mawb,v_flight_date,v_flight_no,v_qty_loc,v_qty_move,v_loc_from,v_loc_to,mdl_whsid,v_weight};

					String soap = null;
					try {
						soap = getSoap("update_moving_location_out", nama_field, isi_value);
					} catch (SQLException ex) {
						toast_msg("kode:M0. "+ex.getMessage());
						bar_module.dismiss();
						return;
					}
					// As in MovingLocation, "Error" or an empty reply is a connection failure.
					if (soap.equals("Error") || soap.equals("")) {
						toast_msg("Connection Failure !");
						bar_module.dismiss();
						return;
					}
					Document doc = XMLfromString(soap);
					NodeList DATA = doc.getElementsByTagName("DATA");

					int cur_row =0;

					
					
					// Only the first DATA row's MESSAGE is shown, whatever the outcome.
					final String MESSAGE = ambil_isi_field_xml(DATA,"MESSAGE",cur_row);
					toast_msg(MESSAGE);
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							hawb.setText("");
							mawb.setText("");
							flight_date.setText("");
							flight_no.setText("");
							qty_loc.setText("");
							qty_move.setText("");
							// Clearing the adapter empties the spinner, so a second update without
							// a new lookup stops at the null check on the from-location.
							loc_from.setAdapter(null);
							loc_to.setText("");
							EdWeight.setText("");
						
						}
					});
					bar_module.dismiss();
					txt_hawb_focus();
				}
			}else{
				toast_msg("No Connection");
				bar_module.dismiss();
			}
		} 
	}
}

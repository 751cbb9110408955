/*
 * Main menu whose button handlers each open one screen of the app. Every handler calls
 * startActivityForResult with request code 1, and no result is handled here, so the code only
 * launches the chosen screen.
 */
package com.qualavel.warehouse_tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MenuActivity extends module {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
	}

	/**
	 * Opens the screen for checking an AWB and updating its rack.
	 */
	public void buka_check_status(View view) {
		Intent myIntent = new Intent(MenuActivity.this, MainActivity.class);
		MenuActivity.this.startActivityForResult(myIntent, 1);
	}

	public void buka_location_find(View view) {
		Intent myIntent = new Intent(MenuActivity.this, FindLocationActivity.class);
		MenuActivity.this.startActivityForResult(myIntent, 1);
	}
	/**
	 * The same launch pattern repeats for each remaining screen; the View argument is unused and
	 * only matches the click-handler signature.
	 */
	public void breakdown_manifest (View view) {
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, BreakDownActivity.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}

	public void ReleasePackage (View view) {
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, ReleasePackage.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}
	public void MovingLocation(View view)	{
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, MovingLocation.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}
	public void MovingLocationOut(View view)	{
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, MovingLocationOut.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}
	public void UpdateDamage(View view)	{
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, UpdateDamage.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}
	public void TrackingStatus (View view) {
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, TrackingStatus.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}
	public void stock_opname_click(View view) {
		Intent intent = new Intent(com.qualavel.warehouse_tracker.MenuActivity.this, StockOpname.class);
		MenuActivity.this.startActivityForResult(intent, 1);
	}
}

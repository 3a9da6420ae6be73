/*
 * Shows the home menu of four named entries under the stored "Logged" name and passes the tapped
 * entry's name to Share.setStartActivity. The back key and action(View) both open one dialog with
 * three choices: exit, logout or cancel. Exit clears every stored session value only when
 * "Remember" is "false" and then closes the screen. Logout always clears the login state but
 * clears Username and Password only when "Remember" is "false", then starts "Login".
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenneren.lintascare.manager.ListMenuAdapter;
import com.fenneren.lintascare.model.Share;

public class MainActivity extends Activity {
	/**
	 * These three arrays are index-aligned: position i holds the name, description and icon of one
	 * menu row, and the click handler reads menuName at that same position.
	 */
	String[] menuName;
	String[] menuDesc;
	Integer[] menuImg;
	ListView lst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_main);	
		
		TextView txtLogin = findViewById(R.id.loginName);
		txtLogin.setText(new Share(this).getSession("Logged"));

		// The labels also serve as the keys handed to setStartActivity, so renaming an entry here
		// changes what a tap passes on.
		menuName = new String[] {"Create Ticket", "Ticket List", "Helpdesk", "About"};
		menuDesc = new String[] {"Open new ticket", "Track your tickets", "Customer care contact", "Version info"};
		menuImg  = new Integer[] { R.drawable.ticket, R.drawable.ticket, R.drawable.helpdesk, R.drawable.update};
		
		ListMenuAdapter adapter = new ListMenuAdapter(MainActivity.this, menuName, menuDesc, menuImg);
		lst = findViewById(R.id.lstMenu);
		lst.setAdapter(adapter);
		lst.setDividerHeight(1);
        lst.setPadding(0, 0, 0, 0);
        
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> a, View v, int i, long id) 
            {
                // i is the row position in the adapter, which matches menuName because the adapter
                // was built from this array in this order.
                String selectedItem = menuName[i];
				new Share(MainActivity.this).setStartActivity(selectedItem);

            }
        });
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Returning true consumes the back key so the activity is not closed directly; the dialog
		// decides what happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showAlertDialog();			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Has the View-argument signature Android uses for layout onClick handlers, and opens the same
	 * dialog as the back key.
	 */
	public void action(View v) {
		showAlertDialog();
	}
	
	private void showAlertDialog() {
		new AlertDialog.Builder(MainActivity.this)
        .setTitle("Warning")
        .setMessage("Do you really want to Logout or exit anyway?")                
        .setPositiveButton("Exit anyway!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// When "Remember" is not "false", the stored credentials and login name stay for
				// the next start; the screen is finished either way.
				if (new Share(MainActivity.this).getSession("Remember").equals("false")) clearSession();
				finish();
			}
			
		})
        .setNeutralButton("Logout", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				goToLogout();
			}
		})
        .setNegativeButton("Cancel", null)
        .show();
	}
	
	/**
	 * Resets six keys to empty strings, including Username and Password, so nothing from this
	 * login is kept.
	 */
	private void clearSession() {
		new Share(this).setSession("Username", "");
		new Share(this).setSession("Password", "");
		new Share(this).setSession("Logged", "");
		new Share(this).setSession("CustomerID", "");
		new Share(this).setSession("sessQueue", "");
		new Share(this).setSession("sessPriority", "");
	}
	
	/**
	 * Unlike clearSession, this keeps Username and Password unless "Remember" is "false", while
	 * the login name, customer and queue/priority values are always cleared; Login is started
	 * before finish() removes this screen.
	 */
	private void goToLogout() {
		if (new Share(this).getSession("Remember").equals("false")) {
			new Share(this).setSession("Username", "");
			new Share(this).setSession("Password", "");
		}
		new Share(this).setSession("Logged", "");
		new Share(this).setSession("CustomerID", "");
		new Share(this).setSession("sessQueue", "");
		new Share(this).setSession("sessPriority", "");
		
		new Share(this).setStartActivity("Login");
		
		finish();
	}
}

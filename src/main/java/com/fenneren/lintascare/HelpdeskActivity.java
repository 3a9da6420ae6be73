/*
 * Shows a helpdesk contact menu and hands a tapped entry to the phone dialer or an email app. It
 * reuses the main screen layout, with the header switched to a back button and a title. Titles,
 * descriptions and icons sit in three parallel arrays indexed by list position.
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenneren.lintascare.manager.ListMenuAdapter;

public class HelpdeskActivity extends Activity
{
	private String[] menuTitle, menuDesc;
	private Integer[] menuImg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		ImageView imageBack = findViewById(R.id.imageView);
		imageBack.setImageResource(R.drawable.back);
		imageBack.setBackgroundResource(R.drawable.bg_press_button);
		imageBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		//Header Center
		TextView headerCenter = findViewById(R.id.textView);
		headerCenter.setText("Helpdesk");

		//Header Right
		ImageView imageView = findViewById(R.id.imgAction);
		imageView.setVisibility(View.GONE);
		TextView txtLogged = findViewById(R.id.txtLogged);
		txtLogged.setVisibility(View.GONE);
		TextView txtLogName = findViewById(R.id.loginName);
		txtLogName.setVisibility(View.GONE);

		//Line
		View vLine = findViewById(R.id.mainLine);
		vLine.setVisibility(View.GONE);

		//Content
		menuTitle = new String[3];
		menuTitle[0] = "Helpdesk email";
		menuTitle[1] = "Helpdesk phone office hours";
		menuTitle[2] = "Helpdesk phone after office hours";

		menuDesc = new String[3];
		menuDesc[0] = "Email to helpdesk@support.example";
		menuDesc[1] = "Call (021)555-0100 (Ext: 1)";
		menuDesc[2] = "Call (021)555-0199 (HELP)";

		menuImg = new Integer[3];
		menuImg[0] = R.drawable.ticket;
		menuImg[1] = R.drawable.helpdesk;
		menuImg[2] = R.drawable.helpdesk;

		listOnItemClickListener();
	}

	//Helpdesk menu list
	private void listOnItemClickListener()
	{
		ListMenuAdapter adapter = new ListMenuAdapter(this, menuTitle, menuDesc, menuImg);
		final ListView list = findViewById(R.id.lstMenu);
		list.setAdapter(adapter);

		list.setDividerHeight(1);
		list.setPadding(0, 0, 0, 0);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows are matched by their exact title text, so changing a title in menuTitle
				// without changing its case here leaves that row doing nothing.
				switch (menuTitle[position])
				{
					case "Helpdesk email":
						sendToActivity("helpdesk@support.example");
						break;
					case "Helpdesk phone office hours":
						dialActivity("0215550100");
						break;
					case "Helpdesk phone after office hours":
						dialActivity("0215550199");
						break;
				}
			}
		});
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
	 */
	private void dialActivity(String tel)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	/**
	 * ACTION_SENDTO with a mailto URI goes to email apps, with the address prefilled.
	 */
	private void sendToActivity(String mailto)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + mailto));
		startActivity(intent);
	}
}

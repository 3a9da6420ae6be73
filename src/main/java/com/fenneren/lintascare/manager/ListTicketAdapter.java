/*
 * Renders a ticket list from parallel string arrays, one row per index. Status and priority are
 * shown as text on a background colour chosen by matching fixed values, and the ticket number and
 * engineer are formatted for display. The superclass receives the subject array, so its length
 * sets the row count and every array read in getView must be at least as long.
 */
package com.fenneren.lintascare.manager;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenneren.lintascare.R;

public class ListTicketAdapter extends ArrayAdapter<String> {
    private Activity context;
    private String[] listTicketID;
    private String[] listSubject;
    private String[] listStatus;
    private String[] listPriority;
    private String[] listTicket;
    private String[] listEngineer;
    private String[] listDate;

    public ListTicketAdapter(Activity context, String[] id, String[] subject, String[] status, String[] priority, String[] ticket, String[] engineer, String[] date) {
        // Subject, not id, is the array the list counts; for example, five subjects give five
        // rows.
        super(context, R.layout.list_ticket, subject);
        this.context = context;
        this.listTicketID = id;
        this.listSubject = subject;
        this.listStatus = status;
        this.listPriority = priority;
        this.listTicket = ticket;
        this.listEngineer = engineer;
        this.listDate = date;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, so the text and backgrounds set below always land
        // on a fresh view.
        View rowView = inflater.inflate(R.layout.list_ticket, null, true);

        TextView txtSubject = rowView.findViewById(R.id.textSubject);
        TextView txtStatus = rowView.findViewById(R.id.textStatus);
        TextView txtPriority = rowView.findViewById(R.id.textPriority);
        TextView txtTicket = rowView.findViewById(R.id.textTicket);
        TextView txtEngineer = rowView.findViewById(R.id.textEngineer);
        TextView txtDate = rowView.findViewById(R.id.textDate);

        txtSubject.setText(listSubject[position]);

        txtStatus.setText(listStatus[position]);
        // Matching is on trimmed, case-sensitive text: " open " gets the second state colour,
        // while "Open" or any unknown status falls to the fourth.
        if(listStatus[position].trim().equals("new")){
            txtStatus.setBackgroundResource(R.color.colorState1);
        } else if(listStatus[position].trim().equals("open")){
            txtStatus.setBackgroundResource(R.color.colorState2);
        } else if(listStatus[position].trim().equals("closed successful")){
            txtStatus.setBackgroundResource(R.color.colorState3);
        } else {
            txtStatus.setBackgroundResource(R.color.colorState4);
        }

        txtPriority.setText(listPriority[position]);
        // Priority follows the same rule: "2 critical" gets the second priority colour, and
        // anything outside the three listed values gets the fourth.
        if(listPriority[position].trim().equals("1 emergency")){
            txtPriority.setBackgroundResource(R.color.colorPriority1);
        } else if(listPriority[position].trim().equals("2 critical")){
            txtPriority.setBackgroundResource(R.color.colorPriority2);
        } else if(listPriority[position].trim().equals("3 normal")){
            txtPriority.setBackgroundResource(R.color.colorPriority3);
        } else {
            txtPriority.setBackgroundResource(R.color.colorPriority4);
        }

        // The ticket number is shown with a leading #, so 1042 becomes #1042.
        txtTicket.setText("#" + listTicket[position]);

        // One fixed account value marks a ticket with no engineer; every other value is shown
        // after a slash and a space.
        if(listEngineer[position].trim().equals("root@localhost")){
            txtEngineer.setText("/ Unassigned");
        } else {
            txtEngineer.setText("/ " + listEngineer[position]);
        }
        txtDate.setText(listDate[position]);

        return rowView;
    }
}

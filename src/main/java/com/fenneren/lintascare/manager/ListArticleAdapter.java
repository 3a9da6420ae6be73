/*
 * Renders one chat-style article row per index from four parallel string arrays: sender, sender
 * type, creation time and body. The item count comes from the sender array passed to the
 * superclass. getView therefore reads the other three arrays at the same index, and each must be
 * at least that long.
 */
package com.fenneren.lintascare.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenneren.lintascare.R;
import com.fenneren.lintascare.model.Base;

public class ListArticleAdapter extends ArrayAdapter<String> {
    private Context context;
    private int layoutResourceId;
    private String[] arrFrom;
    private String[] arrSenderType;
    private String[] arrCreated;
    private String[] arrBody;

    public ListArticleAdapter(Context context, int layoutResourceId, String[] arrFrom, String[] arrSenderType, String[] arrCreated, String[] arrBody) {
        // Only arrFrom is handed to ArrayAdapter, so its length sets how many rows the list asks
        // for.
        super(context, layoutResourceId, arrFrom);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.arrFrom = arrFrom;
        this.arrSenderType = arrSenderType;
        this.arrCreated = arrCreated;
        this.arrBody = arrBody;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();

        // A new row is inflated on every call rather than reusing the view argument, so no text or
        // colour carries over between positions.
        View rowView = inflater.inflate(layoutResourceId, null, true);

        TextView txtFrom = rowView.findViewById(R.id.articleFrom);
        TextView txtSenderType = rowView.findViewById(R.id.articleSenderType);
        TextView txtCreated = rowView.findViewById(R.id.articleCreated);
        TextView txtBody = rowView.findViewById(R.id.articleMessage);

        txtFrom.setText(arrFrom[position]);

        // Only the exact string "customer" is labelled User; any other sender type, including a
        // differently cased one, falls to Staff with the other colour.
        if(arrSenderType[position].equals("customer")){
            txtSenderType.setText("User");
            txtFrom.setTextColor(Color.parseColor("#3d9970"));
        } else {
            txtSenderType.setText("Staff");
            txtFrom.setTextColor(Color.parseColor("#ff4136"));
        }
        txtCreated.setText(arrCreated[position]);

        // The body is passed through Base.urlDecode before display, so the array holds the encoded
        // form.
        txtBody.setText(new Base().urlDecode(arrBody[position]));

        return rowView;
    }
}

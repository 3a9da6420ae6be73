/*
 * Fills a menu list in which each row shows a name, a description and an icon taken from three
 * parallel arrays at the same index. Every row uses the list_menu layout, and the row count comes
 * from the name array.
 */
package com.fenneren.lintascare.manager;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.lintascare.R;

public class ListMenuAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] txtMenuName;
    private final String[] txtMenuDesc;
    private final Integer[] intImg;

    public ListMenuAdapter(Activity context, String[] txtName, String[] txtDesc, Integer[] imgLogo) {
        // Passing txtName makes its length the row count, so txtDesc and imgLogo need at least as
        // many entries.
        super(context, R.layout.list_menu, txtName);

        this.context = context;
        this.txtMenuName = txtName;
        this.txtMenuDesc = txtDesc;
        this.intImg = imgLogo;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.list_menu, null, true);

        TextView txtTitle = rowView.findViewById(R.id.txtMenuName);
        TextView txtDesc = rowView.findViewById(R.id.txtMenuDesc);
        ImageView imgIcon = rowView.findViewById(R.id.imgMenuIcon);

        txtTitle.setText(txtMenuName[position]);
        txtDesc.setText(txtMenuDesc[position]);
        // Each Integer is used as a drawable resource id; a null entry would throw when unboxed.
        imgIcon.setImageResource(intImg[position]);

        return rowView;
    }
}

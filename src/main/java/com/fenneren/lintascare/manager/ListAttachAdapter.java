/*
 * Shows a removable list of Attach items with each file's name and a human-readable size, and
 * keeps an Activity button's label in step with the count. Rows are recycled through an
 * AttachWrapper kept in each row's tag. Each row's delete button removes its entry from the shared
 * list, refreshes the adapter and relabels the button.
 */
package com.fenneren.lintascare.manager;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenneren.lintascare.R;
import com.fenneren.lintascare.class_object.Attach;

import java.util.ArrayList;

public class ListAttachAdapter extends ArrayAdapter<Attach> {
    private Context context;
    private int layoutResourceId;
    /**
     * The empty list is replaced by the constructor's argument, so removals act on the caller's
     * list.
     */
    private ArrayList<Attach> attaches = new ArrayList<>();
    /**
     * Looked up from the Activity on every getView call; the delete listener reads it when
     * clicked.
     */
    private Button bAttach;

    public ListAttachAdapter(Context context, int layoutResourceId, ArrayList<Attach> attaches){
        super(context, layoutResourceId, attaches);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.attaches = attaches;
    }

    @NonNull
    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
        View row = view;
        AttachWrapper attachWrapper = new AttachWrapper();

        // A fresh row has its child views found once and stored in its tag; a recycled row reuses
        // them, which relies on every row coming from this same layout.
        if(row == null)
        {
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            row = layoutInflater.inflate(layoutResourceId, viewGroup, false);

            attachWrapper.filename = row.findViewById(R.id.txtTitle);
            attachWrapper.size = row.findViewById(R.id.txtDesc);
            attachWrapper.delete = row.findViewById(R.id.btnDelete);
            row.setTag(attachWrapper);
        }
        else
        {
            attachWrapper = (AttachWrapper)row.getTag();
        }

        Attach attach = attaches.get(i);

        attachWrapper.filename.setText(attach.getFilename());
        // getSize must hold a decimal integer string: for example, "2048" is parsed to 2048 bytes
        // and shown in short form, while non-numeric text throws NumberFormatException.
        long attachSize = Long.valueOf(attach.getSize());
        attachWrapper.size.setText(Formatter.formatShortFileSize(context, attachSize));

        bAttach = ((Activity)context).findViewById(R.id.bAttach);
        attachWrapper.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at click time rather than taken from i, because a
                // recycled row can show a different item. This needs the button to be a direct
                // child of the row, and the row a direct child of the ListView.
                View vParent = (View) view.getParent();
                ListView vList = (ListView) vParent.getParent();
                int position = vList.getPositionForView(vParent);
                attaches.remove(position);
                notifyDataSetChanged();
                // For example, removing one of three attachments sets the label to Attachment (2).
                bAttach.setText("Attachment ("+ attaches.size() +")");
            }
        });

        return row;
    }

    private static class AttachWrapper
    {
        TextView filename;
        TextView size;
        Button delete;
    }

}

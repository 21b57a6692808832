/*
 * Binds a list of terremoto items to rows inflated from R.layout.riga. Each row shows the strength
 * and duration as the title, the date-time text as the description, and the item's icon as the
 * image background.
 */
package com.jalranor.sismaalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomListViewAdapter extends ArrayAdapter<terremoto> {
    Context context;
    Home h;

    public CustomListViewAdapter(Context context, int resourceId,
                                 List<terremoto> items, boolean isStoria) {
        super(context, resourceId, items);
        this.context = context;

        // h is left null unless the adapter was built from a Home activity.
        if (context instanceof Home) {
            h = (Home) context;
        }
    }

    /* private view holder class */
    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtDesc;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        terremoto rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // New rows are inflated once and their views cached in a ViewHolder stored as the tag;
        // recycled rows reuse that holder instead of looking the views up again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.riga, null);
            holder = new ViewHolder();

            holder.txtDesc = convertView.findViewById(R.id.desc);
            holder.txtTitle = convertView.findViewById(R.id.title);
            holder.imageView = convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // E.g. Potenza 3.2 and Durata 450 give the title "3.2  durata:450ms".
        String s = rowItem.Potenza + "  durata:" + rowItem.Durata + "ms";

        holder.txtTitle.setText(s);
        s = rowItem.DataOra;

        holder.txtDesc.setText(s);

        holder.imageView.setBackgroundDrawable(rowItem.icon);

        return convertView;
    }
}

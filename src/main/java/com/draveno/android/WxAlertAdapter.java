/*
 * Fills the rows of a weather-alert list, one inflated row per WxAlert showing the alert's type
 * and area. Rows are recycled through a ViewHolder stored in the view's tag, so findViewById runs
 * only when a row is first inflated. The alert type is matched against regex patterns from string
 * resources to choose a warning (red), watch (yellow) or default (blue) style.
 */
package com.draveno.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class WxAlertAdapter extends ArrayAdapter<WxAlert> {
    Context context;

    private class ViewHolder {
        TextView typeText;
        TextView areaText;
        ImageView icon;
        RelativeLayout layout;
    }

    public WxAlertAdapter(Context context, int resourceId, List<WxAlert> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        WxAlert alert = getItem(position);
        // A new row is inflated only when there is no recycled view to reuse; a reused view
        // already carries its holder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wx_alert_list_item, parent, false);
            holder = new ViewHolder();

            holder.layout = (RelativeLayout)convertView.findViewById(R.id.alertItemLayout);
            holder.typeText = (TextView) convertView.findViewById(R.id.alert_type);
            holder.icon = (ImageView)convertView.findViewById(R.id.alert_icon);
            holder.areaText = (TextView) convertView.findViewById(R.id.alert_area_desc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.typeText.setText(alert.type);
        holder.areaText.setText(alert.area);
        // String.matches needs the whole type to fit the resource pattern. Warning is checked
        // first, so a type that fits both patterns is styled as a warning.
        if (alert.type.matches(context.getString(R.string.nws_warning_pattern))) {
            holder.icon.setImageResource(R.drawable.icon_alert_warning);
            holder.layout.setBackgroundResource(R.drawable.container_red);
        } else if (alert.type.matches(context.getString(R.string.nws_watch_pattern))) {
            holder.icon.setImageResource(R.drawable.icon_alert_watch);
            holder.layout.setBackgroundResource(R.drawable.container_yellow);
        } else {
            holder.icon.setImageResource(R.drawable.icon_alert_default);
            holder.layout.setBackgroundResource(R.drawable.container_blue);
        }
        return convertView;
    }
}

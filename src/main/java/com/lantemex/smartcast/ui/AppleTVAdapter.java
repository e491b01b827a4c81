/*
 * Turns each AirplayServerInfo in the list into a row that shows the server's name, with any text
 * up to and including the first '@' dropped, and a check mark when that server is casting. Each
 * row carries its server object as its view tag, which the activity's click handler reads back.
 */
package com.lantemex.smartcast.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantemex.smartcast.R;
import com.lantemex.smartcast.model.AirplayServerInfo;

import java.util.List;

class AppleTVAdapter extends ArrayAdapter<AirplayServerInfo> {
    /**
     * Layout resource inflated for every row; the same id is also passed to ArrayAdapter as its
     * resource.
     */
    private final int resourceId;

    public AppleTVAdapter(Context context, int textViewResourceId,
                       List<AirplayServerInfo> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AirplayServerInfo airSrvInfo = getItem(position);
        // A new row is inflated on each call and convertView is not reused, so every row starts
        // from the layout's own defaults.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        view.setTag(airSrvInfo);
        TextView srvName = view.findViewById(R.id.server_name);
        String strName = airSrvInfo.getName();
        // Example: "Room@Device" becomes "Device"; a name without '@' is shown unchanged.
        if ( strName.indexOf('@') > -1) {
            strName = strName.substring(strName.indexOf('@') + 1);
        }
        srvName.setText(strName);

        ImageView castImage = view.findViewById(R.id.current_casting);
        if (airSrvInfo.isCasting()) {
            srvName.setTextColor(Color.WHITE);
            castImage.setImageResource(R.drawable.ic_check_mark);
            castImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or
            // not a row is casting.
            castImage.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}

/*
 * Adapts a list of string maps, one per location, to rows of location_list_rows, filling the code,
 * location name, full address, first date and form name from fixed keys. Each row's route button
 * reports its row position to the listener given to setOnRouteClickListener, and clicks are
 * ignored while none is set. As in the form list adapter, each new instance overwrites the static
 * inflater.
 */
package utility;

import Controller.Global;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.sydano.epollver4Kiosk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapterLocation extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater = null;

    // Define an interface for the callback
    public interface OnRouteClickListener {
        /**
         * Receives the adapter position of the row whose route button was tapped; looking up that
         * row's data is left to the listener.
         */
        void onRouteClick(int position);
    }

    private OnRouteClickListener routeClickListener;

    public LazyAdapterLocation(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * position is final so the anonymous click listener can capture it.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.location_list_rows, null);

        TextView CodePutTextview = (TextView) vi.findViewById(R.id.code);
        TextView StorenamePutTextview = (TextView) vi.findViewById(R.id.storeName);
        TextView FullAddressPutTextview = (TextView) vi.findViewById(R.id.fullAddress);
        TextView DatePutTextview = (TextView) vi.findViewById(R.id.date);
        TextView FormNamePutTextview = (TextView) vi.findViewById(R.id.formName);

        HashMap<String, String> FormData = data.get(position);

        CodePutTextview.setTypeface(Global.FontYekanBold);
        StorenamePutTextview.setTypeface(Global.FontYekanBold);
        FullAddressPutTextview.setTypeface(Global.FontYekanBold);
        DatePutTextview.setTypeface(Global.FontYekanBold);
        FormNamePutTextview.setTypeface(Global.FontYekanBold);

        CodePutTextview.setText(FormData.get("Code"));
        StorenamePutTextview.setText(FormData.get("LocationName"));
        FullAddressPutTextview.setText(FormData.get("FullAddress"));
        DatePutTextview.setText(FormData.get("FirstDate"));
        FormNamePutTextview.setText(FormData.get("FormName"));

        LinearLayout route = (LinearLayout) vi.findViewById(R.id.routeBT);
        // A new listener is attached on every bind and replaces the one from the row's previous
        // position, so a recycled row reports its current position.
        route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at click time, so a listener set after the rows are
                // drawn still takes effect.
                if (routeClickListener != null) {
                    routeClickListener.onRouteClick(position);
                }
            }
        });
        return vi;
    }

    // Method to set the callback listener
    public void setOnRouteClickListener(OnRouteClickListener listener) {
        this.routeClickListener = listener;
    }


}

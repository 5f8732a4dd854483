/*
 * Adapts a list of string maps, one per form, to rows of the list_rows layout. Each map supplies
 * the form name, entry count, send count, version and quota version under fixed keys, and getView
 * fills a row from them and derives the unsent count. In kiosk mode only the name stays visible,
 * centred and padded from the top.
 */
package utility;

import Controller.Global;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.sydano.epollver4Kiosk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so it is shared by every instance; each constructor overwrites it with the inflater
     * of its own activity.
     */
    private static LayoutInflater inflater = null;

    public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row's map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused; only a new row is inflated, and it is inflated with no parent.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_rows, null);

        TextView FormNameputTextview = (TextView) vi.findViewById(R.id.formName);
        TextView countOfVoteputTextview = (TextView) vi.findViewById(R.id.countOfvote);
        TextView countOfSendputTextview = (TextView) vi.findViewById(R.id.countOfSend);
        TextView countOfSendtextputTextview = (TextView) vi.findViewById(R.id.countOfSendText);
        TextView countOfVotetextputTextview = (TextView) vi.findViewById(R.id.countOfVoteText);
        TextView FormVersionTextView = (TextView) vi.findViewById(R.id.formVersionText);
        TextView FormVersionNumberTextView = (TextView) vi.findViewById(R.id.formVersion);

        HashMap<String, String> FormData = data.get(position);

        FormNameputTextview.setTypeface(Global.FontYekanBold);
        countOfVoteputTextview.setTypeface(Global.FontYekanBold);
        countOfSendputTextview.setTypeface(Global.FontYekanBold);
        countOfSendtextputTextview.setTypeface(Global.FontYekanBold);
        countOfVotetextputTextview.setTypeface(Global.FontYekanBold);
        FormVersionTextView.setTypeface(Global.FontYekanBold);
        FormVersionNumberTextView.setTypeface(Global.FontYekanBold);

        FormNameputTextview.setText(FormData.get("FormName"));
        countOfVoteputTextview.setText(FormData.get("EntryCount"));
        // Shown as Version then Quotaversion joined by a dot, e.g. 3 and 1 give "3.1"; a missing
        // key prints as "null".
        FormVersionNumberTextView.setText(FormData.get("Version") + "." + FormData.get("Quotaversion"));
        // The unsent count is EntryCount minus SendCount, e.g. 12 and 9 show 3; both values must
        // be integer strings, or parseInt throws NumberFormatException.
        countOfSendputTextview.setText(String.valueOf((Integer.parseInt(FormData.get("EntryCount")) - Integer.parseInt(FormData.get("SendCount")))));
        // Right gravity is the default; kiosk mode overrides it to centre below.
        FormNameputTextview.setGravity(Gravity.RIGHT);

        /***Kiosk Mode***/
        if (Global.KioskMode) {
            // 20 dp is converted to pixels so the top padding scales with screen density; left,
            // right and bottom padding are kept.
            int padding = convertDpToPx(activity, 20);
            FormNameputTextview.setPadding(FormNameputTextview.getPaddingLeft(), padding,
                    FormNameputTextview.getPaddingRight(), FormNameputTextview.getPaddingBottom());
        }
        if (Global.KioskMode) {
            // INVISIBLE instead of GONE keeps the hidden views' space in the row layout.
            countOfVoteputTextview.setVisibility(View.INVISIBLE);
            countOfSendputTextview.setVisibility(View.INVISIBLE);
            countOfSendtextputTextview.setVisibility(View.INVISIBLE);
            countOfVotetextputTextview.setVisibility(View.INVISIBLE);
            FormVersionTextView.setVisibility(View.INVISIBLE);
            FormVersionNumberTextView.setVisibility(View.INVISIBLE);
            FormNameputTextview.setGravity(Gravity.CENTER);
        }

        return vi;
    }

    /**
     * applyDimension multiplies dp by the display density, e.g. 20 dp at density 2.0 gives 40 px;
     * the cast drops any fraction.
     */
    public int convertDpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}

/*
 * Feeds an array of row objects into a list view, one list_row layout per entry. getView reuses a
 * recycled view when one is passed in and otherwise inflates a new one. It then tints the
 * thumbnail background with the row's image value as a colour and fills the linea, time and
 * destino texts. The inflater is static, so every adapter instance shares the one set by the
 * latest constructor.
 */
package solrivia.gmail.com.transportesmallorca;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class adapter extends BaseAdapter{

    String [] data;
    Context context;
    row [] rows;
    private static LayoutInflater inflater = null;

    public adapter(Context context, row [] rows) {
        this.context = context;
        this.rows = rows;
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    /**
     * The position doubles as the id, so ids stay stable only while the array is unchanged.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row, null);

        RelativeLayout ima = (RelativeLayout) vi.findViewById(R.id.thumbnail);
        // mutate gives this view's drawable its own state, so setting the colour does not tint
        // other rows that share the background resource.
        GradientDrawable bgShape = (GradientDrawable)ima.getBackground().mutate();
        // image must be hex digits forming a colour, such as "FF0000"; otherwise Color.parseColor
        // throws IllegalArgumentException.
        bgShape.setColor(Color.parseColor("#"+rows[position].image));

        TextView linea = (TextView) vi.findViewById(R.id.linea);
        linea.setText(rows[position].linea);

        TextView time = (TextView) vi.findViewById(R.id.time);
        time.setText(rows[position].tiempo);

        TextView destino = (TextView) vi.findViewById(R.id.destino);
        destino.setText(rows[position].destino);


        return vi;
    }

}

package nmas.route;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Marker of the trend chart, whose x values are epoch milliseconds: shows the touched point's date
 * (as the x-axis labels it) above its y value, centred above the point. layoutResource must hold
 * a TextView with the id marker_text (R.layout.custom_marker).
 */
public class CustomDateMarkerView extends MarkerView {

    private TextView markerText;
    private LineChartXAxisValueFormatter dateFormatter = new LineChartXAxisValueFormatter();

    public CustomDateMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        markerText = findViewById(R.id.marker_text);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        markerText.setText(dateFormatter.getFormattedValue(e.getX()) + "\n" + e.getY());
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}

package nmas.route;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Labels the trend chart's x values, which are epoch milliseconds, as dates, e.g.
 * "24.12.20 13:45".
 */
public class LineChartXAxisValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
        return format.format(new Date((long) value));
    }
}

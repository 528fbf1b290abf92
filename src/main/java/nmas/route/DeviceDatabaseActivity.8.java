package nmas.route;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows stored measurements for a device. A trend chart switches between VRMS, Gpeak and Envelope
 * with per-metric warning and alarm lines, and a time-signal chart feeds an FFT chart that shows
 * either g or mm/s.
 */
public class DeviceDatabaseActivity extends Activity {
    // Charts
    LineChart trendGraph;
    LineChart timeSignalGraph;
    LineChart fftGraph;
    /**
     * Must be set before fillTimeSignalGraph runs. It sets the FFT bin spacing as tsSampleRate /
     * fftval.length; if it is zero, every x stays 0, no bin passes the 0.5 Hz floor and both FFT
     * sets are empty.
     */
    int tsSampleRate;
    // Trend limits
    private Float vrmsWarningLimit;
    private Float vrmsAlarmLimit;
    private Float gpeakWarningLimit;
    private Float gpeakAlarmLimit;
    private Float envelopeWarningLimit;
    private Float envelopeAlarmLimit;
    private ImageButton limitSettingsButton;
    // Chart buttons
    Button envelopeChartButton;
    Button gpeakChartButton;
    Button vrmsChartButton;
    Button fftGButton;
    Button fftMmsButton;

    /**
     * Its scrolling is paused while a chart is being touched; see disableScrollOnTouch.
     */
    CustomScrollView scrollView;

    /**
     * Draws nothing, and enables nothing, unless all three lists have points. All three sets share
     * one LineData, and the buttons only switch which set is visible and highlightable, so the
     * chart data is never swapped. VRMS is the set shown first.
     */
    private void fillTrendGraph(final List<Entry> signalGpeakDataPoints, final List<Entry> envelopeDataPoints, final List<Entry> vrmsDataPoints) {
        if (!signalGpeakDataPoints.isEmpty() && !envelopeDataPoints.isEmpty() && !vrmsDataPoints.isEmpty()) {
            final LineDataSet signalGpeakDataSet = new LineDataSet(signalGpeakDataPoints, "Gpeak");
            final LineDataSet envelopeDataSet = new LineDataSet(envelopeDataPoints, "Envelope");
            final LineDataSet vrmsDataSet = new LineDataSet(vrmsDataPoints, "VRMS");
            signalGpeakDataSet.setColor(Color.parseColor("#000000"));
            envelopeDataSet.setColor(Color.parseColor("#8a2ad5"));
            vrmsDataSet.setColor(Color.parseColor("#0f71b9"));
            final LegendEntry gpeakLegendEntry = new LegendEntry("Gpeak (g)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#000000"));
            final LegendEntry envelopeLegendEntry = new LegendEntry("Envelope (g)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#8a2ad5"));
            final LegendEntry vrmsLegendEntry = new LegendEntry("VRMS (mm/s)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#0f71b9"));
            signalGpeakDataSet.setDrawCircles(false);
            envelopeDataSet.setDrawCircles(false);
            vrmsDataSet.setDrawCircles(false);

            LineData signalGpeakDataLine = new LineData(signalGpeakDataSet);
            LineData envelopeDataLine = new LineData(envelopeDataSet);
            LineData vrmsDataLine = new LineData(vrmsDataSet);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(vrmsDataSet);
            dataSets.add(signalGpeakDataSet);
            dataSets.add(envelopeDataSet);
            LineData dataLines = new LineData(dataSets);
            signalGpeakDataSet.setVisible(false);
            signalGpeakDataSet.setHighlightEnabled(false);
            envelopeDataSet.setVisible(false);
            envelopeDataSet.setHighlightEnabled(false);
            vrmsDataSet.setVisible(true);
            vrmsDataSet.setHighlightEnabled(true);
            // The custom legend replaces the entries built from the data set labels, so only the
            // visible metric and its unit are listed.
            trendGraph.getLegend().setCustom(new LegendEntry[]{vrmsLegendEntry});

            // Old lines are cleared first, so switching metrics never leaves another metric's
            // limits on the axis.
            trendGraph.getAxisLeft().removeAllLimitLines();
            // The limits are boxed Floats compared by unboxing, so all six must be non-null before
            // this method or a button handler runs. A limit that is zero, negative, NaN or
            // infinite draws no line.
            if (vrmsWarningLimit > 0 && !Float.isInfinite(vrmsWarningLimit)) {
                LimitLine warninglimit = new LimitLine(vrmsWarningLimit, "Warning limit");
                warninglimit.setLineColor(Color.parseColor("#eee51e"));
                trendGraph.getAxisLeft().addLimitLine(warninglimit);
            }
            if (vrmsAlarmLimit > 0 && !Float.isInfinite(vrmsAlarmLimit)) {
                LimitLine alarmlimit = new LimitLine(vrmsAlarmLimit, "Alarm limit");
                alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                trendGraph.getAxisLeft().addLimitLine(alarmlimit);
            }

            // The axes are pinned to the visible set's range. Otherwise the scale would be
            // computed over all three sets, including the hidden ones.
            trendGraph.getAxisLeft().setAxisMinimum(vrmsDataSet.getYMin());
            trendGraph.getAxisLeft().setAxisMaximum(vrmsDataSet.getYMax());
            trendGraph.getAxisRight().setAxisMinimum(vrmsDataSet.getYMin());
            trendGraph.getAxisRight().setAxisMaximum(vrmsDataSet.getYMax());
            // Resets any zoom or pan left over from the previously shown set, so the new axis
            // range fills the view.
            trendGraph.fitScreen();
            trendGraph.invalidate();
            trendGraph.getDescription().setEnabled(false);
            trendGraph.setData(dataLines);

            // Each call replaces the button listeners. The new listeners capture this call's data
            // sets and legend entries.
            gpeakChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if (gpeakWarningLimit > 0 && !Float.isInfinite(gpeakWarningLimit)) {
                        LimitLine warninglimit = new LimitLine(gpeakWarningLimit, "Warning limit");
                        warninglimit.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(warninglimit);
                    }
                    if (gpeakAlarmLimit > 0 && !Float.isInfinite(gpeakAlarmLimit)) {
                        LimitLine alarmlimit = new LimitLine(gpeakAlarmLimit, "Alarm limit");
                        alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(alarmlimit);
                    }
                    signalGpeakDataSet.setVisible(true);
                    signalGpeakDataSet.setHighlightEnabled(true);
                    envelopeDataSet.setVisible(false);
                    envelopeDataSet.setHighlightEnabled(false);
                    vrmsDataSet.setVisible(false);
                    vrmsDataSet.setHighlightEnabled(false);
                    trendGraph.getAxisLeft().setAxisMinimum(signalGpeakDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(signalGpeakDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(signalGpeakDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(signalGpeakDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.getLegend().setCustom(new LegendEntry[]{gpeakLegendEntry});
                }
            });

            envelopeChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if (envelopeWarningLimit > 0 && !Float.isInfinite(envelopeWarningLimit)) {
                        LimitLine warninglimit = new LimitLine(envelopeWarningLimit, "Warning limit");
                        warninglimit.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(warninglimit);
                    }
                    if (envelopeAlarmLimit > 0 && !Float.isInfinite(envelopeAlarmLimit)) {
                        LimitLine alarmlimit = new LimitLine(envelopeAlarmLimit, "Alarm limit");
                        alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(alarmlimit);
                    }
                    signalGpeakDataSet.setVisible(false);
                    signalGpeakDataSet.setHighlightEnabled(false);
                    envelopeDataSet.setVisible(true);
                    envelopeDataSet.setHighlightEnabled(true);
                    vrmsDataSet.setVisible(false);
                    vrmsDataSet.setHighlightEnabled(false);
                    trendGraph.getAxisLeft().setAxisMinimum(envelopeDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(envelopeDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(envelopeDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(envelopeDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.getLegend().setCustom(new LegendEntry[]{envelopeLegendEntry});
                }
            });

            vrmsChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if (vrmsWarningLimit > 0 && !Float.isInfinite(vrmsWarningLimit)) {
                        LimitLine warninglimit = new LimitLine(vrmsWarningLimit, "Warning limit");
                        warninglimit.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(warninglimit);
                    }
                    if (vrmsAlarmLimit > 0 && !Float.isInfinite(vrmsAlarmLimit)) {
                        LimitLine alarmlimit = new LimitLine(vrmsAlarmLimit, "Alarm limit");
                        alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(alarmlimit);
                    }
                    signalGpeakDataSet.setVisible(false);
                    signalGpeakDataSet.setHighlightEnabled(false);
                    envelopeDataSet.setVisible(false);
                    envelopeDataSet.setHighlightEnabled(false);
                    vrmsDataSet.setVisible(true);
                    vrmsDataSet.setHighlightEnabled(true);
                    trendGraph.getAxisLeft().setAxisMinimum(vrmsDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(vrmsDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(vrmsDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(vrmsDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.getLegend().setCustom(new LegendEntry[]{vrmsLegendEntry});
                }
            });

            trendGraph.notifyDataSetChanged();
            trendGraph.setEnabled(true);
            // Limit settings are only available when logged in
            if (LoginActivity.loggedIn)
                limitSettingsButton.setEnabled(true);
            disableScrollOnTouch(trendGraph);
        }
    }

    /**
     * timeMs is a millisecond timestamp used only for the chart description. rom_rpm is shown in
     * the time-signal legend only when it is above zero.
     */
    private void fillTimeSignalGraph(final List<Entry> timeSignalDataPoints, final double gMinY, final double gMaxY, final double accMinY, final double accMaxY,
                                     final long timeMs, final double[] gData, final float rom_rpm) {
        final LineDataSet tsDataSet = new LineDataSet(timeSignalDataPoints, "Time signal (g)");
        tsDataSet.setColor(Color.parseColor("#0f71b9"));
        tsDataSet.setDrawCircles(false);
        Date timedate = Calendar.getInstance().getTime();
        // Day.month.year, then a literal " - ", then a 24-hour time with seconds.
        SimpleDateFormat timedateformat = new SimpleDateFormat("dd.MM.yyyy' - 'HH:mm:ss");
        // The current time taken from Calendar is overwritten here, so only timeMs decides the
        // displayed date.
        timedate.setTime(timeMs);
        LineData tsdata = new LineData(tsDataSet);
        timeSignalGraph.setData(tsdata);
        Description tsdatadesc = new Description();
        tsdatadesc.setText(timedateformat.format(timedate));
        timeSignalGraph.setDescription(tsdatadesc);
        timeSignalGraph.notifyDataSetChanged();
        timeSignalGraph.invalidate();
        timeSignalGraph.refreshDrawableState();

        System.out.println("JESSE FFT TEST " + gData.length);
        System.out.println("JESSE VALUES " + Arrays.toString(gData));
        final double[] fftval = Utilities.fft(gData);
        List<Double> fftFreqs = new ArrayList<>();
        List<Entry> fftGData = new ArrayList<>();
        List<Entry> fftMmsData = new ArrayList<>();
        System.out.println("JESSE FFT SAMPLET " + fftval.length);
        // x is the frequency in Hz of the current bin
        double x = 0.0;
        double amp;
        double maxLimit = 0.0;
        double minLimit = 0.0;
        // Only the first half of the FFT output is read.
        for (int i = 0; i < fftval.length / 2; i++) {
            // The 0.5 Hz floor also keeps x above zero, so the mm/s conversion below never divides
            // by zero on the first bins.
            if (x >= 0.5) { // 0.5 Hz lowest frequency for measurement
                fftGData.add(new Entry((float) x, (float) fftval[i]));
                // g to mm/s: 9810 mm/s^2 per g, divided by the angular frequency
                fftMmsData.add(new Entry((float) x, (float) (9810.0 * (fftval[i] / (2 * Math.PI * x)))));
            }
            x = ((double) tsSampleRate * (double) i / (double) fftval.length);
            amp = fftval[i];
            if (minLimit > amp) {
                minLimit = amp;
            }
            if (maxLimit < amp) {
                maxLimit = amp;
            }
            // Setting i to the array length ends the loop after the increment, so no bin above
            // 1000 Hz is read. With a 2048 Hz sample rate and 4096 bins, x reaches 1000 at i =
            // 2000.
            if (x >= 1000) {
                i = fftval.length;
            }
        }

        // The label "VRMS" never shows, because the FFT legend is always set from the custom
        // entries below.
        final LineDataSet fftGDataSet = new LineDataSet(fftGData, "VRMS");
        fftGDataSet.setColor(Color.parseColor("#0f71b9"));
        fftGDataSet.setDrawCircles(false);
        LineData fftGdata = new LineData(fftGDataSet);

        final LineDataSet fftMmsDataSet = new LineDataSet(fftMmsData, "mm/s");
        fftMmsDataSet.setColor(Color.parseColor("#000000"));
        fftMmsDataSet.setDrawCircles(false);
        if (rom_rpm > 0) {
            // Form NONE and a fully transparent colour make this a text-only legend line.
            LegendEntry rpmentry = new LegendEntry("RPM: " + rom_rpm, Legend.LegendForm.NONE, Float.NaN, Float.NaN, null, Color.parseColor("#00000000"));
            timeSignalGraph.getLegend().setCustom(new LegendEntry[]{rpmentry});
            timeSignalGraph.getLegend().setEnabled(true);
        } else {
            timeSignalGraph.getLegend().setEnabled(false);
        }
        final LegendEntry fftGlegend = new LegendEntry("FFT (g)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#0f71b9"));
        final LegendEntry fftMmsLegend = new LegendEntry("VRMS (mm/s)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#000000"));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(fftGDataSet);
        dataSets.add(fftMmsDataSet);
        LineData dataLines = new LineData(dataSets);
        fftGDataSet.setVisible(true);
        fftGDataSet.setHighlightEnabled(true);
        fftMmsDataSet.setVisible(false);
        fftMmsDataSet.setHighlightEnabled(false);

        // The time-signal x values are shown as seconds, so the points passed in are expected to
        // use seconds on x.
        timeSignalGraph.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + " s";
            }
        });
        fftGraph.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + " Hz";
            }
        });

        fftGraph.getLegend().setCustom(new LegendEntry[]{fftGlegend});
        // The axes start on the g set's range because that set is the one visible first.
        fftGraph.getAxisLeft().setAxisMaximum(fftGDataSet.getYMax());
        fftGraph.getAxisLeft().setAxisMinimum(fftGDataSet.getYMin());
        fftGraph.getAxisRight().setAxisMaximum(fftGDataSet.getYMax());
        fftGraph.getAxisRight().setAxisMinimum(fftGDataSet.getYMin());
        fftGraph.fitScreen();
        fftGraph.invalidate();
        // The FFT chart reuses the time-signal description, so both charts show the same
        // measurement time.
        fftGraph.setDescription(tsdatadesc);
        fftGraph.setData(dataLines);

        timeSignalGraph.setEnabled(true);
        fftGraph.setEnabled(true);

        // Same pattern as the trend buttons. Both sets stay in one LineData, and only visibility,
        // highlight, axis range and legend change.
        fftGButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fftGDataSet.setVisible(true);
                fftGDataSet.setHighlightEnabled(true);
                fftMmsDataSet.setVisible(false);
                fftMmsDataSet.setHighlightEnabled(false);
                fftGraph.getAxisLeft().setAxisMaximum(fftGDataSet.getYMax());
                fftGraph.getAxisLeft().setAxisMinimum(fftGDataSet.getYMin());
                fftGraph.getAxisRight().setAxisMaximum(fftGDataSet.getYMax());
                fftGraph.getAxisRight().setAxisMinimum(fftGDataSet.getYMin());
                fftGraph.fitScreen();
                fftGraph.invalidate();
                fftGraph.refreshDrawableState();
                fftGraph.getLegend().setCustom(new LegendEntry[]{fftGlegend});
            }
        });

        fftMmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fftGDataSet.setVisible(false);
                fftGDataSet.setHighlightEnabled(false);
                fftMmsDataSet.setVisible(true);
                fftMmsDataSet.setHighlightEnabled(true);
                fftGraph.getAxisLeft().setAxisMaximum(fftMmsDataSet.getYMax());
                fftGraph.getAxisLeft().setAxisMinimum(fftMmsDataSet.getYMin());
                fftGraph.getAxisRight().setAxisMaximum(fftMmsDataSet.getYMax());
                fftGraph.getAxisRight().setAxisMinimum(fftMmsDataSet.getYMin());
                fftGraph.fitScreen();
                fftGraph.invalidate();
                fftGraph.refreshDrawableState();
                fftGraph.getLegend().setCustom(new LegendEntry[]{fftMmsLegend});
            }
        });
        fftGraph.notifyDataSetChanged();

        disableScrollOnTouch(timeSignalGraph);
        disableScrollOnTouch(fftGraph);
    }

    /**
     * While a finger is on a chart, the parent scroll view stops scrolling so vertical drags pan
     * or zoom the chart instead. Scrolling is enabled again on ACTION_UP and also on
     * ACTION_CANCEL; without the cancel branch, a gesture taken over by a parent would leave the
     * page unable to scroll.
     */
    private void disableScrollOnTouch(View graph) {
        graph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollView.setScrollingEnabled(false);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.setScrollingEnabled(true);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    scrollView.setScrollingEnabled(true);
                }
                // Returning false does not consume the event, so the chart still gets it for its
                // own touch handling.
                return false;
            }
        });
    }
}

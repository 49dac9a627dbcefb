/*
 * Shows a read-only survey question as one of four MPAndroidChart charts, filled with data fetched
 * from the REST service. getView inflates the layout and binds the four chart fields. When Wi-Fi
 * or mobile data is connected, it then starts BackgroundChartRequest for the question, which
 * fetches the chart data for the question's variableId off the main thread. The task hands the
 * result to renderChart on the main thread, so getView must have bound the charts before any
 * render runs. Each renderer builds entries from the metrics, hides the other three charts, styles
 * the axes from the optional settings and sets the data. The recorded answer is always a boolean
 * true, whether or not a chart appeared.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.ChartResponse;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.ChartVariableRequest;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.utilities.UserController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Response;

public class ChartQuestion extends BaseDisplayQuestion {

    private static final String TAG = ChartQuestion.class.getSimpleName();

    /**
     * Kept so getView, the connectivity check and the background request can all reach the same
     * context after construction.
     */
    private final Context mContext;
    /**
     * These five view fields are reassigned on every getView call, so a render always targets the
     * charts of the most recently inflated layout.
     */
    private View rootView;
    private LineChart mLineChart;
    private ScatterChart mScatterChart;
    private BarChart mBarChart;
    private PieChart mPieChart;

    /**
     * Shared by the bar, scatter and line charts when settings.xAxisIsTime is set. The x value is
     * read as epoch milliseconds and shown as month/day without zero padding, so a value falling
     * on 5 March shows as "3/5". The day is taken in the default time zone of the JVM.
     */
    ValueFormatter dateFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            DateTime date = new DateTime((long) value);
            return date.getMonthOfYear() + "/" + date.getDayOfMonth();
        }
    };

    public ChartQuestion(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View getView() {
        // Inflating with a null parent means no layout params come from a container, so the next
        // line supplies full width and content height for a RelativeLayout parent.
        rootView = View.inflate(mContext, R.layout.question_chart, null);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mLineChart = (LineChart) rootView.findViewById(R.id.lineChart);
        mBarChart = (BarChart) rootView.findViewById(R.id.barChart);
        mPieChart = (PieChart) rootView.findViewById(R.id.pieChart);
        mScatterChart = (ScatterChart) rootView.findViewById(R.id.scatterChart);

        // Without Wi-Fi or mobile data, no request is made, and the charts stay as the layout
        // declares them with no data set.
        if (hasInternetConnection()) {
            Log.d(TAG, "Fetching Chart Data");
            // The task gets the question from the base class; a null question or an empty
            // variableId ends the task with a null result, which renderChart ignores.
            new BackgroundChartRequest(mContext).execute(thisQuestion);
        } else {
            Log.d(TAG, "No Internet Connection");
        }

        return rootView;
    }

    /**
     * The question takes no input, so the answer is a fixed boolean true, whatever was fetched or
     * drawn.
     */
    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "booleanResponse";
        thisAnswer.booleanResponse = true;
        return thisAnswer;
    }

    /**
     * Called from the task's onPostExecute. A null response does nothing, and a chartType other
     * than the four listed renders nothing and leaves every chart as it was. The four ifs are
     * independent but test distinct values, so at most one renderer runs.
     */
    public void renderChart (ChartResponse chartResponse) {
        if (chartResponse != null) {
            if (chartResponse.chartType.equals("LINE")) {
                renderLineChart(chartResponse);
            }
            if (chartResponse.chartType.equals("SCATTER")) {
                renderScatterChart(chartResponse);
            }
            if (chartResponse.chartType.equals("PIE")) {
                renderPieChart(chartResponse);
            }
            if (chartResponse.chartType.equals("BAR")) {
                renderBarChart(chartResponse);
            }

        }
    }

    /**
     * Sets only the three other charts to GONE and leaves the selected one alone; each renderer
     * makes its own chart VISIBLE after styling it. Any other string hides nothing.
     */
    private void hideAllChartsButSelected(String selectedChart) {
        if (selectedChart.equals("LINE")) {
            mBarChart.setVisibility(View.GONE);
            mPieChart.setVisibility(View.GONE);
            mScatterChart.setVisibility(View.GONE);
        }
        if (selectedChart.equals("SCATTER")) {
            mBarChart.setVisibility(View.GONE);
            mPieChart.setVisibility(View.GONE);
            mLineChart.setVisibility(View.GONE);
        }
        if (selectedChart.equals("PIE")) {
            mBarChart.setVisibility(View.GONE);
            mScatterChart.setVisibility(View.GONE);
            mLineChart.setVisibility(View.GONE);
        }
        if (selectedChart.equals("BAR")) {
            mPieChart.setVisibility(View.GONE);
            mScatterChart.setVisibility(View.GONE);
            mLineChart.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only with at least one metric; each metric's x and y become one bar. An empty or null
     * metric list leaves every chart untouched, including their visibility.
     */
    private void renderBarChart (final ChartResponse chartResponse) {
        if (chartResponse.metrics != null && chartResponse.metrics.size() > 0) {
            List<BarEntry> chartMetrics = new ArrayList<BarEntry>();
            for (ChartResponse.ChartMetric metric: chartResponse.metrics) {
                chartMetrics.add(new BarEntry(metric.x, metric.y));
            }

            if (chartMetrics.size() > 0) {
                this.hideAllChartsButSelected("BAR");

                // A null or empty label falls back to an empty legend label.
                BarDataSet chartDataSet = new BarDataSet(chartMetrics,
                        chartResponse.label != null && chartResponse.label.length() > 0 ? chartResponse.label : "");

                if (chartResponse.settings != null
                        && chartResponse.settings.barColor != null
                        && chartResponse.settings.barColor.length() > 0) {
                    chartDataSet.setColor(Color.parseColor(chartResponse.settings.barColor));
                }

                // Spreads the x range evenly over the entries. For example, x from 0 to 10 with 5
                // entries gives a band of 2 and a bar width of 1.2. A single entry gives a band of
                // 0, so the default bar width of the data is kept.
                float bandwidth = (chartDataSet.getXMax() - chartDataSet.getXMin()) / chartDataSet.getEntryCount();
                float barWidth = (float) (bandwidth * 0.6);

                BarData chartData = new BarData(chartDataSet);
                // A band of zero (one entry, or all entries at the same x) gives a zero width, so
                // the library's default width stays.
                if (barWidth > 0) {
                    chartData.setBarWidth(barWidth);
                }

                mBarChart.setBackgroundColor(Color.WHITE);
                mBarChart.getDescription().setEnabled(false);

                // X labels go under the plot in black, with a left y axis only; the right axis is
                // switched off below.
                mBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                mBarChart.getXAxis().setTextColor(Color.BLACK);
                mBarChart.getXAxis().setAxisLineColor(Color.BLACK);

                // From here on settings is checked for null before each read, as the colour check
                // above allows settings to be null.
                if (chartResponse.settings != null && chartResponse.settings.xAxisIsTime) {
                    // The time format takes precedence, so any xAxis prefix or postfix is ignored
                    // when xAxisIsTime is true.
                    mBarChart.getXAxis().setValueFormatter(dateFormatter);
                } else if (chartResponse.settings != null && chartResponse.settings.xAxis != null &&
                        (chartResponse.settings.xAxis.prefix != null || chartResponse.settings.xAxis.postfix != null)) {
                    ValueFormatter xAxisFormatter = new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Builds prefix + value + postfix, with a missing part left empty. The
                            // float prints in Java's default form, so prefix "$" and value 12 give
                            // "$12.0".
                            return (chartResponse.settings.xAxis.prefix != null ? chartResponse.settings.xAxis.prefix : "")
                                    + value + (chartResponse.settings.xAxis.postfix != null ? chartResponse.settings.xAxis.postfix : "");
                        }
                    };
                    mBarChart.getXAxis().setValueFormatter(xAxisFormatter);
                }

                // Bars start from zero by default; a bounds.min read below replaces this floor.
                mBarChart.getAxisLeft().setAxisMinimum(0);
                mBarChart.getAxisLeft().setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                mBarChart.getAxisLeft().setTextColor(Color.BLACK);
                mBarChart.getAxisLeft().setAxisLineColor(Color.BLACK);

                mBarChart.getAxisRight().setEnabled(false);

                if (chartResponse.settings != null && chartResponse.settings.yAxis != null &&
                        (chartResponse.settings.yAxis.prefix != null || chartResponse.settings.yAxis.postfix != null)) {
                    ValueFormatter valueFormatter = new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return (chartResponse.settings.yAxis.prefix != null ? chartResponse.settings.yAxis.prefix  : "")
                                    + value + (chartResponse.settings.yAxis.postfix != null ? chartResponse.settings.yAxis.postfix : "");
                        }
                    };
                    mBarChart.getAxisLeft().setValueFormatter(valueFormatter);
                }

                if (chartResponse.settings != null && chartResponse.settings.bounds != null) {
                    // A value of -99999 leaves that end of the axis as it was set above or chosen
                    // by the library, so a bounds object can fix only min, only max or both.
                    if (chartResponse.settings.bounds.min != -99999) {
                        mBarChart.getAxisLeft().setAxisMinimum(chartResponse.settings.bounds.min);
                    }
                    if (chartResponse.settings.bounds.max != -99999) {
                        mBarChart.getAxisLeft().setAxisMaximum(chartResponse.settings.bounds.max);
                    }
                }

                mBarChart.animate();
                mBarChart.setVisibility(View.VISIBLE);
                mBarChart.setData(chartData);
                // Pads the x range by half a bar on each side so the first and last bars are drawn
                // whole.
                mBarChart.setFitBars(true);
                mBarChart.invalidate();
            }
        }
    }

    /**
     * Pie slices take each metric's value and label rather than its x and y. None of the settings
     * are read, so colours and axis options have no effect here.
     */
    private void renderPieChart (final ChartResponse chartResponse) {
        if (chartResponse.metrics != null && chartResponse.metrics.size() > 0) {
            List<PieEntry> chartMetrics = new ArrayList<PieEntry>();
            for (ChartResponse.ChartMetric metric: chartResponse.metrics) {
                chartMetrics.add(new PieEntry(metric.value, metric.label));
            }

            if (chartMetrics.size() > 0) {
                this.hideAllChartsButSelected("PIE");

                PieDataSet chartDataSet = new PieDataSet(chartMetrics,
                        chartResponse.label != null && chartResponse.label.length() > 0 ? chartResponse.label : "");

                PieData chartData = new PieData(chartDataSet);

                mPieChart.getDescription().setEnabled(false);
                mPieChart.setBackgroundColor(Color.WHITE);
                mPieChart.setEntryLabelColor(Color.BLACK);
                // Slice labels are not drawn on the chart, so the labels of the entries show only
                // in the legend.
                mPieChart.setDrawEntryLabels(false);

                mPieChart.animate();
                mPieChart.setVisibility(View.VISIBLE);
                mPieChart.setData(chartData);
                mPieChart.invalidate();
            }
        }
    }

    /**
     * Builds one point per metric from x and y, drawn as circles, with the colour taken from
     * settings.scatterColor when it is given. Only the time format applies to the x axis; no
     * prefix, postfix or bounds are read for this chart.
     */
    private void renderScatterChart (final ChartResponse chartResponse) {
        if (chartResponse.metrics != null && chartResponse.metrics.size() > 0) {
            List<Entry> chartMetrics = new ArrayList<Entry>();
            List<Entry> trendMetrics = new ArrayList<Entry>();

            for (ChartResponse.ChartMetric metric: chartResponse.metrics) {
                chartMetrics.add(new Entry(metric.x, metric.y));
                // With a positive goal, this gathers a point at the goal height for every metric
                // x, in the same way the line chart does.
                if (chartResponse.goal > 0) {
                    trendMetrics.add(new Entry(metric.x, chartResponse.goal));
                }
            }

            if (chartMetrics.size() > 0) {
                this.hideAllChartsButSelected("SCATTER");

                ScatterDataSet chartDataSet = new ScatterDataSet(chartMetrics,
                        chartResponse.label != null && chartResponse.label.length() > 0 ? chartResponse.label : "");

                if (chartResponse.settings != null
                        && chartResponse.settings.scatterColor != null
                        && chartResponse.settings.scatterColor.length() > 0) {
                    chartDataSet.setColor(Color.parseColor(chartResponse.settings.scatterColor));
                }

                chartDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);

                ScatterData chartData = new ScatterData(chartDataSet);

                mScatterChart.setBackgroundColor(Color.WHITE);
                mScatterChart.getDescription().setEnabled(false);

                mScatterChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                mScatterChart.getXAxis().setTextColor(Color.BLACK);
                mScatterChart.getXAxis().setAxisLineColor(Color.BLACK);

                if (chartResponse.settings != null && chartResponse.settings.xAxisIsTime) {
                    mScatterChart.getXAxis().setValueFormatter(dateFormatter);
                }

                mScatterChart.getAxisLeft().setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                mScatterChart.getAxisLeft().setTextColor(Color.BLACK);
                mScatterChart.getAxisLeft().setAxisLineColor(Color.BLACK);

                mScatterChart.getAxisRight().setEnabled(false);

                mScatterChart.animate();
                mScatterChart.setVisibility(View.VISIBLE);
                mScatterChart.setData(chartData);
                mScatterChart.invalidate();
            }
        }
    }

    /**
     * Draws the metrics as a line, plus a flat goal line when goal is positive. Axis options match
     * the bar chart's, except the left axis has no zero floor, so the library picks the range
     * unless bounds set it.
     */
    private void renderLineChart (final ChartResponse chartResponse) {
        if (chartResponse.metrics != null && chartResponse.metrics.size() > 0) {
            List<Entry> chartMetrics = new ArrayList<Entry>();
            List<Entry> trendMetrics = new ArrayList<Entry>();

            for (ChartResponse.ChartMetric metric: chartResponse.metrics) {
                chartMetrics.add(new Entry(metric.x, metric.y));
                // One goal entry per metric x puts the goal line across the same x range as the
                // data. For example, goal 70 with metrics at x = 1, 2 and 3 gives a flat line at y
                // = 70 from 1 to 3.
                if (chartResponse.goal > 0) {
                    trendMetrics.add(new Entry(metric.x, chartResponse.goal));
                }
            }

            if (chartMetrics.size() > 0) {
                // Entries are sorted ascending by x, so data arriving out of order still joins
                // left to right instead of doubling back.
                Collections.sort(chartMetrics, new EntryXComparator());

                this.hideAllChartsButSelected("LINE");

                LineDataSet chartDataSet = new LineDataSet(chartMetrics,
                        chartResponse.label != null && chartResponse.label.length() > 0 ? chartResponse.label : "");

                if (chartResponse.settings != null
                        && chartResponse.settings.lineColor != null
                        && chartResponse.settings.lineColor.length() > 0) {
                    chartDataSet.setColor(Color.parseColor(chartResponse.settings.lineColor));
                    // Circles take the same colour as the line, so the points match it; without
                    // lineColor both keep the library defaults.
                    chartDataSet.setCircleColor(Color.parseColor(chartResponse.settings.lineColor));
                }
                chartDataSet.setDrawCircleHole(false);


                LineData chartData;
                    // A goal of zero or below gives a chart with the data line alone.
                    if (chartResponse.goal > 0 && trendMetrics.size() > 0) {
                        // The goal line is labelled from settings.goalLabel, or an empty label
                        // when settings or the label is missing or empty.
                        LineDataSet averageDataSet = new LineDataSet(trendMetrics,
                                (chartResponse.settings != null && chartResponse.settings.goalLabel != null && chartResponse.settings.goalLabel.length() > 0)
                                        ? chartResponse.settings.goalLabel : "");

                        if (chartResponse.settings != null
                                && chartResponse.settings.averageLineColor != null
                                && chartResponse.settings.averageLineColor.length() > 0) {
                            averageDataSet.setColor(Color.parseColor(chartResponse.settings.averageLineColor));
                        }
                        // The goal line is drawn as a bare line, with no point markers and no
                        // value text.
                        averageDataSet.setDrawCircleHole(false);
                        averageDataSet.setDrawCircles(false);
                        averageDataSet.setDrawValues(false);

                        chartData = new LineData(chartDataSet, averageDataSet);
                    } else {
                        chartData = new LineData(chartDataSet);
                    }


                    mLineChart.setBackgroundColor(Color.WHITE);
                    mLineChart.getDescription().setEnabled(false);

                    mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                    mLineChart.getXAxis().setTextColor(Color.BLACK);
                    mLineChart.getXAxis().setAxisLineColor(Color.BLACK);

                    // The same axis formatting rules as the bar chart apply: the time format wins
                    // over any prefix or postfix.
                    if (chartResponse.settings != null && chartResponse.settings.xAxisIsTime) {
                        mLineChart.getXAxis().setValueFormatter(dateFormatter);
                    } else if (chartResponse.settings != null && chartResponse.settings.xAxis != null &&
                            (chartResponse.settings.xAxis.prefix != null || chartResponse.settings.xAxis.postfix != null)) {
                        ValueFormatter xAxisFormatter = new ValueFormatter() {
                            @Override
                            public String getFormattedValue(float value) {
                                return (chartResponse.settings.xAxis.prefix != null ? chartResponse.settings.xAxis.prefix : "")
                                        + value + (chartResponse.settings.xAxis.postfix != null ? chartResponse.settings.xAxis.postfix : "");
                            }
                        };
                        mLineChart.getXAxis().setValueFormatter(xAxisFormatter);
                    }

                    mLineChart.getAxisLeft().setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                    mLineChart.getAxisLeft().setTextColor(Color.BLACK);
                    mLineChart.getAxisLeft().setAxisLineColor(Color.BLACK);

                    mLineChart.getAxisRight().setEnabled(false);

                    if (chartResponse.settings != null && chartResponse.settings.yAxis != null &&
                            (chartResponse.settings.yAxis.prefix != null || chartResponse.settings.yAxis.postfix != null)) {
                        ValueFormatter valueFormatter = new ValueFormatter() {
                            @Override
                            public String getFormattedValue(float value) {
                                return (chartResponse.settings.yAxis.prefix != null ? chartResponse.settings.yAxis.prefix  : "")
                                        + value + (chartResponse.settings.yAxis.postfix != null ? chartResponse.settings.yAxis.postfix : "");
                            }
                        };
                        mLineChart.getAxisLeft().setValueFormatter(valueFormatter);
                    }

                    // There is no zero floor here, so an unset bound leaves that end of the axis
                    // to the library.
                    if (chartResponse.settings != null && chartResponse.settings.bounds != null) {
                        if (chartResponse.settings.bounds.min != -99999) {
                            mLineChart.getAxisLeft().setAxisMinimum(chartResponse.settings.bounds.min);
                        }
                        if (chartResponse.settings.bounds.max != -99999) {
                            mLineChart.getAxisLeft().setAxisMaximum(chartResponse.settings.bounds.max);
                        }
                    }

                    mLineChart.animate();
                    mLineChart.setVisibility(View.VISIBLE);
                    mLineChart.setData(chartData);
                    mLineChart.invalidate();
            }
        }
    }

    /**
     * Scans every network the ConnectivityManager knows and returns true if any Wi-Fi or mobile
     * network is connected. Networks of other types never count, and an empty network list gives
     * false.
     */
    private boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWiFi = false;
        boolean isMobileData = false;

        Network[] networkArray = cm.getAllNetworks();
        for(Network network : networkArray) {
            NetworkInfo netInfo = cm.getNetworkInfo(network);

            if (netInfo != null) {

                // The OR-assign keeps a true once found, so a later disconnected network of the
                // same type cannot reset it.
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    isWiFi |= netInfo.isConnected();

                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    isMobileData |= netInfo.isConnected();
            }
        }

        return isWiFi || isMobileData;
    }


    /**
     * Fetches the chart data with a blocking Retrofit call on the AsyncTask worker thread. It then
     * passes the result, possibly null, to the enclosing question's renderChart on the main
     * thread.
     */
    private class BackgroundChartRequest extends AsyncTask<Question, Void, ChartResponse> {
        /**
         * Stays null unless a successful response with a non-null body arrives, so every failure
         * path returns null.
         */
        private ChartResponse mChartResponse;
        /**
         * Held weakly so the pending task does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;

        private BackgroundChartRequest(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Reads only the first question passed to execute. The access token from UserController
         * goes with a request that carries just the variableId.
         */
        @Override
        protected ChartResponse doInBackground(Question... thisQuestions) {
            Context context = contextRef.get();
            Question thisQuestion = thisQuestions[0];
            if (thisQuestion != null &&
                    thisQuestion.variableId != null &&
                    thisQuestion.variableId.length() > 0) {
                ChartVariableRequest chartRequest = new ChartVariableRequest();
                chartRequest.variableId = thisQuestion.variableId;
                Call<ChartResponse> theApi = RenraRiaRestServiceProvider.getRestService().requestChartData(UserController.getInstance(context).getAccessToken(), chartRequest);

                try {
                    // execute blocks until the server answers or I/O fails; this is allowed
                    // because doInBackground runs off the main thread.
                    Response<ChartResponse> serverResponse = theApi.execute();
                    if (serverResponse.isSuccessful()) {
                        ChartResponse chartResponse = serverResponse.body();

                        if (chartResponse != null) {
                            mChartResponse = chartResponse;
                        }
                    }
                } catch (IOException e) {
                    // A network failure is printed and the task continues, returning null so
                    // nothing is rendered.
                    e.printStackTrace();
                }
            }

            return mChartResponse;
        }

        /**
         * Runs on the main thread, where the chart views may be changed; the parameter shadows the
         * field, but both hold the same value.
         */
        @Override
        protected void onPostExecute(ChartResponse mChartResponse) {
            renderChart(mChartResponse);
        }
    }

    /**
     * The base class is called first to handle the attachment arguments, and the answer returned
     * is then the fixed boolean one.
     */
    @Override
    public QuestionAnswer getAnswer(String localAttachPath, String originalAttachPath,
                                    int currentAttachmentAngle, boolean hasAttachment) {
        super.getAnswer(localAttachPath, originalAttachPath, currentAttachmentAngle, hasAttachment);

        return getResponse();
    }

}

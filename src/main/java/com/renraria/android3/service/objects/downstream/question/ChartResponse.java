package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;
import java.util.List;

/**
 * Chart definition and data points; every nested type is Serializable so the whole graph can be
 * serialized together.
 */
public class ChartResponse implements Serializable {

  public String chartType;

  public int goal;
  public String label;

  public ChartSettings settings;

  public List<ChartMetric> metrics;

  /**
   * Only label and value are used for list data, only x and y for scatterplots.
   */
  public static class ChartMetric implements Serializable {

    public String label; // Label for when data is a list
    public float value; // Value for when data is a list
    public float x; // X value for when data is scatterplot
    public float y; // Y value for when data is scatterplot
  }

  /**
   * Display options for a chart; colours are kept as strings.
   */
  public static class ChartSettings implements Serializable{
    public boolean xAxisIsTime;
    public XAxisSettings xAxis;
    public YAxisSettings yAxis;
    public ChartUnitSettings units;
    public ChartBounds bounds;

    public String lineColor;
    public String barColor;
    public String scatterColor;
    public String averageLineColor;
    public String goalLabel;
  }

  public static class XAxisSettings implements Serializable {
    public String prefix;
    public String postfix;
  }

  public static class YAxisSettings implements Serializable {
    public String prefix;
    public String postfix;
  }

  public static class ChartUnitSettings implements Serializable {
    public float major;
  }

  /**
   * Axis range limits for the chart.
   */
  public static class ChartBounds implements Serializable {
    public float min;
    public float max;
  }
}

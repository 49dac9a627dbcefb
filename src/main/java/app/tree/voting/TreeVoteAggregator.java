/*
 * Classifies a FrameSeries by majority vote. Each frame is walked as a decision tree to one leaf,
 * the leaf indexes are counted, and the leaf value arrays are averaged over the frames. The
 * returned vector carries the index with the most votes, with ties going to the lowest index,
 * together with the averaged values.
 */
package app.tree.voting;

import app.activity.model.FeatureFrame;
import app.activity.model.FeatureVector;
import app.activity.model.FrameSeries;
import app.activity.model.SensorFeatures;

public class TreeVoteAggregator
{
	public static FeatureVector predict(FrameSeries aggregations, double[] sums)
	{
		int sensorCount = aggregations.getSensorType();
		int size = aggregations.getFrameList().size();
		double[] activityFrequencySums = new double[sensorCount];
		double[] activityFrequencies = new double[sensorCount];
		int activityIndex = -1;
		double max = 0.0;

		for (int i = 0; i < size; ++i) {
			FeatureVector res = TreeVoteAggregator.traverse((FeatureFrame)aggregations.getFrameList().get(i), 0, sums);
			++activityFrequencySums[res.getIndex()];
			// Dividing each term by size gives the mean; for example, two frames with values [1,0]
			// and [0,1] yield [0.5,0.5].
			for (int j = 0; j < sensorCount; ++j)
				activityFrequencies[j] += res.getValues()[j] / size;
		}

		// Strict > keeps the first maximum, so counts [2,3,3] pick index 1. With no frames every
		// count is 0 and index 0 is chosen.
		for (int i = 0; i < sensorCount; i++) {
			double d = activityFrequencySums[i];
			if ((activityIndex == -1) || (d > max)) {
				max = d;
				activityIndex = i;
			}
		}

		FeatureVector vec2 = new FeatureVector(activityIndex, activityFrequencies);
		vec2.setValues(activityFrequencies);
	    vec2.setIndex(activityIndex);
	    vec2.setLength(sensorCount);
		return vec2;
	}

	/**
	 * Starts at node 0. A valid node is a leaf; otherwise sums at windowStart is compared with
	 * energy, and the walk moves to index windowCount when the sum is smaller, else to windowEnd.
	 */
	static FeatureVector traverse(FeatureFrame feature, int index, double[] sums)
	{
		SensorFeatures aggregation = (SensorFeatures)feature.getFeatureList().get(index);
	    if (aggregation.isValid())
	      return new FeatureVector(aggregation.getActivityId(), aggregation.getFeatures());
	    if (sums[aggregation.getWindowStart()] < aggregation.getEnergy())
	      return traverse(feature, aggregation.getWindowCount(), sums);
	    return traverse(feature, aggregation.getWindowEnd(), sums);
	}
}

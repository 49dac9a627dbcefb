/*
 * Turns windows of sensor samples into smoothed probabilities for four activities. start() picks
 * the feature set from the available sensors and creates a handler. reset() posts message 0 to
 * that handler, which clears the prediction history and loads the tree-vote model once. classify()
 * returns null until that model exists. After that it computes features, gets the model's class
 * probabilities and averages them geometrically over the last three calls.
 */
package app.activity;

import app.location.json.JsonStreamReader;
import app.location.engine.ServiceProvider;
import app.location.activity.io.ModelInputStream;
import app.activity.model.FrameSeries;
import app.tree.voting.TreeVoteAggregator;
import app.location.data.SensorDataService;
import app.location.event.SensorDataArray;
import app.location.runner.MessageHandler;
import app.motion.stats.MotionStatistics;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActivityClassifier {
	/**
	 * Log-probability vectors of the most recent predictions, oldest first. classify caps it at
	 * three entries, and every model-load message clears it.
	 */
	ArrayList<double[]> sampleHistory;
	/**
	 * Stays null until the handler loads it. classify returns null while it is null, including
	 * after a failed load.
	 */
	FrameSeries model;
	/**
	 * Set in start; it selects both the model resource and the 8- or 18-entry feature set.
	 */
	boolean extendedFeatures;
	
	ModelLoadHandler handler;
	static class ModelLoadHandler extends MessageHandler {
		ActivityClassifier recognizer;

		ModelLoadHandler(ActivityClassifier activityRecognition,
				ServiceProvider aServiceProvider) {
			super(aServiceProvider, "ActivityRecognitionHandler");
			recognizer = activityRecognition;
		}
		
		@Override
		protected void handle(int what, Object aUserData) {
			final ActivityClassifier recognizer = this.recognizer;
			if (recognizer == null)
				return;

			switch (what) {
			case 0: /* LOAD_MODEL */
				ArrayList<double[]> sampleHistory = recognizer.sampleHistory;
				if (sampleHistory != null) {
					sampleHistory.clear();
					
					// Only the first load reads the resource; later resets just clear the history.
					if (recognizer.model == null) {
						JsonStreamReader reader = null;
						ModelInputStream inputStream = null;
						
						try {
							try {
								inputStream = new ModelInputStream(recognizer.getClass().getResourceAsStream(
										recognizer.extendedFeatures ? "/models/arm.bin" : "/models/armao.bin"), false);
								reader = new JsonStreamReader(new InputStreamReader(
										inputStream));
								recognizer.model = EngineUtils.readActivityData(reader);
							}
							finally {
								if (reader != null)
									reader.close();
								
								if (inputStream != null)
									inputStream.close();
							}
						}
						catch (Exception e) {
							// A load failure is logged and swallowed, which leaves model null, so
							// classify keeps returning null.
							e.printStackTrace();
							Logger2.log("ActivityRecognition", e);
						}
					}
				}
				
				break;
			}
		}		
	}

	public ActivityClassifier() {
		sampleHistory = new ArrayList<double[]>();
	}

	public final void start(ActivityServiceConfig aConfig) {
		SensorDataService sensorDataService = aConfig.getSensorDataService();
        // Extended features need both the first and the third sensor; otherwise only the first
        // sensor's statistics are used.
        extendedFeatures = sensorDataService.hasFirstSensor() && sensorDataService.hasThirdSensor();
        
		handler = new ModelLoadHandler(this, aConfig);
	}

	/**
	 * Returns null when the model is not loaded or aData1 has fewer than three samples. In
	 * extended mode it also returns null when aData3 is null or short; otherwise aData3 is
	 * ignored.
	 */
	public double[] classify(SensorDataArray aData1, SensorDataArray aData3) {
		FrameSeries model = this.model;
		ArrayList<double[]> sampleHistory = this.sampleHistory;
		if (model == null || sampleHistory == null)
			return null;
		
		int size1 = aData1.size();
		if (size1 < 3)
			return null;
		
		if (extendedFeatures && (aData3 == null || aData3.size() < 3))
			return null;

		int numSamples = 3;

		double[] features;
		if (!extendedFeatures)
		{
			features = new double[8];
			features[0] = MotionStatistics.axisCorrelationEntropy(aData1);
			features[1] = MotionStatistics.magnitudeStdDev(aData1);
			features[2] = MotionStatistics.minMagnitude(aData1);
			features[3] = MotionStatistics.meanMagnitude(aData1);
			features[4] = MotionStatistics.maxMagnitude(aData1);
			features[5] = MotionStatistics.weightedMeanMagnitude(aData1);
			features[6] = MotionStatistics.resultantEntropy(aData1);
			features[7] = MotionStatistics.successiveCorrelationEntropy(aData1);
		}
		else
		{			
			// Entries 0 to 7 repeat the basic set. Entries 8 to 17 add the third sensor's
			// statistics, including its three mean-axis components.
			features = new double[18];
			features[0] = MotionStatistics.axisCorrelationEntropy(aData1);
			features[1] = MotionStatistics.magnitudeStdDev(aData1);
			features[2] = MotionStatistics.minMagnitude(aData1);
			features[3] = MotionStatistics.meanMagnitude(aData1);
			features[4] = MotionStatistics.maxMagnitude(aData1);
			features[5] = MotionStatistics.weightedMeanMagnitude(aData1);
			features[6] = MotionStatistics.resultantEntropy(aData1);
			features[7] = MotionStatistics.successiveCorrelationEntropy(aData1);
			features[8] = MotionStatistics.axisCorrelationEntropy(aData3);
			double[] meanVector = MotionStatistics.meanVector(aData3);
			features[9] = meanVector[0];
			features[10] = meanVector[1];
			features[11] = meanVector[2];
			features[12] = MotionStatistics.magnitudeStdDev(aData3);
			features[13] = MotionStatistics.minMagnitude(aData3);
			features[14] = MotionStatistics.meanMagnitude(aData3);
			features[15] = MotionStatistics.maxMagnitude(aData3);
			features[16] = MotionStatistics.resultantEntropy(aData3);
			features[17] = MotionStatistics.successiveCorrelationEntropy(aData3);
		}
		
		double[] data  = TreeVoteAggregator.predict(model, features).getValues();
		double[] logData = new double[data.length];
		// Adding 1e-10 to each probability keeps the log finite when a class gets zero votes:
		// log(0 + 1e-10) is about -23.
		double eps = 1e-10;
		
		for (int i = 0; i < data.length; i++)
			logData[i] = data[i] + eps;
		
		for (int i = 0; i < logData.length; i++)
			logData[i] = Math.log(logData[i]);
		
		// Appends the newest prediction and drops from the front, so with a window of 3 the fourth
		// call evicts the first call's vector.
		sampleHistory.add(logData);
		while (sampleHistory.size() > numSamples)
			sampleHistory.remove(0);
		
		// probs starts as zeros and only seeds sum; each pass replaces sum with a new array, so
		// probs is untouched until filled below. Its length 4 means every prediction must have
		// four entries, or the length check throws.
		double[] probs = new double[4];
		double[] sum = probs;
		
		// geometric mean of the recent predictions, computed in log space
		for (int i = 0; i < sampleHistory.size(); ++i) {
			double[] x = sampleHistory.get(i);
			double[] y = sum;
			if (y.length != x.length) {
				throw new IllegalArgumentException(
						"x and y are not the same length");
			}
			double[] result = new double[y.length];
			for (int j = 0; j < y.length; ++j) {
				result[j] = y[j] + x[j];
			}
			sum = result;
		}
		// Dividing the summed logs by the count and exponentiating gives a per-class geometric
		// mean. For example, 0.8 and 0.2 for one class give exp((ln 0.8 + ln 0.2) / 2) = 0.4.
		double countDouble = sampleHistory.size();
		boolean isZero = (countDouble == 0.0D);
		double[] probsAvgLog = new double[sum.length];
		
		for (int i = 0; i < sum.length; i++)
			probsAvgLog[i] = sum[i] / (isZero ? 1.0e-10D : countDouble);		
		
		double[] probsAvg = new double[probsAvgLog.length];
		
		for (int i = 0; i < probsAvgLog.length; i++)
			probsAvg[i] = Math.exp(probsAvgLog[i]);
		
		// Geometric means need not sum to one, so they are normalized before being placed by
		// ActivityType code.
		probsAvg = EngineUtils.normalize(probsAvg);
		// in vehicle [0]
		// on foot [1]
		// still [2]
		// tilting [3]
		probs[ActivityType.IN_VEHICLE.getValue()] = probsAvg[0];
		probs[ActivityType.ON_FOOT.getValue()] = probsAvg[1];
		probs[ActivityType.STILL.getValue()] = probsAvg[2];
		probs[ActivityType.TILTING.getValue()] = probsAvg[3];
		probs = EngineUtils.normalize(probs);
		
		return probs;
	}

	public void reset() {
        MessageHandler handler = this.handler;		
		if (handler != null)
			handler.post(0 /* LOAD_MODEL */, null);
	}
}

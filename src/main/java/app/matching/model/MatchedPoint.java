/*
 * Candidate placement of a sample on a road segment, chained to the previous candidate. Distances
 * to the sample and to the segment's end nodes come from the haversine helper on first request and
 * are cached in nullable fields. Equality, hashing and printing go through a PathKey built from
 * the segment key, so a segment must be set first. Sample-derived values fall back to 0 when no
 * sample is attached.
 */
package app.matching.model;

import com.draradex.locationengine.apklib.util.EngineUtils;

public class MatchedPoint extends LatLng
{
    private Segment mSegment;
    private Double mDistance;
    private Double mSegmentOffset;
    private MatchedPoint mPrevious;
    private PathKey mPathKey;
    /**
     * Null means not yet computed. Like mSampleCost, once filled these keep their value even if
     * setSegment or setSample is called later.
     */
    private Double mStartCost;
    private Double mEndCost;

    private Double mSampleCost;
    private SamplePoint mSamplePoint; // capture point
    private Route mRoute; // running path of nodes

    /**
     * True when this match is on the same segment as the previous one and its distance to the
     * segment's start has not shrunk by one or more. With a previous start cost of 50, a cost of
     * 49.5 gives delta -0.5 and counts, while 48 gives -2 and does not.
     */
    public boolean isContinuation()
    {
        if (mPrevious != null)
        {
            if (mSegment != null && mSegment.equals(mPrevious.mSegment)) {
                double cost = getStartCost();
                double cost2 = mPrevious.getStartCost();
                double delta = cost - cost2;
                if (delta > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public MatchedPoint(double latitudeRad, double longitudeRad)
    {
        super(latitudeRad, longitudeRad);
    }

    /**
     * Coordinates come from the sample through the LatLng constructor, and the sample is kept for
     * the time, speed, bearing and accuracy getters.
     */
    public MatchedPoint(SamplePoint sample)
    {
        super(sample);
        mSamplePoint = sample;
    }

    public void setPrevious(MatchedPoint previous)
    {
        mPrevious = previous;
    }

    public void setPath(Route path)
    {
        mRoute = path;
    }

    public void setSample(SamplePoint sample)
    {
        mSamplePoint = sample;
    }

    public void setSegment(Segment segment)
    {
        mSegment = segment;
    }

    public void setSegmentOffset(Double segmentOffset)
    {
        mSegmentOffset = segmentOffset;
    }

    public void setDistance(Double distance)
    {
        mDistance = distance;
    }

    public double getAltitude()
    {
        if (mSamplePoint != null)
        {
            return mSamplePoint.getAltitude();
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof MatchedPoint == false)
        {
            return false;
        }

        MatchedPoint match = (MatchedPoint) obj;

        // Position and sample are ignored: matches on segments with the same key are equal, which
        // is consistent with hashCode.
        return getKey().equals(match.getKey());
    }

    /**
     * Returns radians, not degrees.
     */
    public double getBearing()
    {
        if (mSamplePoint != null)
        {
            return mSamplePoint.getBearingRad();
        }
        return 0;
    }

    public Double getSampleCost()
    {
        if (mSampleCost == null && mSamplePoint != null)
        {
            mSampleCost = EngineUtils.haversineDistance(this, mSamplePoint);
        }
        return mSampleCost;
    }

    public Double getStartCost()
    {
        if (mStartCost == null && mSegment != null)
        {
            // cost from this point to the start node of the segment
            mStartCost = EngineUtils.haversineDistance(this, mSegment.getStartNode());
        }
        return mStartCost;
    }


    @Override
    public int hashCode()
    {
        return getKey().hashCode();
    }

    public Double getEndCost()
    {
        if (mEndCost == null && mSegment != null)
        {
            // cost from this point to the end node of the segment
            mEndCost = EngineUtils.haversineDistance(this, mSegment.getEndNode());
        }
        return mEndCost;
    }

    public Double getTimeDelta()
    {
        // Seconds between the two samples' timestamps, raised to at least 1 so callers can divide
        // by it: 10.0 and 10.4 give 0.4, which is returned as 1. Returns null when there is no
        // previous match.
        if (mPrevious != null)
        {
            double time = getTimestamp();
            double time2 = mPrevious.getTimestamp();
            double delta = time - time2;
            return Math.max(1, delta);
        }
        return null;
    }

    public Double getSegmentOffset()
    {
        return mSegmentOffset;
    }


    public long getElapsedRealtimeNanos()
    {
        if (mSamplePoint != null)
        {
            return mSamplePoint.getElapsedRealtimeNanos();
        }
        return 0;
    }

    public PathKey getKey()
    {
        // Built once from the segment key and then reused. It stays null while no segment is set.
        if (mPathKey == null && mSegment != null)
        {
            mPathKey = new PathKey(mSegment.getKey());
        }

        return mPathKey;
    }

    public Double getDistance()
    {
        return mDistance;
    }

    public MatchedPoint getPrevious()
    {
        return mPrevious;
    }

    public Route getPath()
    {
        return mRoute;
    }

    public SamplePoint getSample()
    {
        return mSamplePoint;
    }

    public Segment getSegment()
    {
        return mSegment;
    }

    public double getSpeed()
    {
        if (mSamplePoint != null)
        {
            return mSamplePoint.getSpeed();
        }
        return 0;
    }

    public double getTimestamp()
    {
        if (mSamplePoint != null)
        {
            return mSamplePoint.getTimestampSec();
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return getKey().toString();
    }

    public boolean isBeyondAccuracy()
    {
        // Flags a match whose distance from its sample exceeds the sample's accuracy, so 25
        // against an accuracy of 20 returns true. Without a sample the match is never flagged.
        boolean isbad = false;
        if (mSamplePoint != null)
        {
            double cost = getSampleCost();
            if (cost > mSamplePoint.getAccuracy())
            {
                isbad = true;
            }
        }
        return isbad;
    }


}

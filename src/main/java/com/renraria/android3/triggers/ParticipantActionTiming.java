/*
 * Plain data holder for a timing description: a type string, one nested object each for organic,
 * interval and random timing, and flat fields for a time with an offset. None of the classes here
 * has logic, so callers decide which block the type string selects and read it directly.
 */
package com.renraria.android3.triggers;

public class ParticipantActionTiming
{
    public String type;

    /*package*/ static class UnitDuration {
        /**
         * Units paired with an amount, the same int and String shape that
         * Trigger.valueUnitsToSeconds takes.
         */
        public String units;
        public int value;
    }

    // --------------------------- //
    // ------- ORGANIC --------- //
    // --------------------------- //
    /*package*/ static class OrganicTiming {
        public String refType;
        public String refId;
    }
    public OrganicTiming organic;

    // --------------------------- //
    // ------- INTERVAL --------- //
    // --------------------------- //
    /*package*/ static class IntervalTiming {
        public UnitDuration delay;
        public UnitDuration period;
        public UnitDuration duration;
        public Action stopCondition;
    }
    public IntervalTiming interval;

    // --------------------------- //
    // ------- RANDOM --------- //
    // --------------------------- //
    /*package*/ static class RandomTiming {
        public String subType;

        public long count;
        public long minIntValue;

        public String minIntUnits;

        public String start;
        public String end;
    }
    public RandomTiming random;

    // --------------------------- //
    // --------- TIME ---------- //
    // --------------------------- //
    public String time;
    public int offsetValue;
    public String offsetUnits;

}

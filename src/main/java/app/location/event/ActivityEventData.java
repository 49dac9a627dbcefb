/*
 * Mutable, serializable record of one activity event: two flags mark entering or exiting, and
 * eight flags name the kind of activity. Every flag starts false through the empty constructor and
 * is changed only by its own setter. Only toString reads the flags back.
 */
package app.location.event;

import java.io.Serializable;

/** Holds events from the activity API. */
public class ActivityEventData implements Serializable {
    /**
     * Enter and exit are set independently of each other, so both or neither may be true.
     */
    private boolean enter;
    private boolean exit;

    /**
     * Each activity kind has its own setter, so more than one kind can be true at once.
     */
    private boolean inVehicle;
    private boolean onBicycle;
    private boolean onFoot;
    private boolean running;
    private boolean still;
    private boolean tilting;
    private boolean unknown;
    private boolean walking;

    public ActivityEventData() {
    }

    public void setEnter(boolean enter) {
        this.enter = enter;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    public void setInVehicle(boolean inVehicle) {
        this.inVehicle = inVehicle;
    }

    public void setOnBicycle(boolean onBicycle) {
        this.onBicycle = onBicycle;
    }

    public void setOnFoot(boolean onFoot) {
        this.onFoot = onFoot;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setStill(boolean still) {
        this.still = still;
    }

    public void setTilting(boolean tilting) {
        this.tilting = tilting;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

    public void setWalking(boolean walking) {
        this.walking = walking;
    }

    @Override
    public String toString() {
        // Prints the activity kinds first and the enter and exit flags last, under the label
        // ModelActivityTransitionEventData.
        return "ModelActivityTransitionEventData{" +
                "inVehicle=" + inVehicle +
                ", onBicycle=" + onBicycle +
                ", onFoot=" + onFoot +
                ", running=" + running +
                ", still=" + still +
                ", tilting=" + tilting +
                ", unknown=" + unknown +
                ", walking=" + walking +
                ", enter=" + enter +
                ", exit=" + exit +
                '}';
    }
}

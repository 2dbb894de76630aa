package se.sics.tasim.props;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the start of a game day.
 */
public class SimulationStatus implements Transportable {
    private final int currentDate;

    public SimulationStatus(int currentDate) {
        this.currentDate = currentDate;
    }

    public int getCurrentDate() {
        return currentDate;
    }
}

package se.sics.tasim.props;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the game's id and length.
 */
public class StartInfo implements Transportable {
    private final int simulationID;
    private final int numberOfDays;

    public StartInfo(int simulationID, int numberOfDays) {
        this.simulationID = simulationID;
        this.numberOfDays = numberOfDays;
    }

    public int getSimulationID() {
        return simulationID;
    }

    public int getNumberOfDays() {
        return numberOfDays;
    }
}

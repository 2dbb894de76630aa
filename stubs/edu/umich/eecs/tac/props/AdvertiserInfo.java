package edu.umich.eecs.tac.props;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the agent's own setup for the game.
 */
public class AdvertiserInfo implements Transportable {
    private final String advertiserId;
    private final String publisherId;
    private final int distributionCapacity;
    private final int distributionWindow;
    private final double distributionCapacityDiscounter;
    private final String manufacturerSpecialty;
    private final String componentSpecialty;

    public AdvertiserInfo(String advertiserId, String publisherId, int distributionCapacity,
            int distributionWindow, double distributionCapacityDiscounter,
            String manufacturerSpecialty, String componentSpecialty) {
        this.advertiserId = advertiserId;
        this.publisherId = publisherId;
        this.distributionCapacity = distributionCapacity;
        this.distributionWindow = distributionWindow;
        this.distributionCapacityDiscounter = distributionCapacityDiscounter;
        this.manufacturerSpecialty = manufacturerSpecialty;
        this.componentSpecialty = componentSpecialty;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public int getDistributionCapacity() {
        return distributionCapacity;
    }

    public int getDistributionWindow() {
        return distributionWindow;
    }

    public double getDistributionCapacityDiscounter() {
        return distributionCapacityDiscounter;
    }

    public String getManufacturerSpecialty() {
        return manufacturerSpecialty;
    }

    public String getComponentSpecialty() {
        return componentSpecialty;
    }
}

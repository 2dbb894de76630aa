package edu.umich.eecs.tac.props;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the publisher's squashing parameter.
 */
public class PublisherInfo implements Transportable {
    private final double squashingParameter;

    public PublisherInfo(double squashingParameter) {
        this.squashingParameter = squashingParameter;
    }

    public double getSquashingParameter() {
        return squashingParameter;
    }
}

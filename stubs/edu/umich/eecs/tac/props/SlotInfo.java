package edu.umich.eecs.tac.props;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the auction's promoted slots.
 */
public class SlotInfo implements Transportable {
    private final int promotedSlots;

    public SlotInfo(int promotedSlots) {
        this.promotedSlots = promotedSlots;
    }

    public int getPromotedSlots() {
        return promotedSlots;
    }
}

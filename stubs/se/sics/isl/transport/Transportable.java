package se.sics.isl.transport;

/**
 * Stand-in for the game host's API, which cannot be had here: marks what a message can carry.
 */
public interface Transportable {
}

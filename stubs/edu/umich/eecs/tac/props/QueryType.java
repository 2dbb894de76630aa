package edu.umich.eecs.tac.props;

/**
 * Stand-in for the game host's API, which cannot be had here: a query's focus level, by how many of its parts are set.
 */
public enum QueryType {
    FOCUS_LEVEL_ZERO, FOCUS_LEVEL_ONE, FOCUS_LEVEL_TWO
}

package edu.umich.eecs.tac.props;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the agent's daily bank statement. The agent only notes its arrival.
 */
public class BankStatus implements Transportable {
}

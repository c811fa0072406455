package com.cyvotor.program;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's program phases. The engine reports each phase it reaches through
 * {@link #onPhaseReached(int)}; Java code waits for a phase with {@link #waitForPhase}.
 */
public class ProgramPhases {

	public enum Phase { STARTUP, INTROSCREEN, RUNNING, NO_MORE_INPUT }

	private static final ProgramPhases sInstance = new ProgramPhases();

	private Phase mPhase = null;
	private final List<Phase> mWaitPhases = new ArrayList<Phase>();
	private final List<Runnable> mWaitActions = new ArrayList<Runnable>();

	public static ProgramPhases getInstance() {
		return sInstance;
	}

	/**
	 * Runs action once the engine reaches phase, at once when it already has; never blocks. Every
	 * caller passes false for the second argument.
	 */
	public void waitForPhase(Phase phase, boolean blocking, Runnable action) {
		synchronized (this) {
			if (mPhase == null || mPhase.ordinal() < phase.ordinal()) {
				mWaitPhases.add(phase);
				mWaitActions.add(action);
				return;
			}
		}
		action.run();
	}

	/**
	 * Called by the engine when it reaches the phase of this ordinal. Once NO_MORE_INPUT is handled
	 * the run has ended, and the next run reaches its phases anew.
	 */
	public static void onPhaseReached(int phase) {
		sInstance.setPhase(Phase.values()[phase]);
	}

	private void setPhase(Phase phase) {
		List<Runnable> due = new ArrayList<Runnable>();
		synchronized (this) {
			mPhase = phase;
			for (int i = mWaitPhases.size() - 1; i >= 0; i--) {
				if (mWaitPhases.get(i).ordinal() <= phase.ordinal()) {
					mWaitPhases.remove(i);
					due.add(0, mWaitActions.remove(i));
				}
			}
		}
		for (Runnable action : due) {
			action.run();
		}
		if (phase == Phase.NO_MORE_INPUT) {
			synchronized (this) {
				mPhase = null;
			}
		}
	}
}

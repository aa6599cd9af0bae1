/*
 * Holds a master transition and its slaves back until every one of them has reported ready, keyed
 * by model ID. Each onTransitionReady call moves its transition from the not-ready map to the
 * ready list. The call that empties the map tells every ready transition onExternalReady.
 */
package com.evbetia.player.ui.transition;

import java.util.ArrayList;
import java.util.HashMap;

public class TransitionMasterSlaveSync implements ITransitionMasterSlaveSync {

	private final HashMap<String, IPresenterTransition> notReadyTransitionMap = new HashMap<>();
	private ArrayList<IPresenterTransition> readyTransitions = new ArrayList<>();

	public TransitionMasterSlaveSync(ITransitionMasterSlave transitionMaster, ArrayList<ITransitionMasterSlave> transitionSlaves) {
		for (ITransitionMasterSlave transitionSlave : transitionSlaves) {
			notReadyTransitionMap.put(transitionSlave.getModelId(), transitionSlave.getTransition());
		}
		// Master is put last, so a slave with the same model ID is overwritten by it.
		notReadyTransitionMap.put(transitionMaster.getModelId(), transitionMaster.getTransition());
	}

	@Override
	public void onTransitionReady(String modelId) {
		boolean fireReady = false;
		synchronized (this.notReadyTransitionMap) {
			IPresenterTransition transition = this.notReadyTransitionMap.remove(modelId);
			if (transition != null) {
				readyTransitions.add(transition);
			}
			// Unknown or repeated IDs remove nothing, so the group fires at most once; the
			// callbacks then run outside the lock.
			if (transition != null && notReadyTransitionMap.isEmpty()) {
				fireReady = true;
			}
		}

		if (fireReady) {
			for (IPresenterTransition readyTransition : readyTransitions) {
				readyTransition.onExternalReady();
			}
		}
	}
}

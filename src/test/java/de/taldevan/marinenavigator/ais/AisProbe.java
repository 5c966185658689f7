package de.taldevan.marinenavigator.ais;

import java.util.List;
import java.util.Map;

/** Lets the app's tests see what AisFragment keeps for AisView. */
public class AisProbe {

	public static Map<Integer, VesselTrack> targets(AisFragment fragment) {
		return fragment.targets;
	}

	public static List<AisFragment.CollisionResult> collisions(AisFragment fragment) {
		return fragment.collisionResults;
	}

	/** Whether the fragment still has its chart refresh queued. */
	public static boolean refreshing(AisFragment fragment) {
		return fragment.handler.hasMessagesOrCallbacks();
	}
}

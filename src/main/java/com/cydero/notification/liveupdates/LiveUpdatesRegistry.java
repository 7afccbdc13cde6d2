package com.cydero.notification.liveupdates;

import androidx.annotation.NonNull;

/**
 * Registry of the Live Update template ids.
 */
public class LiveUpdatesRegistry {
	@NonNull
	private static final String[] templateIds = {"RaceCupV5", "RaceCupV4"};

	@NonNull
	public static String[] getRegisteredTemplateIds() {
		// Returns the backing array itself, so callers must not modify it.
		return templateIds;
	}
	
}

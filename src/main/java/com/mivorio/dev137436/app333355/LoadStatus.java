package com.mivorio.dev137436.app333355;

/**
 * The playlist manager's progress, kept in its preferences under the constant's name.
 */
public enum LoadStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

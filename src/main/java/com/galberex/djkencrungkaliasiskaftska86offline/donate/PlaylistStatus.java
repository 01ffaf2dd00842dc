package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * State of the last PlaylistManager action. The names are persisted and read back with valueOf,
 * so they must not be renamed.
 */
public enum PlaylistStatus {
	/**
	 * Only the names are stored, not the ordinals, so new values may go anywhere.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

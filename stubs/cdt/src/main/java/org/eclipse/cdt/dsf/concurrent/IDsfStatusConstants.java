/*
 * Stand-in for CDT's DSF status codes used in request monitor statuses.
 */
package org.eclipse.cdt.dsf.concurrent;

public interface IDsfStatusConstants {
	/** The request is not valid in the current state (e.g. the executor or connection is down). */
	int INVALID_STATE = 10001;
	/** The request is not supported by the service. */
	int NOT_SUPPORTED = 10003;
	/** The request failed in the service or backend. */
	int REQUEST_FAILED = 10004;
	/** An internal error of the service. */
	int INTERNAL_ERROR = 10005;
	/** The request handle (context) is not valid. */
	int INVALID_HANDLE = 10002;
}

/*
 * A unit of work that BackgroundOrchestrator runs on a background thread.
 */
package com.drabeza.android.potsdam.business.background;

public interface BackgroundTask {
	void async();
}

/*
 * Callback with two completion forms: one bare, one carrying a Response.
 */
package com.evdadex;

import com.evdadex.model.Response;

public interface CompletionCallback {
	void onCompletion();

	void onCompletion(Response result);
}

/*
 * Reports how a compression run ended back to the waiting worker.
 */
package com.renraria.android3.service;

interface VideoCompressionCallback {
	void onSuccess();
	void onError();
	void onStop();
}

/*
 * Callback interface that the configurator notifies after its options change.
 */
package com.valtenor.sdk;

interface ConfigListener {
	void onOptionsChanged();
}

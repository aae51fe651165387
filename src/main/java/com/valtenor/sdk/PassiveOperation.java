package com.valtenor.sdk;

/**
 * An operation with no work. cancel returns at once.
 */
class PassiveOperation extends BCOperation {

	public PassiveOperation() {}

    @Override
    void cancel() {
        // do nothing
    }
}

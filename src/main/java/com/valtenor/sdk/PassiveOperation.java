package com.valtenor.sdk;

/**
 * An operation with no work. execute returns at once.
 */
class PassiveOperation extends BCOperation {

	public PassiveOperation() {}

    @Override
    void execute() {
        // do nothing
    }
}

package com.valtenor.sdk;

/**
 *	NOTE: This class is used internally by the SDK and is not needed to be used directly.
 */
class BCPeripheralCommand {

    /**
     * Each state carries an explicit value from 0 to 3 that is separate from its ordinal, so
     * reordering the constants leaves getValue() unchanged.
     */
    public enum BCPeripheralCommandState {
    	/**
    	 *	Unknown command state
    	 */
    	BC_PERIPHERAL_COMMAND_STATE_UNKNOWN("Unknown", 0),
	
    	/**
    	 *	Command is ready
    	 */
    	BC_PERIPHERAL_COMMAND_STATE_READY("Ready", 1),
	
    	/**
    	 *	Command is executing
    	 */
    	BC_PERIPHERAL_COMMAND_STATE_EXECUTING("Executing", 2),
	
    	/**
    	 *	Command is finished
    	 */
    	BC_PERIPHERAL_COMMAND_STATE_FINISHED("Finished", 3),
	
    	;

    	private BCPeripheralCommandState(String displayName, int value) {
    		mDisplayName = displayName;
    		mValue = value;
    	}

    	/**
    	 * Returns the predetermined name of each command state.
    	 * @return The name of the command state
    	 */
    	public String getDisplayName() {
    		return mDisplayName;
    	}
	
    	/**
    	 * Returns the predetermined value of each command state.
    	 * @return The value of the command state
    	 */
    	public int getValue() {
    		return mValue;
    	}
	
    	private String mDisplayName;
    	private int mValue;
    }
}

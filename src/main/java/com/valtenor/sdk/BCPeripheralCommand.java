package com.valtenor.sdk;

/**
 *	NOTE: This class is used internally by the SDK and is not needed to be used directly.
 */
class BCPeripheralCommand {


}

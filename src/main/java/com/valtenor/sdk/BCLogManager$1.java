/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valtenor.sdk;

class BCLogManager$1 {
}

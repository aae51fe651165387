/*
 * A generic test that reports whether one object matches a condition.
 */
package com.valtenor.sdk;

public interface BCPredicate<E> {

    public boolean apply(E obj);

}

/*
 * A single public field that a lambda can assign, since locals captured by a lambda must be
 * effectively final.
 */
package org.valrivik.platform.android.utils;

/**
 * A mutable box, so that lambdas can set a value that the enclosing code reads afterwards.
 */
public class Holder<V> {
    public V value;
}

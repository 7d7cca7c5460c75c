/*
 * Declares a functional interface that takes three values and returns nothing, for lambdas with
 * three parameters.
 */
package org.valrivik.platform.android.utils.lambdas;

/**
 * A consumer of three values, the three-argument counterpart of Consumer and BiConsumer.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}

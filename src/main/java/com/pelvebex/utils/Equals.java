/*
 * Declares an equality test between two values of possibly different types.
 */
package com.pelvebex.utils;

public interface Equals<M, N> {
    public boolean equals(M m, N n);
}

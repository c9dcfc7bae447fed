/*
 * Single-method check on a value that answers true or false.
 */
package cn.m4399.operate;

public interface Predicate<T> {
    boolean test(T t);
}

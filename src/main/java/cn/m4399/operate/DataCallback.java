package cn.m4399.operate;

/**
 * A ResultCallback5 as the public listeners see it.
 */
public interface DataCallback<T> extends ResultCallback5<T> {
}

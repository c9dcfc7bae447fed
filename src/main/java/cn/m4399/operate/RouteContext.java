package cn.m4399.operate;

/**
 * What a routed url was clicked in; the router passes it on without reading it.
 */
public interface RouteContext {
}

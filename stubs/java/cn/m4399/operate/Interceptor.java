// Stand-in for a link of the China Mobile one-key-login SDK's request chain (not in the tree), which
// the SDK's copy of that SDK's WifiChangeInterceptor belongs to.
package cn.m4399.operate;

interface Interceptor {
    void intercept(Request request, RequestResponder responder, ConcurrentCache environment);
}

// Stand-in for the China Mobile one-key-login SDK's request-chain responder (not in the tree; named
// apart from the SDK's own Responder).
package cn.m4399.operate;

interface RequestResponder {
    void onSuccess(Response response);

    void onError(OpeErrorCode error);
}

// Stand-in for the China Mobile one-key-login SDK's request (not in the tree): whether it must go
// over mobile data, and the network it was bound to.
package cn.m4399.operate;

import android.net.Network;

class Request {
    private boolean needsWifi;
    private Network network;

    boolean needsWifi() {
        return needsWifi;
    }

    void setNetwork(Network network) {
        this.network = network;
    }
}

package com.tencent.cloud.huiyansdkface.wehttp2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;

/**
 * 网络事件上报接口，用于记录网络请求生命周期中的各个事件
 */
public interface EventReport {
    /**
     * Marks the start of a call. The methods below are named after the later lifecycle stages, and
     * the call is closed by either callEnd or callFailed. Each connectStart is followed by either
     * connectEnd or connectFailed. The secureConnect pair reports the handshake, and the length
     * and count arguments are byte totals.
     */
    void callStart();
    /**
     * DNS lookup beginning.
     *
     * @param domainName
     *              Domain name being looked up.
     */
    void dnsStart(String domainName);

    /**
     * DNS lookup ending.
     *
     * @param inetAddressList
     *              Addresses resolved for the domain passed to {@link #dnsStart}.
     */
    void dnsEnd(List<InetAddress> inetAddressList);

    /**
     * Socket connection attempt starting on {@code inetSocketAddress} with {@code proxy}.
     *
     * @param inetSocketAddress
     *              Target address of the connection attempt.
     *
     * @param proxy
     *              Proxy used for the connection.
     */
    void connectStart(InetSocketAddress inetSocketAddress, Proxy proxy);

    /**
     * TLS handshake starting.
     */
    void secureConnectStart();
    /**
     * TLS handshake ending.
     *
     * @param cipherSuite
     *              Negotiated cipher suite.
     * @param protocol
     *              Negotiated TLS version.
     * @param peerPrincipal
     *              The peer's principal.
     * @param localPrincipal
     *              The local principal.
     * @param peerCertificates
     *              The certificate chain sent by the peer.
     * @param localCertificates
     *              The local certificates.
     */
    void secureConnectEnd(String cipherSuite,
                          String protocol,
                          Principal peerPrincipal,
                          Principal localPrincipal,
                          List<Certificate> peerCertificates,
                          List<Certificate> localCertificates);

    /**
     * Socket connection attempt completed.
     *
     * @param protocol
     *              The protocol used.
     */
    void connectEnd(String protocol);

    /** 连接失败
     *
     * @param protocol
     *              The protocol used
     *
     * @param ioe
     *              The exception that specifies the connection failure.
     */
    void connectFailed(String protocol,
                       IOException ioe);

    /** 建立了连接
     */
    void connectionAcquired();

    /**
     * Connection released.
     */
    void connectionReleased();

    /**
     * Request headers starting to be sent.
     */
    void requestHeadersStart();

    /**
     * Request headers sent.
     */
    void requestHeadersEnd();

    /**
     * Request body starting to be sent.
     */
    void requestBodyStart();

    /**
     * Request body sent.
     *
     * @param byteCount
     *              Number of bytes in the sent request body.
     */
    void requestBodyEnd(long byteCount);

    /**
     * Response headers starting to be read.
     */
    void responseHeadersStart();

    /**
     * Response headers read.
     */
    void responseHeadersEnd(int code, String msg, long headerLength, long bodyLength);

    /**
     * Response body starting to be read.
     */
    void responseBodyStart();

    /**
     * Response body read.
     *
     * @param byteCount
     *              Number of bytes in the received response body.
     */
    void responseBodyEnd(long byteCount);

    /**
     * End of a call.
     */
    void callEnd();


    /**
     * Call failed.
     *
     * @param e The exception that caused this request to fail
     */
    void callFailed(IOException e);
}

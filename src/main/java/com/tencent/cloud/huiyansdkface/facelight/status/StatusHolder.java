/*
 * Holds a status code and message, which start as 0 and null; reset returns both to those values,
 * and each setter changes only its own field.
 */
package com.tencent.cloud.huiyansdkface.facelight.status;

public class StatusHolder {
    private int status = 0;
    private String message = null;

    public void reset() {
        this.status = 0;
        this.message = null;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}

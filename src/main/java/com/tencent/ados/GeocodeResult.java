/*
 * Holds a service status and a message; a status of zero counts as success.
 */
package com.tencent.ados;

public class GeocodeResult {
    public int status;
    public String message;

    public boolean isSuccess(){
        return status == 0;
    }
}

/*
 * Lets a handler rethrow location errors and report its status and error code.
 */
package com.tencent.ados;

public interface LocationErrorHandler {
    void throwError(BaseLocationException error) throws BaseLocationException;

    int getStatus();

    int getErrorCode();
}

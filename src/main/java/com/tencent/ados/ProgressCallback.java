/*
 * Receives a progress report as a current and a total amount.
 */
package com.tencent.ados;

public interface ProgressCallback {
    void on(double current, double total);
}

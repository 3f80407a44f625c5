package com.tencent.ados;

/**
 * Status changes arrive per service, separately from location updates.
 */
public interface LocationListener {
    /**
     * 位置变化
     * @param location 位置对象
     * @param errorCode 错误码
     * @param info 错误信息
     */
    void onLocationChanged(LocationData location,int errorCode, String info);

    /**
     *  服务状态变化
     * @param serviceName 服务名称
     * @param errorCode 错误码
     * @param info 错误信息
     */
    void onStatusUpdate(String serviceName, int errorCode, String info);
}

package com.tencent.ados;

/**
 * 逆向地理编码的服务类型
 */
public enum MapProvider {
    /**
     * 使用GPS坐标系
     */
    GPS,
    /**
     * 使用搜狗经纬度坐标系
     */
    SOGOU,
    /**
     * 使用百度经纬度坐标系
     */
    BAIDU,
    /**
     * 使用图吧经纬度坐标系
     */
    MAPBAR,
    /**
     * 默认类型
     */
    DEFAULT,
    /**
     * 使用搜狗墨卡托坐标系
     */
    SOGOUMERCATOR
}

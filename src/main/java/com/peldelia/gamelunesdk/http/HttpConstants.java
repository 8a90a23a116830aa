package com.peldelia.gamelunesdk.http;

/**
 * 接口地址常量的基类（地址已直接写在 Request 中）
 */
public abstract class HttpConstants {
}

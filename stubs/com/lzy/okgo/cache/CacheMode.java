/*
 * Stand-in for OkGo 2.x's cache modes (see com.lzy.okgo.OkGo). The stand-in keeps no cache, so a
 * request always goes to the network.
 */
package com.lzy.okgo.cache;

public enum CacheMode {
    /**
     * This is the only mode here; OkGo's CacheMode has several others.
     */
    REQUEST_FAILED_READ_CACHE
}

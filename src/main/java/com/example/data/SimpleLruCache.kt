package com.example.data

/**
 * The LRU memo of the offline cache manager: get, put, evictAll and size() as the platform cache has them.
 */
typealias SimpleLruCache<K, V> = android.util.LruCache<K, V>

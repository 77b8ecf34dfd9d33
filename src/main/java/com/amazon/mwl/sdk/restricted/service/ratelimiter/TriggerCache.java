package com.amazon.mwl.sdk.restricted.service.ratelimiter;

import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prevents clients from disturbing the service by flooding it with excessive trigger calls on the
 * same session for the same weblab. So we will cache what weblabs have been triggered for a given
 * session and if it's in the cache, do not make the trigger call again.
 */
class TriggerCache {

  private final long ttlSeconds;
  /**
   * Maps session id plus experiment id to the time the trigger was cached, in epoch milliseconds.
   */
  private final Map<String, Long> cache;

  TriggerCache(){
    this(600L);
  }

  TriggerCache(Long ttl) {
    this.cache = new ConcurrentHashMap<String, Long>();
    this.ttlSeconds = ttl;
  }

  void clear() {
    cache.clear();
  }

  boolean isCached(final String weblabName, final String sessionId) {
    String key = cacheKey(weblabName, sessionId);
    Long cachedTime = cache.get(key);
    if (cachedTime == null) {
      return false;
    }
    // An entry lives ttlSeconds past its stored time. With the default 600, a trigger marked at
    // 10:00:00 is answered from the cache until 10:10:00. Expired entries are removed only when
    // they are looked up here.
    if (MobileWeblabUtils.isExpired( new Date(cachedTime), ttlSeconds, Calendar.SECOND)) {
      cache.remove(key);
      return false;
    }
    return true;
  }

  void markCached(final String weblabName, final String sessionId) {
    String key = cacheKey(weblabName, sessionId);
    cache.put(key, new Date().getTime());
  }

  private String cacheKey(String weblabName, String sessionId) {
    return sessionId + weblabName;
  }
} // TriggerCache

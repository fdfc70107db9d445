package com.dorrerio.accesscontrol.service.impl;

import com.dorrerio.stubs.Setting;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * Stand-in for the access-control library's cache service, over Redisson and REDIS_ADDRESS
 * (default redis://localhost:6379). Values are kept as JSON text in one named map cache, each
 * with the time to live given at construction.
 */
public class RedissonCacheServiceImpl {

  private static final ObjectMapper objectMapper = new ObjectMapper();
  private static RedissonClient redisson;

  private final long ttlMinutes;
  private final String mapName;

  public RedissonCacheServiceImpl(long ttlMinutes, String mapName) {
    this.ttlMinutes = ttlMinutes;
    this.mapName = mapName;
    client();
  }

  public RMapCache<String, String> retrieveRMapCache() {
    return client().getMapCache(mapName, StringCodec.INSTANCE);
  }

  public void save(String key, Object value) {
    try {
      retrieveRMapCache().put(key, objectMapper.writeValueAsString(value), ttlMinutes, TimeUnit.MINUTES);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Value can not be written as JSON", e);
    }
  }

  public String retrieve(String key) {
    return retrieveRMapCache().get(key);
  }

  public boolean delete(String key) {
    return retrieveRMapCache().remove(key) != null;
  }

  private static synchronized RedissonClient client() {
    if (redisson == null) {
      Config config = new Config();
      config.useSingleServer().setAddress(Setting.get("REDIS_ADDRESS", "redis://localhost:6379"));
      redisson = Redisson.create(config);
    }
    return redisson;
  }
}

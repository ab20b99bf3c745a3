/*
 * Wraps a Spring StringRedisTemplate for key lookup, deletion, plain values and lists. Every value
 * is written as its String.valueOf text, so reads return strings rather than the objects that were
 * stored. Expiry times are always given in seconds.
 */
package com.tormeria.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Redis 工具类，值均按字符串存取
 */
@Component
public class RedisUtil {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 按通配符查询key，无匹配时返回空集合
     */
    public Set<String> keys(String pattern) {
        Set<String> keys = stringRedisTemplate.keys(pattern);
        // The template may answer null, so an empty set is returned instead and callers can
        // iterate without a null check.
        return keys == null ? new HashSet<>() : keys;
    }

    /**
     * 删除key，可传多个
     */
    public void del(String... key) {
        // With no keys given, the delete round trip to Redis is skipped.
        if (key.length > 0) {
            stringRedisTemplate.delete(Arrays.asList(key));
        }
    }

    /**
     * 获取值
     */
    public Object get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * 设置值
     */
    public void set(String key, Object value) {
        // String.valueOf turns a null value into the four-letter text null, so the key is stored
        // rather than left missing.
        stringRedisTemplate.opsForValue().set(key, String.valueOf(value));
    }

    /**
     * 设置值并设置过期时间(秒)
     */
    public void set(String key, Object value, long time) {
        stringRedisTemplate.opsForValue().set(key, String.valueOf(value), time, TimeUnit.SECONDS);
    }

    /**
     * 值放入list尾部并设置list过期时间(秒)
     */
    public void lSet(String key, Object value, long time) {
        stringRedisTemplate.opsForList().rightPush(key, String.valueOf(value));
        // The expiry is reset on every push, so the whole list lives time seconds after its latest
        // push, not after its first.
        stringRedisTemplate.expire(key, time, TimeUnit.SECONDS);
    }

    /**
     * 从list中移除count个值为value的元素
     */
    public void lRemove(String key, long count, Object value) {
        // Redis LREM semantics: a positive count removes matches from the head, a negative one
        // from the tail, and 0 removes every match.
        stringRedisTemplate.opsForList().remove(key, count, String.valueOf(value));
    }

    /**
     * 获取list中start到end(含)的元素
     */
    public List<Object> lGet(String key, long start, long end) {
        // Both ends are inclusive and negative indexes count from the tail, so 0 and -1 read the
        // whole list; the copy is a mutable list.
        return new ArrayList<>(stringRedisTemplate.opsForList().range(key, start, end));
    }

    /**
     * 获取list长度
     */
    public long lGetListSize(String key) {
        // The Long from the template is unboxed here.
        return stringRedisTemplate.opsForList().size(key);
    }
}

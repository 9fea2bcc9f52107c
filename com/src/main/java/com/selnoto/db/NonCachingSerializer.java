package com.selnoto.db;

/**
 * Marker interface for serializers that should not be cached.
 */
public interface NonCachingSerializer {
   
}

/*
 * Plays media through a disk cache: each created source first reads cached bytes, falls back to
 * the network (or local URIs) for the rest, and writes what it fetches back into the cache. The
 * single SimpleCache is created on the first createDataSource call and shared by all later
 * sources.
 */
package com.ixlalio.mapp.util

import android.content.Context
import android.util.Log
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.ixlalio.mapp.R
import java.io.File

class CacheDataSourceFactory(private val context: Context) : DataSource.Factory{
    var simpleCache:SimpleCache? = null
    private val defaultDataSourceFactory : DefaultDataSourceFactory

    init {
        val agent = Util.getUserAgent(context,context.getString(R.string.app_name))
        val bandwidthMeter =  DefaultBandwidthMeter.Builder(context).build()
        // Non-HTTP URIs are read locally, while http(s) goes to the HTTP factory with this user
        // agent; both report transfer rates to the bandwidth meter.
        this.defaultDataSourceFactory = DefaultDataSourceFactory(context,bandwidthMeter,DefaultHttpDataSourceFactory(agent,bandwidthMeter))
    }

    override fun createDataSource(): DataSource {
        // Only the evictor built on the first call reaches the cache, which is capped at
        // 104,857,600 bytes (100 MB) with least-recently-used eviction.
        val evictor = LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024L)
        if (simpleCache == null) {
            // Reusing this one instance matters because SimpleCache allows only one instance per
            // folder.
            simpleCache = SimpleCache(File(context.cacheDir ,"media"), evictor)

        }
        // Cached data is written in files of at most 10 MB. If the cache fails, it is bypassed and
        // reads go upstream.
        return CacheDataSource(
            simpleCache,
            defaultDataSourceFactory.createDataSource(),
            FileDataSource(),
            CacheDataSink(simpleCache, 10 * 1024 * 1024L),
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            object : CacheDataSource.EventListener {
                // The listener only logs these events and does not change playback.
                override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
                    Log.d(TAG, "onCachedBytesRead")

                }

                override fun onCacheIgnored(reason: Int) {
                    Log.d(TAG, "onCacheIgnored")

                }
            } )
    }

    companion object{
        const val TAG = "Cache"
    }

}

/*
 * Tests CacheDataSourceFactory against a local HTTP server that serves a fixed 50,000-byte clip
 * and counts requests. Each test reads through factory sources, then checks the request count or
 * messages logged under the factory's tag.
 */
package com.ixlalio.mapp.util

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CacheDataSourceFactoryTest {
    private val clip = ByteArray(50_000) { it.toByte() }
    private var requests = 0
    /**
     * Port 0 lets the system pick a free port, and the spec below reads it back, so this field
     * must be initialised before spec.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/clip") {
            requests++
            it.sendResponseHeaders(200, clip.size.toLong())
            it.responseBody.use { body -> body.write(clip) }
        }
        start()
    }
    private val context = RuntimeEnvironment.getApplication()
    private val spec = DataSpec(Uri.parse("http://127.0.0.1:${server.address.port}/clip"))

    @After
    fun stop() = server.stop(0)

    /**
     * Drains the whole stream and compares every byte with the clip.
     */
    private fun read(source: DataSource) = assertArrayEquals(clip, DataSourceInputStream(source, spec).use { it.readBytes() })

    private fun logs() = ShadowLog.getLogsForTag(CacheDataSourceFactory.TAG).map { it.msg }

    @Test
    fun secondReadComesFromCache() {
        val factory = CacheDataSourceFactory(context)
        repeat(2) { read(factory.createDataSource()) }
        // One request across two reads means the second read never reached the server.
        assertEquals(1, requests)
        assertEquals(listOf("onCachedBytesRead"), logs())
    }

    @Test
    fun readsUpstreamAfterCacheError() {
        // Creates a plain file named media before the factory exists, and the test expects opening
        // to fail.
        File(context.cacheDir, "media").createNewFile()
        val source = CacheDataSourceFactory(context).createDataSource()
        assertThrows(IOException::class.java) { source.open(spec) }
        // The same source still returns the full clip after the failed open.
        read(source)
        assertEquals(listOf("onCacheIgnored"), logs())
    }
}

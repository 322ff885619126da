/*
 * An Android service that serves local video files over HTTP on port 8080 of the device's Wi-Fi
 * address so another device can fetch them. Callers bind through HttpServerBinder and call
 * startServer with file paths. That call puts the service in the foreground, replaces the queue,
 * starts the embedded NanoHTTPD server once, and emits the base URL on publisher. A client names a
 * file by sending the path's String.hashCode as the "hash" query parameter and gets either the
 * whole file or the requested byte range. The "stop" command intent, task removal and onDestroy
 * all end in stopServer.
 */
package com.callevex.component.casting

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.mad.video.R
import com.callevex.util.MadLogger
import fi.iki.elonen.NanoHTTPD
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder

class CastServer : Service() {
    val TAG = "CastServer"
    /**
     * Paths that may be served. startServer replaces this list and server threads read it through
     * getFileByHash, and both methods are synchronized on the service instance.
     */
    var queue = ArrayList<String>()
    /**
     * Because this is a BehaviorSubject, a subscriber that arrives late still gets the last URL
     * emitted by startServer.
     */
    var publisher : BehaviorSubject<String> = BehaviorSubject.create()
    var mBinder: Binder? = null
    lateinit var server: NanoHTTPD

    companion object {
        fun getBaseVideoUrl(context: Context): String {
            val ipAddress = getLocalWifiIpAddress(context)
            return "http://${ipAddress}:8080"
        }

        fun getLocalWifiIpAddress(context: Context): String? {
            val wifiManager =
                context.getSystemService(WIFI_SERVICE) as WifiManager
            val info = wifiManager.connectionInfo
            // WifiInfo gives the address as an int. On little-endian hosts the bytes are reversed
            // so the first octet lands in the high byte, and toByteArray then yields the octets in
            // address order.
            var ipAdd = info.ipAddress

            if (ByteOrder.nativeOrder() === ByteOrder.LITTLE_ENDIAN) {
                ipAdd = Integer.reverseBytes(ipAdd)
            }

            // If there is no address, ipAdd is 0 and toByteArray yields a single byte.
            // getByAddress then throws UnknownHostException, so the method logs it and returns
            // null.
            val ipByteArray = BigInteger.valueOf(ipAdd.toLong()).toByteArray()
            var ipAddressString: String? = null
            try {
                ipAddressString = InetAddress.getByAddress(ipByteArray).hostAddress
            } catch (ex: UnknownHostException) {
                MadLogger.log(ex)
            }

            return ipAddressString
        }

        fun stopStreaming(context: Context) {
            val startIntent = Intent(context, CastServer::class.java)
            startIntent.putExtra("cmd", "stop")
            // The stop command reaches onStartCommand. If the service is not running, startService
            // creates it first and it then stops itself.
            context.startService(startIntent)
        }

    }

    @Synchronized
    fun getFileByHash(hashString:String?):String?{
        // This is a linear scan comparing the decimal hashCode of each path. If two paths share a
        // hash, the first one in the queue wins, and a null or unknown hash gives null.
        queue.forEach{
            if (it.hashCode().toString() == hashString)
                return it
        }
        return null
    }


    inner class HttpServerBinder : Binder() {
        val service: CastServer
            get() = this@CastServer
    }

    override fun onBind(intent: Intent): IBinder? {
        // mBinder is set in onCreate, which runs before any bind.
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        mBinder = HttpServerBinder()
        server = object : NanoHTTPD(8080) {
            override fun serve(session: IHTTPSession?): Response {
                try {
                    // NanoHTTPD stores header names in lower case, which is why the key is
                    // "range".
                    val rangeHeader = session?.headers?.get("range")
                    val mimeType = "video/mp4"
                    // A request with no "hash" parameter makes getValue throw, and an unknown hash
                    // yields a null path. Both errors reach the outer catch and fall through to
                    // super.serve.
                    val filePath = getFileByHash(session?.parameters?.getValue("hash")?.get(0))
                    try {
                        return when (rangeHeader) {
                            null -> serveFile(filePath, mimeType)
                            else -> serveRange(filePath, mimeType, rangeHeader)
                        }
                    } catch (fe: IOException) {
                        MadLogger.log(fe)
                        return newFixedLengthResponse(
                            Response.Status.NOT_FOUND,
                            mimeType, "File not found"
                        )
                    }
                }catch (e:Throwable){
                    e.printStackTrace()
                }
                return super.serve(session)
            }

            // The whole file is streamed chunked with status 200 and no length header.
            private fun serveFile(path: String?, mimeType: String): Response {
                return newChunkedResponse(
                    Response.Status.OK, mimeType,
                    FileInputStream(path)
                )
            }

            private fun serveRange(
                path: String?,
                mimeType: String,
                rangeHeader: String
            ): Response {
                val startFrom: Long
                var endAt: Long
                val file = File(path)
                val totalLength = file.length()

                // Parsing the range header
                val range = rangeHeader.trim().substring("bytes=".length)
                if (range.startsWith("-")) {
                    // If the range header is something like "-1024"
                    endAt = totalLength - 1
                    startFrom = maxOf(0L, totalLength - range.substring(1).toLong())
                } else {
                    val rangeParts = range.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    startFrom = rangeParts[0].toLong()
                    if (rangeParts.size > 1) {
                        endAt = rangeParts[1].toLong()
                    } else {
                        endAt = totalLength - 1
                    }
                }
                // Clamping means "bytes=0-9999" on a 3000-byte file ends at 2999.
                if (endAt > totalLength - 1) {
                    endAt = totalLength - 1
                }
                // Content range is valid or not
                if (startFrom <= endAt) {
                    // Both ends are inclusive, so 500..999 gives 500 bytes.
                    val contentLength = endAt - startFrom + 1
                    val fis = FileInputStream(file)
                    // skip positions the stream at the range start, and the fixed-length response
                    // then sends only contentLength bytes from there.
                    fis.skip(startFrom)

                    val response = newFixedLengthResponse(
                        Response.Status.PARTIAL_CONTENT,
                        mimeType, fis, contentLength
                    )
                    response.addHeader("Content-Length", contentLength.toString())
                    response.addHeader(
                        "Content-Range",
                        "bytes $startFrom-$endAt/$totalLength"
                    )
                    response.addHeader("Content-Type", mimeType)
                    return response
                }else{
                    // A start past the end, such as 4000 on a 3000-byte file, gets 416 with an
                    // empty body.
                    return newChunkedResponse(
                        Response.Status.RANGE_NOT_SATISFIABLE,
                        mimeType, null)
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        stopServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.getStringExtra("cmd")) {
                "stop" ->
                {
                    MadLogger.log("CastVideoController CMD stop")
                    stopServer()
                }
            }
        }
        // Only "stop" is acted on. START_NOT_STICKY means the system does not recreate the service
        // after it kills it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopServer()
    }

    /**
     * One notification id, 94, is used for cancel, notify and startForeground. On Android O and
     * later the channel is deleted and recreated on every call, so the no-badge and silent
     * settings are reapplied. The channel id comes from createNotification.
     */
    fun startForegroundServer() {
        val channelName = "float_player_cast"
        val text = getString(R.string.casting)
        val notification = createNotification(this,text)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(94)
            if (notificationManager.getNotificationChannel(notification.channelId) != null) {
                notificationManager.deleteNotificationChannel(notification.channelId)
            }
            val notificationChannel = NotificationChannel(
                notification.channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.setShowBadge(false)
            notificationChannel.setSound(null, null)
            notificationManager.createNotificationChannel(notificationChannel)
            notificationManager.notify(94, notification)
        }
        startForeground(94, notification)
    }

    @Synchronized
    fun startServer(files: Array<String>) {
        startForegroundServer()
        queue.clear()
        queue.addAll(files)
        // This guard lets startServer be called again while running; a repeat call only swaps the
        // queue and re-emits the URL.
        if (!server.wasStarted())
            server.start()
        publisher.onNext(getBaseVideoUrl(this))
    }

    /**
     * stopServer can run more than once, for example from the stop command and then from
     * onDestroy. It stops the HTTP server before the service and foreground state are torn down.
     */
    fun stopServer() {
        MadLogger.log("CastVideoController stopServer")
        server.stop()
        stopSelf()
        stopForeground(true)
    }

    fun createNotification(context: Context,contentText: String): Notification {
        val group = "float_player_cast"
        // The same string serves as both channel id and group, and it matches the channel that
        // startForegroundServer creates.
        return NotificationCompat.Builder(context, group)
            .setSmallIcon(R.drawable.ic_app_notification)
            .setContentText(contentText)
            .setSound(null)
            .setOngoing(true)
            .setGroup(group)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
            .build()
            
    }
}

/*
 * A JUnit rule. before builds a certificate and a PKCS12 trust store, starts an HTTPS
 * MockWebServer that accepts CONNECT tunnels, and only then sets the proxy and trust-store system
 * properties, because the port is known only after start. after clears those properties and stops
 * the server. takePost reads what came through the tunnel.
 */
package com.eltanix.pricesmart

import android.net.Uri
import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit

/**
 * The web panel on this machine: a MockWebServer acting as a tunnel proxy. JVM settings point the
 * app's fixed https URLs at it and trust its test certificate for BuildConfig's host.
 */
class LocalPortal : ExternalResource() {

    private val server = MockWebServer()
    private val settings = listOf(
        "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"
    )

    override fun before() {
        // The certificate names the host of BASE_URL, so TLS to the app's real host name
        // validates; `!!` fails the test if BASE_URL has no host.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(Uri.parse(BuildConfig.BASE_URL).host!!).build()
        val trustStore = File.createTempFile("portal", ".p12").apply { deleteOnExit() }
        // load(null, null) creates an empty store, which must happen before any entry is set.
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("portal", certificate.certificate)
            trustStore.outputStream().use { store(it, "portal".toCharArray()) }
        }
        // The second argument makes the server act as a tunnel proxy: it answers CONNECT in plain
        // text and then switches to TLS.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            private val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun peek() = tunnel
            // A CONNECT gets the tunnel response; every request sent inside the tunnel gets a
            // default empty 200.
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") tunnel else MockResponse()
        }
        server.start()
        // zip pairs by position: proxy host, proxy port, trust-store path, and the password
        // "portal" used to store it.
        settings.zip(listOf(server.hostName, "${server.port}", trustStore.path, "portal")).forEach { (key, value) ->
            System.setProperty(key, value)
        }
    }

    override fun after() {
        // Clearing the properties keeps later tests from routing through a stopped server.
        settings.forEach { System.clearProperty(it) }
        server.shutdown()
    }

    /** The next request through the tunnel, or null when none comes in time. */
    fun takePost(seconds: Long = 10): RecordedRequest? {
        // Each tunnelled exchange records a CONNECT first, which this loop skips; a timeout ends
        // it with null.
        while (true) {
            val request = server.takeRequest(seconds, TimeUnit.SECONDS) ?: return null
            if (request.method != "CONNECT") return request
        }
    }
}

/*
 * Starts a real rclone WebDAV server over HTTPS on a free loopback port and makes the JVM trust
 * its fresh self-signed certificate for as long as it runs. The constructor does everything in
 * order: openssl makes the key pair, rclone is launched, a PKCS12 trust store is built from any
 * store already configured plus the new certificate, the trust store properties are pointed at it,
 * and the constructor then waits until the port accepts connections. close undoes it in reverse:
 * it stops rclone, restores the three saved properties and deletes both temporary folders.
 */
package ru.calnerio.local.backup

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory

/**
 * A real WebDAV server for the tests: Debian's rclone (`.ci/webdav.sh` installs it) serving a
 * temporary folder over TLS on 127.0.0.1. Its self-signed certificate is trusted through the JVM's
 * trust store properties while it runs, since WebDavCloudStore uses the platform's trust.
 */
class WebDavServer : Closeable {
    /**
     * Folder that rclone serves, so tests can check uploads on disk; close deletes it.
     */
    val root: File = Files.createTempDirectory("webdav-root").toFile()
    /**
     * Holds the certificate, key, both logs, rclone's config file and the combined trust store,
     * all deleted on close.
     */
    private val tls = Files.createTempDirectory("webdav-tls").toFile()
    /**
     * Read before init changes the properties, so close can restore them; a null value means the
     * property was unset and is cleared again.
     */
    private val saved = PROPERTIES.associateWith { System.getProperty(it) }
    private val process: Process
    val url: String

    init {
        val cert = File(tls, "cert.pem")
        val key = File(tls, "key.pem")
        run(
            "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
            "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", key.path, "-out", cert.path,
        )
        // Binding port 0 makes the system choose a free port; the socket is closed at once so
        // rclone can bind the same number.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        process = ProcessBuilder(
            "rclone", "serve", "webdav", root.path, "--addr", "127.0.0.1:$port",
            "--cert", cert.path, "--key", key.path, "--user", USER, "--pass", PASSWORD,
        ).redirectErrorStream(true).redirectOutput(File(tls, "log")).apply {
            // Pointing RCLONE_CONFIG into the temporary folder keeps rclone away from any config
            // file of the user running the tests.
            environment()["RCLONE_CONFIG"] = File(tls, "rclone.conf").path
        }.start()
        // Certificates other local servers (the site stand-in) made trusted stay trusted.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        // PROPERTIES[0] is the path, [1] the password and [2] the type, defaulting to PKCS12. If
        // the old store cannot be read, runCatching drops it and only the new certificate is
        // trusted.
        saved.getValue(PROPERTIES[0])?.let { path ->
            runCatching {
                KeyStore.getInstance(saved.getValue(PROPERTIES[2]) ?: "PKCS12").apply {
                    File(path).inputStream().use { load(it, saved.getValue(PROPERTIES[1])?.toCharArray()) }
                }
            }.getOrNull()?.let { old -> old.aliases().toList().forEach { store.setCertificateEntry(it, old.getCertificate(it)) } }
        }
        // Putting the port in the alias keeps certificates from several servers in one JVM from
        // overwriting each other.
        store.setCertificateEntry("webdav-$port", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        val trust = File(tls, "trust.p12").also { file -> file.outputStream().use { store.store(it, "changeit".toCharArray()) } }
        // Set only after trust.p12 has been fully written, so the properties never point at a
        // partial file.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Polls every 100 ms for up to 15 s; check fails with rclone's log as the message if the
        // process has exited or time has run out.
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { File(tls, "log").readText() }
            Thread.sleep(100)
        }
        // url is assigned only once the port answers, so a caller never gets an address that is
        // not yet served.
        url = "https://127.0.0.1:$port/"
    }

    /**
     * Throws IllegalStateException carrying openssl's combined output when the exit code is not 0.
     */
    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(tls, "openssl.log")).start()
        check(process.waitFor() == 0) { File(tls, "openssl.log").readText() }
    }

    override fun close() {
        // Waiting for the process to exit before deleting keeps rclone from holding files in root
        // or tls while they are removed.
        process.destroy()
        process.waitFor()
        saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        root.deleteRecursively()
        tls.deleteRecursively()
    }

    companion object {
        const val USER = "calnerio"
        const val PASSWORD = "app-password"
        /**
         * The order is fixed: init reads entries by index 0, 1 and 2.
         */
        private val PROPERTIES = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    }
}

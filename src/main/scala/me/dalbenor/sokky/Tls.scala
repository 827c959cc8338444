/*
 * Creates client-mode TLS engines from one shared, default-initialized context, each checking the
 * server certificate against the given host.
 */
package me.dalbenor.sokky

import javax.net.ssl.SSLContext

object Tls {
  final private val protocol = "TLS"
  final private val context = SSLContext.getInstance(protocol)
  context.init(null /* default */, null /* default trust */, null /* secure random */ )

  def createEngine(host: String, port: Int) = {
    val engine = context.createSSLEngine(host, port)
    engine.setUseClientMode(true)
    val params = engine.getSSLParameters
    // Makes the handshake verify the certificate matches host.
    params.setEndpointIdentificationAlgorithm("HTTPS")
    engine.setSSLParameters(params)

    engine
  }
}

/*
 * Holds the base URL of the membership server; Injection fails while it is null.
 */
package membership

/** The membership API server. The host app sets it at start (the tests point it at the loopback stand-in). */
object ServerConfig {
    class Server(val baseUrl: String)

    var server: Server? = null
}

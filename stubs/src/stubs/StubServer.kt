// Starts a stand-in's HTTP server on 127.0.0.1 (a free port) with the routes it is given.
package stubs

import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class StubServer(private val route: (RecordedRequest) -> MockResponse) : AutoCloseable {
    private val server = MockWebServer()

    /** The base address, without a trailing slash, for instance http://127.0.0.1:40123. */
    val base: String get() = server.url("/").toString().trimEnd('/')

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.close()
}

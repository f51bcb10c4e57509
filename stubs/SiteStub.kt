package com.ixrelor.user

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the site www.greenfield.example, which can't be had here: the one part of it that the
 * app's own code calls, POST /user/login/?id=&pwd=&token= (RetrofitService). It checks id and pwd
 * against the accounts it is given and answers the JSON that postLoginDTO reads: result "200" with
 * entity and rtnUrl on a match, result "401" otherwise. It listens on 127.0.0.1; the JVM's proxy
 * properties (http.proxyHost=127.0.0.1, http.proxyPort=port) point the app's fixed host at it.
 */
class SiteStub(private val accounts: Map<String, String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/user/login/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val id = query["id"]
            val answer = if (exchange.requestMethod == "POST" && id != null && accounts[id] == query["pwd"])
                mapOf("result" to "200", "entity" to mapOf("id" to id), "rtnUrl" to "http://www.greenfield.example/user/main")
            else
                mapOf("result" to "401", "entity" to emptyMap<String, Any>(), "rtnUrl" to "")
            val body = Gson().toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

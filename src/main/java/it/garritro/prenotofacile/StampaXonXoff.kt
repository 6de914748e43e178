/*
 * Sends a sale to a network printer as a single line of ASCII commands over a raw TCP socket, on
 * the IO dispatcher so callers can invoke it from the main thread. Each priced service becomes a
 * quoted description, a quantity, a price in cents and a closing code. A payment code and CRLF end
 * the line, and the function returns true once the bytes are flushed, false on any failure.
 */
package it.garritro.prenotofacile

import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stampaXonXoff(ipStr: String, servizi: List<DettLav>, metodoPagamento: String): Boolean = withContext(Dispatchers.IO) {
    val socket = Socket()
    try {
        var host = ipStr
        var port = 9100
        // For "printer:9101" the port is 9101. A non-numeric port such as "printer:abc" falls back
        // to 9100, and any segments after a second colon are ignored.
        if (ipStr.contains(":")) {
            val parts = ipStr.split(":")
            host = parts[0].trim()
            port = parts[1].trim().toIntOrNull() ?: 9100
        }
        
        // Connecting gives up after 5000 ms, which lands in the catch and returns false.
        socket.connect(InetSocketAddress(host, port), 5000)
        val writer = OutputStreamWriter(socket.getOutputStream(), Charsets.US_ASCII)
        
        val sb = StringBuilder()
        for (d in servizi) {
            // Quantity is truncated, not rounded: 2.7 prints as 2, and a missing qta counts as 1.
            val qta = (d.qta ?: 1.0).toInt()
            val prezzo = d.prezzo ?: 0.0
            // Lines with a zero, negative or missing price are left out of the receipt.
            if (prezzo > 0.0) {
                // Double quotes are stripped so they cannot close the quoted field early, and the
                // text is cut to 16 characters before uppercasing.
                val desc = d.descrizione?.replace("\"", "")?.take(16)?.uppercase() ?: "REPARTO"
                // Rounding turns 12.5 into 1250 and keeps 12.29, whose product with 100 is
                // slightly below 1229, from printing as 1228.
                val prezzoCents = (prezzo * 100.0).roundToLong()
                // Riga di vendita: "DESCRIZIONE" qta * prezzo in centesimi, chiusa da H1R
                sb.append("\"").append(desc).append("\"")
                  .append(qta).append("*").append(prezzoCents).append("H1R")
            }
        }
        
        // Only the exact string "contanti" gets the first code; every other method, including
        // other cases of that word, gets the second.
        val codicePagamento = if (metodoPagamento == "contanti") "=1T" else "=3T"
        sb.append(codicePagamento).append("\r\n")
        
        writer.write(sb.toString())
        writer.flush()
        
        return@withContext true
    } catch (e: Exception) {
        e.printStackTrace()
        return@withContext false
    } finally {
        // The socket is closed on success, on failure and on cancellation alike.
        socket.close()
    }
}

/*
 * Runs a card payment on a POS terminal over TCP. It sends one fixed-width ASCII request framed by
 * STX, ETX and an LRC byte, then waits for an ACK. It then reads replies, acknowledging each one,
 * until a result code settles the outcome. It returns true only for result "00". A NAK, "01", end
 * of stream, a read timeout or any exception gives false, and the socket is closed in every case.
 */
package it.garritro.prenotofacile

import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.roundToLong

suspend fun posProtocol17Payment(ip: String, port: Int, amount: Double, tml: String, idCassa: String): Boolean {
    val socket = Socket()
    try {
        socket.connect(InetSocketAddress(ip, port), 5000)
        socket.soTimeout = 30000
        val out = socket.getOutputStream()
        val `in` = socket.getInputStream()

        // Converts to whole cents, rounded to the nearest cent. For example, 12.50 becomes 1250 and
        // is sent as "00001250", and 16.90 becomes 1690.
        val amountCents = (amount * 100).roundToLong()
        val importoStr = String.format(java.util.Locale.US, "%08d", amountCents)
        // The terminal id is space-padded or cut to exactly 8 characters. The till id is
        // zero-padded on the left and keeps its last 8 digits, so "42" becomes "00000042".
        val tml8 = tml.padEnd(8, ' ').take(8)
        val idCassa8 = idCassa.padStart(8, '0').takeLast(8)

        val contractStr = "".padEnd(128, ' ')

        // The payload is 8+2+8+5+8+128+8 = 167 characters, so the frame is 170 bytes.
        val payloadStr = tml8 + "0P" + idCassa8 + "00000" + importoStr + contractStr + "00000000"

        val STX = 0x02.toByte()
        val ETX = 0x03.toByte()

        val payloadBytes = payloadStr.toByteArray(Charsets.US_ASCII)
        // LRC: XOR of the 0x7D seed, every payload byte and ETX
        var lrc = 0x7D
        for (b in payloadBytes) {
            lrc = lrc xor (b.toInt() and 0xFF)
        }
        lrc = lrc xor (ETX.toInt() and 0xFF)

        val reqMsg = ByteArray(1 + payloadBytes.size + 1 + 1)
        reqMsg[0] = STX
        System.arraycopy(payloadBytes, 0, reqMsg, 1, payloadBytes.size)
        reqMsg[reqMsg.size - 2] = ETX
        reqMsg[reqMsg.size - 1] = lrc.toByte()

        out.write(reqMsg)
        out.flush()

        val ack = `in`.read()
        if (ack != 0x06) {
            return false
        }

        var success = false
        while (true) {
            val buffer = ByteArray(2048)
            val bytesRead = `in`.read(buffer)
            if (bytesRead <= 0) break

            if (bytesRead == 1 && buffer[0] == 0x15.toByte()) { success = false; break }

            out.write(0x06)
            out.flush()

            var stxIdx = -1
            for (i in 0 until bytesRead) {
                if (buffer[i] == STX) { stxIdx = i; break }
            }
            // The result code is taken from characters 11 and 12 counted from STX. Any code other
            // than "00" or "01" keeps the loop reading.
            if (stxIdx != -1 && bytesRead - stxIdx >= 13) {
                val respMsg = String(buffer, stxIdx, bytesRead - stxIdx, Charsets.US_ASCII)
                val risultato = respMsg.substring(11, 13)
                if (risultato == "00") { success = true; break }
                else if (risultato == "01") { success = false; break }
            }
        }
        return success
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    } finally {
        socket.close()
    }
}

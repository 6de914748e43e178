// The start: the three stand-ins of stubs/ on 127.0.0.1, then the app from its launcher,
// LoginActivity, in its host Robolectric, with a screenshot of the first screen under target/.
// Run by the README's start command; not one of the tests.
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import it.garritro.prenotofacile.LoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub
import stubs.PosTerminalStub
import stubs.RtPrinterStub

/**
 * NATIVE graphics makes draw() render real pixels, which the screenshot needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStub.start()
        // Set before LoginActivity is built, so the backend address is in place when the app
        // starts.
        System.setProperty("prenotofacile.baseUrl", backend.baseUrl())
        val pos = PosTerminalStub.start()
        val rt = RtPrinterStub.start()
        println("Backend ${backend.baseUrl()}, POS terminal 127.0.0.1:${pos.port()}, RT printer 127.0.0.1:${rt.port()}")

        // visible() attaches the window, so the decor view gets a real size; at zero width or
        // height createBitmap would throw.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().visible().get()
        // Idling runs the pending main-looper work, so layout is finished before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // outputStream() does not create folders, so target/ must already exist.
        val file = File("target/start-screen.png").absoluteFile
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $file")
    }
}

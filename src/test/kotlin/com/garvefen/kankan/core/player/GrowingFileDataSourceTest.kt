/*
 * Checks that GrowingFileDataSource keeps reading a file that another thread is still appending
 * to. It reports end of input once the status lambda returns PAUSED. The factory's three lambdas
 * supply the file, a true flag and the current status, which the test changes through a captured
 * var.
 */
package com.garvefen.kankan.core.player

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import com.garvefen.kankan.core.download.DownloadStatus
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowingFileDataSourceTest {
    @Test
    fun readsBytesAppendedWhileTheDownloadRunsAndEndsWhenItStops() {
        val file = File.createTempFile("growing", ".mp4.part").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        var status = DownloadStatus.RUNNING
        val source = GrowingFileDataSource.Factory({ file }, { true }, { status }).createDataSource()
        // The length is reported as C.LENGTH_UNSET, not as the three bytes currently on disk.
        assertEquals(C.LENGTH_UNSET.toLong(), source.open(DataSpec(Uri.fromFile(file))))
        val buf = ByteArray(8)
        assertEquals(3, source.read(buf, 0, 8))
        // The downloader appends while the reader waits at the end of the file.
        thread { Thread.sleep(300); file.appendBytes(byteArrayOf(4, 5)) }
        // This read waits at the end of the file until the thread appends about 300 ms later. It
        // then returns those 2 bytes into buf at offset 3, giving 1..5 in the first five slots.
        assertEquals(2, source.read(buf, 3, 5))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), buf.copyOf(5))
        status = DownloadStatus.PAUSED
        assertEquals(C.RESULT_END_OF_INPUT, source.read(buf, 0, 8))
        source.close()
        file.delete()
    }
}

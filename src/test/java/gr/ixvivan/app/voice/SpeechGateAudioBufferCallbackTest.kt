package gr.ixvivan.app.voice

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeechGateAudioBufferCallbackTest {
  private val reports = mutableListOf<Boolean>()
  private val gate = SpeechGateAudioBufferCallback { reports += it }

  /** 10 ms of 48 kHz mono PCM: a tone of [amplitude], its phase set by [seed] so that each frame differs. */
  private fun frame(amplitude: Int, seed: Int, samples: Int = 480): ByteArray {
    val buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(samples) { buffer.putShort((amplitude * sin(seed + it * 0.05)).toInt().toShort()) }
    return buffer.array()
  }

  private fun feed(data: ByteArray, timeNs: Long, format: Int = AudioFormat.ENCODING_PCM_16BIT, rate: Int = 48000, bytes: Int = data.size) =
      gate.onBuffer(ByteBuffer.wrap(data), format, 1, rate, bytes, timeNs)

  @Test
  fun speechPassesWithTheFramesBeforeItAndSilenceIsZeroed() {
    // Low noise for 100 ms, speech for 150 ms; speech is confirmed on its fifth frame (50 ms), frame 14.
    val frames = List(30) { frame(if (it in 10 until 25) 8000 else 100, it) }
    frames.forEachIndexed { i, data ->
      val out = data.copyOf()
      val time = feed(out, 50_000_000L + i * 10_000_000L)
      // Output lags by 8 frames (80 ms); until then the time is shifted back, clamped at 0.
      assertEquals(maxOf(0L, 50_000_000L + (i - 8) * 10_000_000L), time)
      // The 8 frames held when speech is confirmed (6 to 13) pass, with all after them; earlier ones come out zeroed.
      assertArrayEquals("frame $i", if (i >= 14) frames[i - 8] else ByteArray(data.size), out)
    }
    assertEquals(listOf(true), reports)
  }

  @Test
  fun badLengthsOtherFormatsAndUnsupportedRatesOrSizesPassUntouched() {
    val speech = frame(8000, 7)
    fun assertUntouched(call: (ByteArray) -> Long) {
      val out = speech.copyOf()
      assertEquals(5L, call(out))
      assertArrayEquals(speech, out)
    }
    repeat(6) { feed(frame(8000, it), 0) }
    assertUntouched { feed(it, 5, bytes = 0) }
    assertUntouched { feed(it, 5, bytes = it.size + 2) }
    assertEquals(listOf(true), reports)
    assertUntouched { feed(it, 5, format = AudioFormat.ENCODING_PCM_FLOAT) }
    feed(speech.copyOf(), 0)
    assertUntouched { feed(it, 5, rate = 44100) }
    feed(speech.copyOf(), 0)
    assertUntouched { feed(it, 5, bytes = 600) }
    // Each buffer that can't be gated reports no voice.
    assertEquals(listOf(true, false, true, false, true, false), reports)
  }
}

/*
 * Shows a borderless, always-on-top splash centered on the default screen and removes it on
 * request. show can be called from any thread but builds the window on the Swing event thread, and
 * it shows the window at most once per process. Once dismiss has been called, later show calls do
 * nothing. A repeating 16 ms Swing timer advances the panel's phase and repaints, so the bar
 * segment slides back and forth until dismiss stops the timer and disposes the window.
 */
package com.calvivo.ui.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Point2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.cos

object StartupSplashWindow {
  private val dismissed = AtomicBoolean(false)
  private val shown = AtomicBoolean(false)
  private var window: JWindow? = null
  private var timer: Timer? = null

  fun show() {
    if (GraphicsEnvironment.isHeadless()) return
    if (dismissed.get()) return
    if (!shown.compareAndSet(false, true)) return

    SwingUtilities.invokeLater {
      // This is checked again because dismiss may have run on the event thread before this block
      // did; that dismiss found no window to close, so building one now would leave it open.
      if (dismissed.get()) return@invokeLater

      val logo = loadLogo()
      val width = 460
      val height = 310
      val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .defaultScreenDevice
        .defaultConfiguration
        .bounds
      // This centers the window within the default screen's bounds, which may be offset in a
      // multi-monitor layout; e.g. a 1920x1080 screen at 0,0 gives winX = 730 and winY = 385.
      val winX = bounds.x + (bounds.width - width) / 2
      val winY = bounds.y + (bounds.height - height) / 2

      val panel = SplashPanel(logo)
      // Each tick adds 0.014 to the phase, so one sweep takes about 72 ticks, roughly 1.15 s.
      val animTimer = Timer(16) { panel.advanceAnimation() }.apply {
        isRepeats = true
        start()
      }
      val splash = JWindow().apply {
        isAlwaysOnTop = true
        contentPane = panel
        setBounds(winX, winY, width, height)
      }

      window = splash
      timer = animTimer
      splash.isVisible = true
      splash.toFront()
    }
  }

  fun dismiss() {
    dismissed.set(true)
    // On the event thread the cleanup runs at once; from any other thread it is queued behind a
    // pending show block.
    runOnEdt {
      timer?.stop()
      timer = null
      window?.let {
        it.isVisible = false
        it.dispose()
      }
      window = null
    }
  }

  private fun runOnEdt(block: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
  }

  /**
   * The context class loader is tried with a relative name, then this class with an absolute path.
   * A missing resource or a read failure gives null, and the panel then leaves out the logo.
   */
  private fun loadLogo(): BufferedImage? = runCatching {
    val stream: InputStream? = Thread.currentThread().contextClassLoader
      ?.getResourceAsStream("nttv_logo_square.png")
      ?: StartupSplashWindow::class.java.getResourceAsStream("/nttv_logo_square.png")
    stream?.use { ImageIO.read(it) }
  }.getOrNull()

  private class SplashPanel(
    private val logo: BufferedImage?,
  ) : JPanel() {
    private var phase = 0f

    init {
      isDoubleBuffered = true
      isOpaque = true
    }

    fun advanceAnimation() {
      phase = (phase + 0.014f) % 1f
      repaint()
    }

    override fun paintComponent(g: Graphics) {
      // The drawing works on a copy, so the hints, clip, paint and stroke set below don't leak
      // into the caller's Graphics.
      val g2 = g.create() as Graphics2D
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        val w = width
        val h = height
        g2.paint = GradientPaint(0f, 0f, Color(11, 16, 36), 0f, h.toFloat(), Color(6, 8, 18))
        g2.fillRect(0, 0, w, h)

        // The glow is centered at (w/2, 96) with radius 118, and the oval below covers exactly
        // that circle (y -22 to 214), so it fades out at its edge.
        g2.paint = RadialGradientPaint(
          Point2D.Float((w / 2f), 96f),
          118f,
          floatArrayOf(0f, 0.55f, 1f),
          arrayOf(Color(0, 240, 255, 64), Color(121, 40, 202, 28), Color(0, 0, 0, 0)),
        )
        g2.fillOval(w / 2 - 118, -22, 236, 236)

        if (logo != null) {
          val logoSize = 124
          val logoX = (w - logoSize) / 2
          val logoY = 34
          g2.drawImage(logo, logoX, logoY, logoSize, logoSize, null)
        }

        g2.font = Font("SansSerif", Font.BOLD, 26)
        val titleMetrics = g2.fontMetrics
        val prefix = "DIVINI "
        val suffix = "TV"
        // The whole title is measured to center it, then the suffix starts at the prefix's width,
        // so the two colors read as one centered word.
        val totalTitleW = titleMetrics.stringWidth(prefix + suffix)
        val titleX = (w - totalTitleW) / 2
        val titleY = 192
        g2.color = Color.WHITE
        g2.drawString(prefix, titleX, titleY)
        g2.color = Color(0, 240, 255)
        g2.drawString(suffix, titleX + titleMetrics.stringWidth(prefix), titleY)

        g2.font = Font("SansSerif", Font.PLAIN, 12)
        val subText = "Windows PC • v1.7.9"
        val subMetrics = g2.fontMetrics
        g2.color = Color(148, 163, 184)
        g2.drawString(subText, (w - subMetrics.stringWidth(subText)) / 2, 216)

        g2.font = Font("SansSerif", Font.PLAIN, 13)
        val statusText = "Chargement de l'application..."
        val statusMetrics = g2.fontMetrics
        g2.color = Color(203, 213, 225)
        g2.drawString(statusText, (w - statusMetrics.stringWidth(statusText)) / 2, 248)

        val barW = 280
        val barH = 6
        val barX = (w - barW) / 2
        val barY = 266
        val track = RoundRectangle2D.Float(barX.toFloat(), barY.toFloat(), barW.toFloat(), barH.toFloat(), barH.toFloat(), barH.toFloat())
        g2.color = Color(27, 36, 59)
        g2.fill(track)

        // Clipping to the track keeps the segment inside the rounded ends, and restoring the clip
        // keeps the border from being cut.
        val oldClip = g2.clip
        g2.clip(track)
        val segW = 96f
        // The phase is mapped to an ease-in-out t that goes 0, 1, 0 over a cycle; e.g. phase 0.25
        // gives t = 0.5 and segX = barX + 92, the middle of the 184 px of travel.
        val t = (1f - cos(phase * 2f * Math.PI.toFloat())) * 0.5f
        val segX = barX + ((barW - segW) * t)
        g2.paint = GradientPaint(segX, barY.toFloat(), Color(0, 240, 255), segX + segW, barY.toFloat(), Color(121, 40, 202))
        g2.fill(RoundRectangle2D.Float(segX, barY.toFloat(), segW, barH.toFloat(), barH.toFloat(), barH.toFloat()))
        g2.clip = oldClip

        g2.paint = GradientPaint(0f, 0f, Color(0, 240, 255), w.toFloat(), h.toFloat(), Color(121, 40, 202))
        g2.stroke = BasicStroke(2f)
        g2.drawRect(1, 1, w - 3, h - 3)
      } finally {
        g2.dispose()
      }
    }
  }
}

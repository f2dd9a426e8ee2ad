/*
 * Renders newline-separated text as black glyphs on a white PNG bitmap and returns it
 * Base64-encoded. getEncodedTextImage first lays out every line, wrapping any that is wider than
 * xWidth, and stores each piece with its position in PrintData while growing the height. It then
 * creates a canvas of xWidth by that height, draws the pieces, and passes the bitmap to
 * encodeBitmapToBase64.
 */
package cn.sj.cordova.bluetoothprint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import java.io.ByteArrayOutputStream

class TextToImageService {
    /**
     * One piece of text to draw: its left edge x and its baseline y, in pixels.
     */
    class PrintData(var xPos: Float, var yPos: Float, var strData: String)

    private fun encodeBitmapToBase64(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        /**
         * PNG is lossless, so the quality value of 100 has no effect on the output.
         */
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * Only "big" changes fontSize, and only "center" or "right" change position; any other value
     * gives normal size and left alignment. Any exception during layout or encoding returns null.
     */
    fun getEncodedTextImage(stringData: String, xWidth: Int = 385, fontSize: String = "normal", position: String = "left"): String? {

        try {

            val textPaint = Paint().apply {
                isAntiAlias = true
                color = Color.BLACK
                textSize = 25f
            }

            // align only decides the x offsets below; the paint keeps its default left alignment,
            // so x is always a piece's left edge.
            val align = when (position) {
                "center" -> Paint.Align.CENTER
                "right" -> Paint.Align.RIGHT
                else -> Paint.Align.LEFT
            }

            // yPosition is the text baseline passed to drawText, so the first normal line sits
            // 25 px down.
            var height = 30
            var yPosition = 25f
            var lineStep = 27f
            var heightStep = 30

            // "big" enlarges the glyphs, and with them the first baseline, the line step and the
            // height each line adds.
            if (fontSize == "big") {
                textPaint.textSize = 36f
                height = 44
                yPosition = 36f
                lineStep = 39f
                heightStep = 43
            }

            val stringList: MutableList<PrintData> = ArrayList()
            // An empty string still gives one empty line, so the result is a blank bitmap 30 px
            // high.
            val lines = stringData.split('\n')
            for (index in lines.indices) {
                var x = 0f
                val text = lines[index]
                var textWidth = textPaint.measureText(text)
                if (textWidth > xWidth) {
                    var temp = text
                    while (temp.isNotEmpty()) {
                        // Drop trailing characters until the piece fits the width
                        var subTemp = ""
                        // Characters are removed one at a time from the end, re-measuring after
                        // each, until the piece fits.
                        while (textWidth > xWidth) {
                            subTemp = if (subTemp.isEmpty())
                                temp.substring(0, temp.length - 1)
                            else subTemp.substring(0, subTemp.length - 1)
                            textWidth = textPaint.measureText(subTemp)
                        }
                        // An empty subTemp means the remainder already fits and is the line's last
                        // piece, so only that piece gets the alignment offset; earlier pieces sit
                        // at x 0.
                        if (subTemp.isEmpty()) {

                            if (align == Paint.Align.CENTER) {
                                if (textWidth < xWidth) {
                                    // For example, a 185 px piece in a 385 px width starts at x
                                    // 100.
                                    x = (xWidth - textWidth) / 2
                                }

                            } else if (align == Paint.Align.RIGHT) {
                                if (textWidth < xWidth) {
                                    x = (xWidth - textWidth)
                                }
                            }

                            stringList.add(PrintData(x, yPosition, temp))
                            temp = ""
                        } else {
                            stringList.add(PrintData(0f, yPosition, subTemp))
                            yPosition += lineStep
                            height += heightStep
                            // subTemp is a prefix of temp, so this removes the piece just added
                            // and leaves the rest for the next pass.
                            temp = temp.replaceFirst(subTemp, "")
                            textWidth = textPaint.measureText(temp)
                        }
                    }
                } else {

                    if (align == Paint.Align.CENTER) {
                        if (textWidth < xWidth) {
                            x = (xWidth - textWidth) / 2
                        }

                    } else if (align == Paint.Align.RIGHT) {
                        if (textWidth < xWidth) {
                            x = (xWidth - textWidth)
                        }
                    }

                    stringList.add(PrintData(x, yPosition, text))
                }

                // The step is added between lines, not after the last: three normal lines give
                // baselines 25, 52 and 79 and a height of 90.
                if (index != lines.size - 1) {
                    yPosition += lineStep
                    height += heightStep
                }
            }

            val bitmap = Bitmap.createBitmap(xWidth, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)

            for (obj in stringList) {
                println(obj.strData + "|" + obj.xPos + "|" + obj.yPos)
                canvas.drawText(obj.strData, obj.xPos, obj.yPos, textPaint)
            }

            return encodeBitmapToBase64(bitmap)

        } catch (e: Exception) {
            return null
        }
    }
}

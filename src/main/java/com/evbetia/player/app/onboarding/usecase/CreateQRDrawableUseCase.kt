/*
 * Encodes the URL with ZXing into a module matrix, then paints each set module black and each
 * clear one white into an ARGB bitmap. The bitmap is wrapped with the context's resources, so the
 * drawable scales by the display density.
 */
package com.evbetia.player.app.onboarding.usecase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Renders the pairing login URL as a black-on-white QR code. */
class CreateQRDrawableUseCase {
    fun build(context: Context, url: String): Drawable {
        // One module of quiet zone instead of ZXing's default of four, which leaves more of the
        // square for the code.
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Pixels are stored row by row: pixel (x, y) sits at index y * width + x.
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        return BitmapDrawable(context.resources, bitmap)
    }

    private companion object {
        const val QR_SIZE = 512
    }
}

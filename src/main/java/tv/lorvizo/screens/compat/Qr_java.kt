package tv.lorvizo.screens.compat

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Encodes [text] as a QR matrix; true is a dark module. */
internal fun qrMatrix(text: String): List<BooleanArray> {
    // Zero width and height give one bit per module; margin 0 leaves no quiet zone.
    val bits = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, 0, 0,
        mapOf(EncodeHintType.MARGIN to 0)
    )
    return (0 until bits.height).map { y ->
        BooleanArray(bits.width) { x -> bits.get(x, y) }
    }
}

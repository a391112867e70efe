package net.dramevan.mobile.game;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/** A QR symbol for share codes: a square of dark and light modules, made by ZXing. */
public final class QrCode {

    /** Error correction level, lowest to highest. */
    public enum Ecc {
        L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M),
        Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H);

        final ErrorCorrectionLevel level;

        Ecc(ErrorCorrectionLevel level) { this.level = level; }
    }

    /** Modules per side. */
    public final int size;
    private final ByteMatrix matrix;

    private QrCode(ByteMatrix matrix) {
        this.matrix = matrix;
        // QR symbols are square, so the width is the side length.
        this.size = matrix.getWidth();
    }

    /**
     * The bytes at the smallest version that holds them, or null when they don't fit in any. {@code mask} 0..7 fixes the mask pattern; -1 picks the best one.
     */
    public static QrCode encode(byte[] data, Ecc ecc, int mask) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (mask >= 0) hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
        try {
            // ISO-8859-1 maps each byte to one char, and it is ZXing's default byte-mode charset,
            // so the symbol carries the bytes as they are, with no ECI header.
            return new QrCode(Encoder.encode(new String(data, StandardCharsets.ISO_8859_1),
                    ecc.level, hints).getMatrix());
        } catch (WriterException | IllegalArgumentException tooLong) {
            return null;
        }
    }

    /** Whether the module at column x, row y is dark. */
    public boolean get(int x, int y) {
        // ByteMatrix holds 1 for a dark module and 0 for a light one.
        return matrix.get(x, y) == 1;
    }
}

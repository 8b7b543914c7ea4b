/*
 * Draws a decorative tile in a fixed 120 by 120 space that onDraw scales to the view. The
 * constructor maps a key to a style. That style picks the background colour and, through style %
 * 4, one of four ink patterns, and the constructor also builds the wave path for pattern 2. Each
 * draw paints the background, then the pattern, and finishes with centre discs.
 */
package uk.fendetro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Small radio artwork drawn locally on a canvas, without image requests. */
final class RadarArtwork extends View {
    private static final int[] COLORS = {
            0xffc3ef74, 0xfff5aa96, 0xffb4c9fc, 0xfff6d372,
            0xffd5b9ff, 0xff8fe4d2
    };
    private static final int INK = 0xff13201c;
    private static final int[] HEIGHTS = {14, 26, 37, 25, 45, 37, 20, 32, 19, 11};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int style;

    public RadarArtwork(Context context) {
        this(context, "rinse");
    }

    /**
     * The key must not be null, because switching on a null String throws. Other keys hash into 0
     * to 5, and floorMod keeps negative hash codes in that range.
     */
    RadarArtwork(Context context, String key) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        switch (key) {
            case "rinse": style = 0; break;
            case "nts": style = 1; break;
            case "worldwide": style = 2; break;
            case "unsigned": style = 3; break;
            default: style = Math.floorMod(key.hashCode(), COLORS.length); break;
        }
        // These are ten wave lines, each 9 units lower than the last. For y = 0 the line runs from
        // (0,20) to (60,20) bowing up, then on to (120,20) bowing down.
        for (int y = 0; y < 10; y++) {
            path.moveTo(0, y * 9 + 20);
            path.quadTo(30, y * 9 - 17, 60, y * 9 + 20);
            path.quadTo(90, y * 9 + 57, 120, y * 9 + 20);
        }
    }

    int accent() { return COLORS[style]; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The two axes scale separately, so a non-square view stretches the art.
        canvas.scale(getWidth() / 120f, getHeight() / 120f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent());
        canvas.drawRoundRect(0, 0, 120, 120, 15, 15, paint);
        paint.setColor(INK);
        // Saving here lets the pattern's rotations be undone before the centre discs are drawn.
        canvas.save();
        switch (style % 4) {
            case 0:
                canvas.rotate(-46, 60, 60);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.6f);
                // Nine nested ellipses grow by 4 across and 3 down per ring, so the outermost, i =
                // 8, has half-axes 63 and 33.
                for (int i = 0; i < 9; i++) {
                    canvas.drawOval(
                            60 - (31 + i * 4),
                            60 - (9 + i * 3),
                            60 + (31 + i * 4),
                            60 + (9 + i * 3), paint);
                }
                break;
            case 1:
                for (int i = 0; i < 10; i++) {
                    canvas.drawOval(47, 5, 73, 60, paint);
                    canvas.rotate(36, 60, 60);
                }
                break;
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
                canvas.drawPath(path, paint);
                break;
            default:
                // The bars are centred on y = 60, so bar 4, with height 45, spans y 15 to 105 and
                // x 52 to 58.
                for (int i = 0; i < HEIGHTS.length; i++) {
                    canvas.drawRoundRect(12 + i * 10, 60 - HEIGHTS[i], 18 + i * 10,
                            60 + HEIGHTS[i], 3, 3, paint);
                }
                break;
        }
        canvas.restore();
        // The paint is reset to fill here because patterns 0 and 2 leave it set to stroke.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(60, 60, 16, paint);
        paint.setColor(accent());
        canvas.drawCircle(60, 60, 8, paint);
        paint.setColor(INK);
        canvas.drawCircle(60, 60, 2.5f, paint);
        canvas.restore();
    }
}

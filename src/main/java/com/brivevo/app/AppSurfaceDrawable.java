/*
 * Paints an opaque background in three layers: a solid base colour, two radial glows at the
 * top-left and bottom-right corners, then a stroked tile pattern repeated across the bounds. The
 * constructor reads the pattern's paths once from the d attributes of path elements in an SVG
 * asset. If that read fails, the paths read so far are kept and the fills are still drawn. Glow
 * shaders are cached per size and rebuilt when the bounds change or setDark resets the cached
 * width.
 */
package com.brivevo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

final class AppSurfaceDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Path> paths = new ArrayList<>();
    private final float density;
    private boolean dark;
    private Shader topGlow;
    private Shader bottomGlow;
    /**
     * A value of -1 never equals a positive bound size, so it marks the cached shaders as stale.
     */
    private int shaderWidth = -1;
    private int shaderHeight = -1;

    AppSurfaceDrawable(Context context, boolean dark) {
        density = context.getResources().getDisplayMetrics().density;
        this.dark = dark;
        try (InputStream input = context.getAssets().open("islamic-geometry.svg")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "path".equals(parser.getName())) {
                    String data = parser.getAttributeValue(null, "d");
                    Path path = PathParser.createPathFromPathData(data);
                    // A null result is skipped, while an exception ends parsing for the whole
                    // asset.
                    if (path != null) paths.add(path);
                }
            }
        } catch (Exception ignored) {}
    }

    void setDark(boolean dark) {
        if (this.dark != dark) {
            this.dark = dark;
            // Resetting the cached width makes the next draw rebuild both glows in the new
            // colours.
            shaderWidth = -1;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // Empty bounds draw nothing and leave the cached shaders as they are.
        if (width <= 0 || height <= 0) return;
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.clipRect(0, 0, width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(dark ? 0xFF101013 : 0xFFF5F3ED);
        canvas.drawRect(0, 0, width, height, paint);
        if (shaderWidth != width || shaderHeight != height) {
            shaderWidth = width;
            shaderHeight = height;
            // The top glow is centred on the top-left corner with radii at 90% of the size. The
            // bottom glow is centred on the bottom-right corner with the full width and height as
            // radii.
            topGlow = ellipse(0, 0, width * 0.9f, height * 0.9f, dark ? 0x0BB59353 : 0x12B59353);
            bottomGlow = ellipse(width, height, width, height, dark ? 0x1A2D634A : 0x0D4B785B);
        }
        paint.setColor(0xFFFFFFFF);
        paint.setShader(topGlow);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(bottomGlow);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        // Larger tiles on wide screens; the pattern is drawn at 240 units per tile.
        boolean wide = width / density >= 850f;
        // For example, at density 2 a width of 1800 px is 900 dp, so each tile is 560 px, drawn at
        // scale 280/240.
        float tile = (wide ? 280 : 240) * density;
        float offsetX = (wide ? -110 : -100) * density;
        float offsetY = (wide ? -80 : -60) * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.85f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(dark ? 0x1CB59353 : 0x24B59353);
        // Negative offsets let the first row and column start partly off-screen. Each loop stops
        // once a tile's origin reaches the far edge.
        for (float y = offsetY; y < height; y += tile) {
            for (float x = offsetX; x < width; x += tile) {
                int tileSave = canvas.save();
                canvas.translate(x, y);
                canvas.scale(tile / 240f, tile / 240f);
                for (Path path : paths) canvas.drawPath(path, paint);
                canvas.restoreToCount(tileSave);
            }
        }
        canvas.restoreToCount(save);
    }

    private static Shader ellipse(float x, float y, float rx, float ry, int color) {
        // The gradient has unit radius and fades to transparent by 65% of it. The matrix stretches
        // it to radii rx and ry and moves its centre to (x, y).
        RadialGradient gradient = new RadialGradient(0, 0, 1, new int[] {color, 0x00000000}, new float[] {0, 0.65f}, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Radii below 1 are clamped to 1 so the scale never collapses to zero.
        matrix.setScale(Math.max(1f, rx), Math.max(1f, ry));
        matrix.postTranslate(x, y);
        gradient.setLocalMatrix(matrix);
        return gradient;
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Draw first fills the whole bounds with a solid colour.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}

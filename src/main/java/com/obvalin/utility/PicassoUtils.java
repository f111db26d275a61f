package com.obvalin.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * Image loading through Picasso. A path may be a URL, a content/file URI or a plain file path.
 */
public final class PicassoUtils {

    private static final float CORNER_RADIUS_DP = 8f;

    private PicassoUtils() {
    }

    public static void loadRoundedImage(String path, ImageView imageView) {
        RequestCreator request = load(path);
        if (request == null || imageView == null) return;
        float radius = CORNER_RADIUS_DP * imageView.getResources().getDisplayMetrics().density;
        request.fit().centerCrop().transform(new RoundedTransformation(radius)).into(imageView);
    }

    public static void loadCircularImage(String path, ImageView imageView, int placeholder) {
        if (imageView == null) return;
        RequestCreator request = load(path);
        if (request == null) {
            imageView.setImageResource(placeholder);
            return;
        }
        request.placeholder(placeholder).error(placeholder).fit().centerCrop()
                .transform(new RoundedTransformation(-1)).into(imageView);
    }

    public static void loadImage(String path, ImageView imageView, Callback callback) {
        RequestCreator request = load(path);
        if (imageView == null) return;
        if (request == null) {
            if (callback != null) callback.onError(new IllegalArgumentException("No image path"));
            return;
        }
        request.into(imageView, callback);
    }

    private static RequestCreator load(String path) {
        if (path == null || path.trim().isEmpty()) return null;
        if (path.startsWith("/")) return Picasso.get().load(new File(path));
        return Picasso.get().load(path);
    }

    /**
     * Rounds the corners by {@code radius} pixels; a negative radius crops to a circle.
     */
    private static class RoundedTransformation implements Transformation {

        private final float radius;

        RoundedTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            Bitmap bitmap;
            Bitmap input = source;
            if (radius < 0) {
                int size = Math.min(width, height);
                input = Bitmap.createBitmap(source, (width - size) / 2, (height - size) / 2, size, size);
                if (input != source) source.recycle();
                width = height = size;
            }
            bitmap = Bitmap.createBitmap(width, height, input.getConfig() != null ? input.getConfig() : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = radius < 0 ? width / 2f : radius;
            canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
            input.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            return radius < 0 ? "circle" : "rounded(" + radius + ")";
        }
    }
}

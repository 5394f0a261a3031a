// Stand-in for StfalconImageViewer: a full-screen dialog showing one image at a time through the
// given loader; a tap shows the next image, back closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A tap here wraps round to the next image, whereas the library's viewer pages by swiping and also
 * offers zoom and swipe-to-dismiss.
 */
public class StfalconImageViewer<T> {
    private final Builder<T> builder;
    private int position;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        this.position = Math.max(0, Math.min(builder.startPosition, builder.images.size() - 1));
    }

    private void show() {
        Context context = builder.context;
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> {
            if (builder.images.size() > 1) {
                position = (position + 1) % builder.images.size();
                builder.imageLoader.loadImage(imageView, builder.images.get(position));
            }
        });
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(imageView);
        dialog.show();
        if (!builder.images.isEmpty()) {
            builder.imageLoader.loadImage(imageView, builder.images.get(position));
        }
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = new ArrayList<>(images);
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.show();
            return viewer;
        }
    }
}

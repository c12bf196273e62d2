/*
 * Plugs a custom loader into Glide so each GlideUrl image is fetched over HTTP from the address
 * returned by ServerUrl.rewrite rather than the url as given. Glide calls both module methods at
 * setup, and only registerComponents changes anything.
 */
package net.caldetra.mea.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import net.caldetra.mea.network.ServerUrl;

/**
 * Lets Glide's image loads follow the server setting ({@link ServerUrl}): an image url on a
 * placeholder host is loaded from the configured server. Registered in the manifest as
 * {@code <meta-data android:name="net.caldetra.mea.image.ServerGlideModule" android:value="GlideModule"/>}.
 */
public class ServerGlideModule implements com.bumptech.glide.module.GlideModule {

    /**
     * Left empty so Glide keeps its default builder options.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Registers the loader Glide uses for GlideUrl to InputStream loads, so network loads of a
        // GlideUrl go through this factory.
        glide.register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                        // The requested width and height are ignored; a new GlideUrl is built from
                        // the rewritten string.
                        return new HttpUrlFetcher(new GlideUrl(ServerUrl.rewrite(model.toStringUrl())));
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}

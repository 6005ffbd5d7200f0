// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Codecs by type id, as an asset's "Type" field names them. */
public final class CodecMapCodec<T> {
    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public void register(@Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull BuilderCodec<? extends T> codec) {
        codecs.put(id, codec);
    }

    @Nullable
    public T create(@Nonnull String id) {
        BuilderCodec<? extends T> codec = codecs.get(id);
        return codec == null ? null : codec.create();
    }
}

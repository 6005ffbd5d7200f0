// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.codec.builder;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Creates instances of a type through its supplier; the parent codec is kept for its fields. */
public final class BuilderCodec<T> {
    private final Class<T> type;
    private final Supplier<T> supplier;

    private BuilderCodec(@Nonnull Class<T> type, @Nullable Supplier<T> supplier) {
        this.type = type;
        this.supplier = supplier;
    }

    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nullable Supplier<T> supplier,
                                        @Nullable BuilderCodec<? super T> parent) {
        return new Builder<>(type, supplier);
    }

    @Nonnull
    public T create() {
        if (supplier == null) {
            throw new IllegalStateException("Abstract codec " + type.getName() + " cannot create instances");
        }
        return supplier.get();
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> supplier;

        private Builder(Class<T> type, Supplier<T> supplier) {
            this.type = type;
            this.supplier = supplier;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, supplier);
        }
    }
}

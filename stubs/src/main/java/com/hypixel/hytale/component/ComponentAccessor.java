// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ComponentAccessor<ECS> {
    @Nullable
    <T> T getComponent(@Nonnull Ref<ECS> ref, @Nonnull ComponentType<ECS, T> type);

    @Nonnull
    ECS getExternalData();
}

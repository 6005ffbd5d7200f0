// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Sounds are not played by the stand-in. */
public final class SoundUtil {
    private SoundUtil() {
    }

    public static void playSoundEvent2d(Ref<EntityStore> ref, int soundEventIndex, SoundCategory category,
                                        ComponentAccessor<EntityStore> accessor) {
    }

    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z,
                                        ComponentAccessor<EntityStore> accessor) {
    }
}

// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** The empty archetype: a query that every entity matches. */
public final class Archetype<ECS> implements Query<ECS> {
    private Archetype() {
    }

    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>();
    }
}

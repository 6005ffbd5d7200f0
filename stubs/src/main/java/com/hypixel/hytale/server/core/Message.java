// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.asset.AssetPacks;

import java.util.List;

import javax.annotation.Nonnull;

/** Raw text, a translation key looked up in the loaded .lang files, or a join of both. */
public final class Message {
    private final String raw;
    private final String key;
    private final List<Message> parts;

    private Message(String raw, String key, List<Message> parts) {
        this.raw = raw;
        this.key = key;
        this.parts = parts;
    }

    public static Message raw(@Nonnull String text) {
        return new Message(text, null, List.of());
    }

    public static Message translation(@Nonnull String key) {
        return new Message(null, key, List.of());
    }

    public static Message join(@Nonnull Message... messages) {
        return new Message(null, null, List.of(messages));
    }

    public static Message empty() {
        return raw("");
    }

    /** The text a client shows; a key without a translation shows as the key itself. */
    @Nonnull
    public String render() {
        if (raw != null) {
            return raw;
        }
        if (key != null) {
            String text = AssetPacks.translate(key);
            return text == null ? key : text;
        }
        StringBuilder sb = new StringBuilder();
        parts.forEach(part -> sb.append(part.render()));
        return sb.toString();
    }

    @Override
    public String toString() {
        return render();
    }
}

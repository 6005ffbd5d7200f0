// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's custom page, checked as the client does: a missing layout, or a selector whose #element the
 * layout lacks, is an error and the page does not open (its windows stay for the caller to close). Whatever the page shows is printed.
 */
public final class PageManager {
    private static final Pattern DECLARED = Pattern.compile("#([A-Za-z0-9_]+)\\s*\\{");
    private final PlayerRef playerRef;
    private final WindowManager windowManager;
    private final List<Window> pageWindows = new ArrayList<>();
    @Nullable
    private CustomUIPage customPage;
    private Set<String> elements = Set.of();

    public PageManager(@Nonnull PlayerRef playerRef, @Nonnull WindowManager windowManager) {
        this.playerRef = playerRef;
        this.windowManager = windowManager;
    }

    @Nullable
    public CustomUIPage getCustomPage() {
        return customPage;
    }

    public boolean openCustomPageWithWindows(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                             @Nonnull CustomUIPage page, @Nonnull Window[] windows) {
        for (Window window : windows) {
            windowManager.openWindow(window);
            pageWindows.add(window);
        }
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        Set<String> declared = new HashSet<>();
        List<String> errors = new ArrayList<>();
        for (String path : commands.getLayouts()) {
            String layout = AssetPacks.layout(path);
            if (layout == null) {
                errors.add("missing layout " + path);
                continue;
            }
            Matcher matcher = DECLARED.matcher(layout);
            while (matcher.find()) {
                declared.add(matcher.group(1));
            }
        }
        errors.addAll(unresolved(commands, events.getSelectors(), declared));
        if (!errors.isEmpty()) {
            errors.forEach(error -> playerRef.show("page", "UI error: " + error));
            pageWindows.clear();
            return false;
        }
        customPage = page;
        elements = declared;
        playerRef.show("page", "open " + String.join(", ", commands.getLayouts()));
        print(commands);
        return true;
    }

    /** Esc, or a close asked by the page: the page is dismissed and the windows opened with it close. */
    public void closeCustomPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        CustomUIPage page = customPage;
        if (page == null) {
            return;
        }
        customPage = null;
        page.onDismiss(ref, store);
        List<Window> windows = new ArrayList<>(pageWindows);
        pageWindows.clear();
        for (Window window : windows) {
            windowManager.closeWindow(ref, window.getId(), store);
        }
        playerRef.show("page", "closed");
    }

    void update(@Nonnull UICommandBuilder commands) {
        List<String> errors = unresolved(commands, List.of(), elements);
        errors.forEach(error -> playerRef.show("page", "UI error: " + error));
        if (errors.isEmpty()) {
            playerRef.show("page", "update");
            print(commands);
        }
    }

    /** A data event that the client sends from the open page. */
    public void handleEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String rawData) {
        if (customPage != null) {
            customPage.handleDataEvent(ref, store, rawData);
        }
    }

    /** The selectors that the commands set, and the events bind, whose #element the layout does not declare. */
    private static List<String> unresolved(@Nonnull UICommandBuilder commands, @Nonnull List<String> eventSelectors,
                                           @Nonnull Set<String> declared) {
        List<String> selectors = new ArrayList<>(eventSelectors);
        commands.getValues().forEach(value -> selectors.add(value.getKey()));
        List<String> errors = new ArrayList<>();
        for (String selector : selectors) {
            String element = selector.replaceFirst("^#", "").replaceFirst("\\..*$", "");
            if (!declared.contains(element)) {
                errors.add("selector " + selector + " names no element of the layout");
            }
        }
        return errors;
    }

    private void print(@Nonnull UICommandBuilder commands) {
        for (Map.Entry<String, Object> value : commands.getValues()) {
            Object shown = value.getValue() instanceof Message message ? "\"" + message.render() + "\"" : value.getValue();
            playerRef.show("page", "  " + value.getKey() + " = " + shown);
        }
    }
}

// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.transaction;

public final class MoveTransaction<T extends Transaction> extends Transaction {
    public MoveTransaction(boolean succeeded) {
        super(succeeded);
    }
}

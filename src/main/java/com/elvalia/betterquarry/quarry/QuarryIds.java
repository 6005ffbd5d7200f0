/*
 * Recognises the four quarry block ids and maps them to tiers 1 to 4 and back. Ids may carry a
 * namespace or path prefix. Before comparing, normalizeId keeps only the part after the last colon
 * and then after the last slash. Matching on that final segment is exact and case-sensitive.
 */
package com.elvalia.betterquarry.quarry;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

public final class QuarryIds {
  public static final String QUARRY_ID_IRON = "Quarry_Block_Iron";
  public static final String QUARRY_ID_THORIUM = "Quarry_Block_Thorium";
  public static final String QUARRY_ID_COBALT = "Quarry_Block_Cobalt";
  public static final String QUARRY_ID_ADAMANTITE = "Quarry_Block_Adamantite";

  private QuarryIds() {
  }

  public static boolean isQuarryId(String id) {
    if (id == null) {
      return false;
    }
    if (equalsAny(id)) {
      return true;
    }
    // The raw id is tried first; only a prefixed form needs normalising.
    String normalized = normalizeId(id);
    return equalsAny(normalized);
  }

  /**
   * Returns 0 for any id that does not normalise to a known quarry, null included.
   */
  public static int tierFromId(String id) {
    String normalized = normalizeId(id);
    if (QUARRY_ID_IRON.equals(normalized)) {
      return 1;
    }
    if (QUARRY_ID_THORIUM.equals(normalized)) {
      return 2;
    }
    if (QUARRY_ID_COBALT.equals(normalized)) {
      return 3;
    }
    if (QUARRY_ID_ADAMANTITE.equals(normalized)) {
      return 4;
    }
    return 0;
  }

  /**
   * Inverse of tierFromId; any tier outside 1 to 4 gives null.
   */
  public static String idForTier(int tier) {
    return switch (tier) {
      case 1 -> QUARRY_ID_IRON;
      case 2 -> QUARRY_ID_THORIUM;
      case 3 -> QUARRY_ID_COBALT;
      case 4 -> QUARRY_ID_ADAMANTITE;
      default -> null;
    };
  }

  private static boolean equalsAny(String id) {
    if (id == null) {
      return false;
    }
    return QUARRY_ID_IRON.equals(id)
        || QUARRY_ID_THORIUM.equals(id)
        || QUARRY_ID_COBALT.equals(id)
        || QUARRY_ID_ADAMANTITE.equals(id);
  }

  public static String normalizeId(String id) {
    if (id == null) {
      return "";
    }
    String s = id.trim();
    int colon = s.lastIndexOf(':');
    // A separator at the very end is not stripped, so the result is never cut to nothing. For
    // example, "pack:blocks/Quarry_Block_Cobalt" becomes "blocks/Quarry_Block_Cobalt" and then
    // "Quarry_Block_Cobalt", while "x:" stays "x:".
    if (colon >= 0 && colon + 1 < s.length()) {
      s = s.substring(colon + 1);
    }
    int slash = s.lastIndexOf('/');
    if (slash >= 0 && slash + 1 < s.length()) {
      s = s.substring(slash + 1);
    }
    return s;
  }

  /**
   * The block's item id is checked first and its block id second, so either one naming a quarry is
   * enough.
   */
  public static boolean isQuarry(BlockType type) {
    if (type == null) {
      return false;
    }
    if (type.getItem() != null) {
      String itemId = type.getItem().getId();
      if (itemId != null && isQuarryId(itemId)) {
        return true;
      }
    }
    String id = type.getId();
    return isQuarryId(id);
  }
}

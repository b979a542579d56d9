/*
 * Warp search criteria: free text, an optional owner, category, world, price range and visibility,
 * plus sort order and paging. The constructor turns nulls into empty strings and empty Optionals,
 * so later code never sees a null filter.
 */
package org.bralevan.axoplayerwarps.model;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public record SearchQuery(
        String text,
        Optional<UUID> ownerUuid,
        String ownerName,
        String categoryId,
        String worldKey,
        Optional<BigDecimal> minimumPrice,
        Optional<BigDecimal> maximumPrice,
        Optional<WarpVisibility> visibility,
        SortMode sortMode,
        int page,
        int pageSize
) {
    public SearchQuery {
        text = text == null ? "" : text.trim();
        ownerUuid = ownerUuid == null ? Optional.empty() : ownerUuid;
        ownerName = ownerName == null ? "" : ownerName.trim();
        // Category is trimmed and lowercased the same way Category ids are, so " Shops " matches
        // shops.
        categoryId = categoryId == null ? "" : categoryId.trim().toLowerCase(Locale.ROOT);
        worldKey = worldKey == null ? "" : worldKey.trim();
        minimumPrice = minimumPrice == null ? Optional.empty() : minimumPrice;
        maximumPrice = maximumPrice == null ? Optional.empty() : maximumPrice;
        visibility = visibility == null ? Optional.empty() : visibility;
        sortMode = sortMode == null ? SortMode.MOST_VISITED : sortMode;
        // Page is at least 1, and pageSize is kept between 1 and 54, the slot count of a six-row
        // menu, so 0 becomes 1 and 100 becomes 54.
        page = Math.max(1, page);
        pageSize = Math.clamp(pageSize, 1, 54);
    }

    /**
     * Unfiltered listing of public warps with the given sort order and paging.
     */
    public static SearchQuery browse(SortMode sortMode, int page, int pageSize) {
        return new SearchQuery(
                "",
                Optional.empty(),
                "",
                "",
                "",
                Optional.empty(),
                Optional.empty(),
                Optional.of(WarpVisibility.PUBLIC),
                sortMode,
                page,
                pageSize
        );
    }
}

/*
 * Immutable warp record whose constructor checks the required fields and fills a default for each
 * optional one, so every instance comes out normalized however it was built. Each with-method
 * copies all components, swaps in the changed ones and stamps updatedAt with the current time. The
 * copy goes back through the same constructor, so new values get the same trimming, lowercasing
 * and clamping. requiresPaymentFor reads the clamped price to decide whether a visitor pays.
 */
package org.bralevan.axoplayerwarps.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record Warp(UUID id, String name, String normalizedName, UUID ownerUuid, String ownerName,
                   WarpLocation location, WarpVisibility visibility, WarpStatus status, String categoryId,
                   List<String> description, String iconData, BigDecimal price, String currencyId,
                   long visits, long uniqueVisitors, long favorites, RatingSummary rating, Instant createdAt,
                   Instant updatedAt, Instant lastVisitAt, Instant featuredUntil, boolean markedSafe) {
    /**
     * Order matters here: name is trimmed before it seeds normalizedName, and createdAt is
     * defaulted before updatedAt copies it. A null id, ownerUuid or location throws
     * NullPointerException, and a blank name throws IllegalArgumentException.
     */
    public Warp {
        Objects.requireNonNull(id, "id");
        name = requireText(name, "name");
        // A missing normalized name falls back to the trimmed name, so a name of "  Spawn Shop "
        // gives name "Spawn Shop" and normalizedName "spawn shop".
        normalizedName = normalizeName(normalizedName == null || normalizedName.isBlank() ? name : normalizedName);
        Objects.requireNonNull(ownerUuid, "ownerUuid");
        ownerName = ownerName == null || ownerName.isBlank() ? ownerUuid.toString() : ownerName.trim();
        Objects.requireNonNull(location, "location");
        visibility = visibility == null ? WarpVisibility.PUBLIC : visibility;
        status = status == null ? WarpStatus.ACTIVE : status;
        // A category of " Shops " becomes "shops", and a null or blank one becomes other.
        categoryId = categoryId == null || categoryId.isBlank() ? "other" : categoryId.trim().toLowerCase(Locale.ROOT);
        // List.copyOf stores an unmodifiable copy, so later edits to the caller's list do not show
        // up here; it also rejects null elements with NullPointerException.
        description = List.copyOf(description == null ? List.of() : description);
        iconData = iconData == null ? "" : iconData;
        // Negative prices are clamped, so -5 is stored as 0 and requiresPaymentFor then returns
        // false.
        price = price == null ? BigDecimal.ZERO : price.max(BigDecimal.ZERO);
        currencyId = currencyId == null || currencyId.isBlank() ? "vault" : currencyId.trim().toLowerCase(Locale.ROOT);
        rating = rating == null ? new RatingSummary(0, 0, new int[5]) : rating;
        // Counters, lastVisitAt and featuredUntil get no defaults, so the two instants may stay
        // null.
        createdAt = createdAt == null ? Instant.now() : createdAt;
        updatedAt = updatedAt == null ? createdAt : updatedAt;
    }

    /**
     * Lowercasing uses the root locale, so the result does not depend on the server's default
     * locale; a null input throws NullPointerException and a blank one throws
     * IllegalArgumentException, both labelled name.
     */
    public static String normalizeName(String input) {
        return requireText(input, "name").toLowerCase(Locale.ROOT);
    }

    private static String requireText(String value, String field) {
        Objects.requireNonNull(value, field);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
        return trimmed;
    }

    /**
     * The owner never pays, and a null player counts as someone other than the owner.
     */
    public boolean requiresPaymentFor(UUID player) {
        return price.signum() > 0 && !ownerUuid.equals(player);
    }

    public Warp withLocation(WarpLocation nextLocation) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, nextLocation, visibility, status,
                categoryId, description, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    /**
     * The normalized name is recomputed from the new name, replacing any custom one, so a null or
     * blank name fails here before the constructor runs.
     */
    public Warp withName(String nextName) {
        return new Warp(id, nextName, normalizeName(nextName), ownerUuid, ownerName, location, visibility,
                status, categoryId, description, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    /**
     * A null owner UUID throws, and a blank owner name falls back to the UUID string.
     */
    public Warp withOwner(UUID nextOwnerUuid, String nextOwnerName) {
        return new Warp(id, name, normalizedName, nextOwnerUuid, nextOwnerName, location, visibility, status,
                categoryId, description, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    public Warp withVisibility(WarpVisibility nextVisibility) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, nextVisibility, status,
                categoryId, description, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    public Warp withStatus(WarpStatus nextStatus) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, nextStatus,
                categoryId, description, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    public Warp withCategory(String nextCategoryId) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, status,
                nextCategoryId, description, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    public Warp withDescription(List<String> nextDescription) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, status,
                categoryId, nextDescription, iconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    public Warp withIconData(String nextIconData) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, status,
                categoryId, description, nextIconData, price, currencyId, visits, uniqueVisitors, favorites,
                rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    /**
     * Both values pass through the constructor, so a negative price is stored as zero and a blank
     * currency as vault.
     */
    public Warp withPrice(BigDecimal nextPrice, String nextCurrencyId) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, status,
                categoryId, description, iconData, nextPrice, nextCurrencyId, visits, uniqueVisitors,
                favorites, rating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    public Warp withRating(RatingSummary nextRating) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, status,
                categoryId, description, iconData, price, currencyId, visits, uniqueVisitors,
                favorites, nextRating, createdAt, Instant.now(), lastVisitAt, featuredUntil, markedSafe);
    }

    /**
     * Counters are replaced, not incremented, so callers pass the new totals; updatedAt moves to
     * now alongside the supplied visit time.
     */
    public Warp withVisitCounters(long nextVisits, long nextUniqueVisitors, Instant nextLastVisitAt) {
        return new Warp(id, name, normalizedName, ownerUuid, ownerName, location, visibility, status,
                categoryId, description, iconData, price, currencyId, nextVisits, nextUniqueVisitors,
                favorites, rating, createdAt, Instant.now(), nextLastVisitAt, featuredUntil, markedSafe);
    }
}

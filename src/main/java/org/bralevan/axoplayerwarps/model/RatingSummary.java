/*
 * Aggregates 1-to-5 ratings as a count, a score sum and a per-value histogram in which
 * distribution[i] counts ratings of i + 1. Each change returns a new summary. The array is copied
 * on the way in and on the way out, so callers cannot alter a summary.
 */
package org.bralevan.axoplayerwarps.model;

import java.util.Arrays;

public record RatingSummary(
        int totalRatings,
        int totalScore,
        int[] distribution
) {
    public RatingSummary {
        if (totalRatings < 0) {
            throw new IllegalArgumentException("totalRatings cannot be negative");
        }
        if (totalScore < 0) {
            throw new IllegalArgumentException("totalScore cannot be negative");
        }
        // A null or wrong-length array is replaced with zeros; bucket counts are not checked
        // against totalRatings.
        if (distribution == null || distribution.length != 5) {
            distribution = new int[5];
        } else {
            distribution = Arrays.copyOf(distribution, distribution.length);
        }
    }

    public int[] distribution() {
        return Arrays.copyOf(distribution, distribution.length);
    }

    public double average() {
        // For example, 3 ratings summing to 11 average 3.67, and no ratings give 0.
        return totalRatings == 0 ? 0D : (double) totalScore / totalRatings;
    }

    public RatingSummary add(int rating) {
        validateRating(rating);
        int[] next = distribution();
        next[rating - 1]++;
        return new RatingSummary(totalRatings + 1, totalScore + rating, next);
    }

    public RatingSummary replace(int oldRating, int newRating) {
        validateRating(oldRating);
        validateRating(newRating);
        int[] next = distribution();
        // The old bucket is decremented only when positive, so replacing a rating the histogram
        // never held still increments the new bucket.
        if (next[oldRating - 1] > 0) {
            next[oldRating - 1]--;
        }
        next[newRating - 1]++;
        // The count is unchanged; replacing a 2 with a 5 raises the score by 3.
        return new RatingSummary(totalRatings, totalScore - oldRating + newRating, next);
    }

    private static void validateRating(int rating) {
        if (rating < 1 || rating > 5) {
            throw new IllegalArgumentException("rating must be between 1 and 5");
        }
    }
}

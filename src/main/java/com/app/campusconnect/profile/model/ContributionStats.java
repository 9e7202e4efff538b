/*
 * Immutable holder for one user's contribution figures: upload count, points, rank and badge. All
 * four are set once in the constructor and only read back through getters, with no range or null
 * checks.
 */
package com.app.campusconnect.profile.model;

public class ContributionStats {
    private final int uploads;
    private final int contributionPoints;
    private final int rank;
    private final String badge;

    public ContributionStats(int uploads, int contributionPoints, int rank, String badge) {
        this.uploads = uploads;
        this.contributionPoints = contributionPoints;
        this.rank = rank;
        this.badge = badge;
    }

    public int getUploads() {
        return uploads;
    }

    public int getContributionPoints() {
        return contributionPoints;
    }

    public int getRank() {
        return rank;
    }

    public String getBadge() {
        return badge;
    }
}

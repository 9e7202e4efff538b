/*
 * Holds the fixed string codes the post feature uses for categories, visibility, departments, post
 * types, years and sort orders, each group also gathered into a list in declaration order.
 * getSemestersForYear maps a year code to its two semester codes, and getLabel turns any of these
 * codes into a display name. Both helpers switch on the same constants, which works only because
 * every constant is a compile-time String literal; two constants sharing a value inside one switch
 * would not compile. Codes that getLabel has no case for, such as the categories and visibilities,
 * fall through to a generic capitalizer.
 */
package com.app.campusconnect.post.model;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Centralized post feature constants (categories, visibility, department, type,
 * year, sort), labels, and utility helpers.
 */
public class PostConstants {

    /* --------------------------------------------------------------------- */
    /*  CATEGORY CONSTANTS                                                   */
    /* --------------------------------------------------------------------- */

    public static final String CATEGORY_STUDY_MATERIAL = "study_material";
    /**
     * Each category value is snake_case; getLabel has no case for these, so "project_showcase"
     * comes out as "Project Showcase" through the fallback.
     */
    public static final String CATEGORY_DISCUSSION     = "discussion";
    public static final String CATEGORY_EVENT          = "event";
    public static final String CATEGORY_CULTURAL       = "cultural";
    public static final String CATEGORY_ANNOUNCEMENT   = "announcement";
    public static final String CATEGORY_NOTICE         = "notice";
    public static final String CATEGORY_PROJECT_SHOWCASE = "project_showcase";
    public static final String CATEGORY_POLL           = "poll";

    /** Full list of available categories. */
    public static final List<String> CATEGORIES = Arrays.asList(
            CATEGORY_STUDY_MATERIAL,
            CATEGORY_DISCUSSION,
            CATEGORY_EVENT,
            CATEGORY_CULTURAL,
            CATEGORY_ANNOUNCEMENT,
            CATEGORY_NOTICE,
            CATEGORY_PROJECT_SHOWCASE,
            CATEGORY_POLL
    );

    /* --------------------------------------------------------------------- */
    /*  VISIBILITY CONSTANTS                                                 */
    /* --------------------------------------------------------------------- */

    public static final String VISIBILITY_PUBLIC          = "public";
    public static final String VISIBILITY_DEPARTMENT_ONLY = "department_only";
    public static final String VISIBILITY_YEAR_ONLY       = "year_only";

    /**
     * Arrays.asList gives a fixed-size view: add or remove throws UnsupportedOperationException,
     * while set would change the entry for every reader of this shared list.
     */
    public static final List<String> VISIBILITIES = Arrays.asList(
            VISIBILITY_PUBLIC,
            VISIBILITY_DEPARTMENT_ONLY,
            VISIBILITY_YEAR_ONLY
    );

    /* --------------------------------------------------------------------- */
    /*  DEPARTMENT CONSTANTS                                                 */
    /* --------------------------------------------------------------------- */

    public static final String DEPT_BCA   = "bca";
    /**
     * Department codes are lowercase and case-sensitive: getLabel maps "btech" to "B.Tech", but
     * "BTECH" misses the case and becomes "Btech" through the fallback.
     */
    public static final String DEPT_BTECH = "btech";
    public static final String DEPT_BSC   = "bsc";
    public static final String DEPT_MCA   = "mca";
    public static final String DEPT_BBA   = "bba";
    public static final String DEPT_MTECH = "mtech";
    public static final String DEPT_MBA   = "mba";
    public static final String DEPT_MSC   = "msc";

    public static final List<String> DEPARTMENTS = Arrays.asList(
            DEPT_BCA,
            DEPT_BTECH,
            DEPT_BSC,
            DEPT_MCA,
            DEPT_BBA,
            DEPT_MTECH,
            DEPT_MBA,
            DEPT_MSC
    );

    /* --------------------------------------------------------------------- */
    /*  POST TYPE CONSTANTS                                                  */
    /* --------------------------------------------------------------------- */

    public static final String TYPE_NOTES      = "notes";
    public static final String TYPE_PYQ        = "pyq";
    public static final String TYPE_ASSIGNMENT = "assignment";
    public static final String TYPE_PROJECT    = "project";
    public static final String TYPE_OTHER      = "other";

    public static final List<String> POST_TYPES = Arrays.asList(
            TYPE_NOTES,
            TYPE_PYQ,
            TYPE_ASSIGNMENT,
            TYPE_PROJECT,
            TYPE_OTHER
    );

    /* --------------------------------------------------------------------- */
    /*  YEAR CONSTANTS                                                       */
    /* --------------------------------------------------------------------- */

    public static final String YEAR_1 = "1";
    /**
     * Years are digit strings, not ints, so they compare with equals and can sit in the same
     * switch as the other codes.
     */
    public static final String YEAR_2 = "2";
    public static final String YEAR_3 = "3";
    public static final String YEAR_4 = "4";

    public static final List<String> YEARS = Arrays.asList(
            YEAR_1,
            YEAR_2,
            YEAR_3,
            YEAR_4
    );

    /* --------------------------------------------------------------------- */
    /*  SORT CONSTANTS                                                       */
    /* --------------------------------------------------------------------- */

    public static final String SORT_LATEST   = "latest";
    public static final String SORT_LIKES    = "likes";
    public static final String SORT_SAVES    = "saves";
    public static final String SORT_COMMENTS = "comments";

    public static final List<String> SORTS = Arrays.asList(
            SORT_LATEST,
            SORT_LIKES,
            SORT_SAVES,
            SORT_COMMENTS
    );

    /* --------------------------------------------------------------------- */
    /*  SEMESTERS — derived from year                                        */
    /*     Year 1 → [1,2]                                                   */
    /*     Year 2 → [3,4]                                                   */
    /*     Year 3 → [5,6]                                                   */
    /*     Year 4 → [7,8]                                                   */
    /* --------------------------------------------------------------------- */

    public static final List<String> SEMESTERS_ALL = Arrays.asList(
            "1","2","3","4","5","6","7","8"
    );

    /**
     * Year n maps to semesters 2n-1 and 2n, so "3" returns ["5","6"]; each call builds a new
     * two-element list, while null or any unknown year returns the shared eight-item
     * SEMESTERS_ALL.
     */
    public static List<String> getSemestersForYear(String year) {
        // A switch on a null String throws NullPointerException, so null has to be handled before
        // the switch.
        if (year == null) return SEMESTERS_ALL;
        switch (year) {
            case YEAR_1: return Arrays.asList("1", "2");
            case YEAR_2: return Arrays.asList("3", "4");
            case YEAR_3: return Arrays.asList("5", "6");
            case YEAR_4: return Arrays.asList("7", "8");
            default:     return SEMESTERS_ALL;
        }
    }

    /* --------------------------------------------------------------------- */
    /*  LABEL MAPPINGS                                                       */
    /*     - Readable names for display                                      */
    /* --------------------------------------------------------------------- */

    public static String getLabel(String value) {
        // The same guard is needed here, because the switch below would throw on null; an empty
        // value gets an empty label.
        if (value == null || value.isEmpty()) return "";

        // Matching is exact and case-sensitive; only the sort, department and post-type codes have
        // fixed labels, and everything else, including the year codes, goes to default.
        switch (value) {
            // Sort
            case SORT_LATEST:   return "Latest";
            case SORT_LIKES:    return "Most Liked";
            case SORT_SAVES:    return "Most Saved";
            case SORT_COMMENTS: return "Most Comment";

            // Departments
            case DEPT_BCA:   return "BCA";
            case DEPT_BTECH: return "B.Tech";
            case DEPT_BSC:   return "B.Sc";
            case DEPT_MCA:   return "MCA";
            case DEPT_BBA:   return "BBA";
            case DEPT_MTECH: return "M.Tech";
            case DEPT_MBA:   return "MBA";
            case DEPT_MSC:   return "M.Sc";

            // Post Types
            case TYPE_NOTES:      return "Notes";
            case TYPE_PYQ:        return "PYQ";
            case TYPE_ASSIGNMENT: return "Assignment";
            case TYPE_PROJECT:    return "Project";
            case TYPE_OTHER:      return "Other";

            default:
                // Capitalize generic fallback
                String clean = value.replace("_", " ");
                // Splitting on a single space leaves empty strings where spaces repeat, for
                // example from "a__b"; the length check below skips them, so no extra spaces reach
                // the label.
                String[] words = clean.split(" ");
                StringBuilder sb = new StringBuilder();
                for (String w : words) {
                    if (w.length() == 0) continue;
                    // The first letter is upper-cased and the rest lower-cased, so
                    // "department_only" becomes "Department Only" and "NOTICE" becomes "Notice".
                    sb.append(Character.toUpperCase(w.charAt(0)))
                            .append(w.substring(1).toLowerCase(Locale.ROOT))
                            .append(" ");
                }
                // trim drops the space appended after the last word; input made only of
                // underscores yields an empty label.
                return sb.toString().trim();
        }
    }

}

/*
 * Three-state answer that AdChecker.check gives about showing ads.
 */
package ads;

/**
 * Whether ads are shown: NEED shows them, NOT_NEED (premium) and WARNING show none.
 */
public enum AdAvailability {
    NEED, NOT_NEED, WARNING
}

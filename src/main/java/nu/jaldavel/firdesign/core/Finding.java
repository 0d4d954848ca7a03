/*
 * Carries one diagnostic; the severity's rawValue is its declaration index, so CRITICAL is 0.
 */
package nu.jaldavel.firdesign.core;

public record Finding(Finding.Severity severity, String code, String title, String message, String suggestion) {

    public enum Severity {
        CRITICAL, WARNING, INFO;

        public int rawValue() {
            return ordinal();
        }
    }
}

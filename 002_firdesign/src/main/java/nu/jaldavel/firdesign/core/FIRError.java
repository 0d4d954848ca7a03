/*
 * Defines the single unchecked exception the core raises, created only through static factories
 * that pair a Kind with an optional detail string and a fixed user-facing message built from that
 * detail. Equality and hashing use kind and detail alone, so two errors for the same file compare
 * equal even when thrown from different places.
 */
package nu.jaldavel.firdesign.core;

import java.util.Objects;

/** All errors the core can raise; the {@link #getMessage() message} is user-facing. */
public final class FIRError extends RuntimeException {

    public enum Kind {
        NO_DATA_ROWS,
        FILE_READ_FAILED,
        FILE_WRITE_FAILED,
        INVALID_PROJECT_FILE,
        NON_FINITE_IMPULSE
    }

    private final Kind kind;
    private final String detail;

    /**
     * Private, so every instance comes from a factory below; detail is null for noDataRows and
     * nonFiniteImpulse.
     */
    private FIRError(Kind kind, String detail, String message) {
        super(message);
        this.kind = kind;
        this.detail = detail;
    }

    public Kind kind() { return kind; }
    public String detail() { return detail; }

    public static FIRError noDataRows() {
        return new FIRError(Kind.NO_DATA_ROWS, null,
                "The measurement file contains no valid data rows (expected: frequency SPL [phase]).");
    }

    public static FIRError fileReadFailed(String name) {
        // The bare name is kept as detail so callers can match on it without parsing the message.
        return new FIRError(Kind.FILE_READ_FAILED, name, "Could not read the file \"" + name + "\".");
    }

    public static FIRError fileWriteFailed(String name) {
        return new FIRError(Kind.FILE_WRITE_FAILED, name, "Could not write the file \"" + name + "\".");
    }

    public static FIRError invalidProjectFile(String detail) {
        return new FIRError(Kind.INVALID_PROJECT_FILE, detail, "Invalid project file: " + detail);
    }

    public static FIRError nonFiniteImpulse() {
        return new FIRError(Kind.NON_FINITE_IMPULSE, null,
                "The filter impulse contains non-finite samples (NaN or Infinity) — the design is "
                + "invalid, so the export was aborted rather than writing a corrupt file.");
    }

    @Override
    public boolean equals(Object o) {
        // The message and stack trace are not compared. Objects.equals is used because detail may
        // be null.
        return this == o || (o instanceof FIRError e && kind == e.kind && Objects.equals(detail, e.detail));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal errors share a hash.
        return Objects.hash(kind, detail);
    }
}

package nu.jaldavel.shared;

import java.util.Objects;

/**
 * Typed, user-reportable failures.
 *
 * <p>{@link #kind()} identifies the failure, {@link #detail()} carries its variable part
 * (a file name or a reason), and {@link #getMessage()} is the English rendering.
 */
public final class FIRError extends RuntimeException {

    /** The user-facing failure kinds. */
    public enum Kind {
        /** A measurement file had no parseable data rows. ({@code detail}: none.) */
        NO_DATA_ROWS,

        /** A file could not be read. ({@code detail}: the file name.) */
        FILE_READ_FAILED,

        /** A file could not be written. ({@code detail}: the file name.) */
        FILE_WRITE_FAILED,

        /** A project file was not a valid document. ({@code detail}: why.) */
        INVALID_PROJECT_FILE,

        /** The designed impulse contains NaN/Infinity — the design is invalid, so the
         * export is aborted rather than written. */
        NON_FINITE_IMPULSE,

        /** A chosen file is not a recognizable filter. ({@code detail}: why.) */
        NOT_A_FILTER
    }

    private final Kind kind;
    private final String detail;

    private FIRError(Kind kind, String detail, String message) {
        super(message);
        this.kind = kind;
        this.detail = detail;
    }

    public Kind kind() {
        return kind;
    }

    /** The variable part of the message, or {@code null} for the fixed kinds. */
    public String detail() {
        return detail;
    }

    public static FIRError noDataRows() {
        return new FIRError(Kind.NO_DATA_ROWS, null,
                "The measurement file contains no valid data rows (expected: frequency SPL [phase]).");
    }

    public static FIRError fileReadFailed(String name) {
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
                "The filter impulse contains non-finite samples (NaN or Infinity) — the design is invalid, so the export was aborted rather than writing a corrupt file.");
    }

    public static FIRError notAFilter(String detail) {
        return new FIRError(Kind.NOT_A_FILTER, detail, "Not a filter file: " + detail);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FIRError e)) return false;
        return kind == e.kind && Objects.equals(detail, e.detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, detail);
    }
}

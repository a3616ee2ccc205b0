/*
 * Holds the name of the last stage reached, which identity and transport code set through step().
 * describe() joins that name with the error's class, its cause's class and the first stack frame
 * from this package.
 */
package it.elralia.lab;

/** Traccia non sensibile della fase e della classe che ha originato l'errore. */
final class CensusTrace {
    private String current = "START";

    void step(final String value) {
        current = value;
    }

    String describe(final Throwable error) {
        final StringBuilder out = new StringBuilder(current)
            .append(" / ").append(error.getClass().getSimpleName());
        final Throwable cause = error.getCause();
        if (cause != null && cause != error) {
            out.append(" / causa: ").append(cause.getClass().getSimpleName());
        }
        // Stops at the first frame from this package, giving for example "POST_STATUS /
        // SocketTimeoutException / CensusTransport.send:N".
        for (StackTraceElement frame : error.getStackTrace()) {
            final String name = frame.getClassName();
            if (name.startsWith("it.elralia.lab.")) {
                out.append(" / ")
                   .append(name.substring("it.elralia.lab.".length()))
                   .append(".")
                   .append(frame.getMethodName())
                   .append(":")
                   .append(frame.getLineNumber());
                break;
            }
        }
        return out.toString();
    }
}

/*
 * Unchecked exception whose message is the error text, with a "Trace:" line appended only when the
 * trace is not blank.
 */
package com.ixveno.autoprint.exceptions;

import static org.apache.commons.lang3.StringUtils.EMPTY;

import java.io.Serial;

import org.apache.commons.lang3.StringUtils;

public class GeneralException extends RuntimeException {

  @Serial private static final long serialVersionUID = 2691812544142256326L;

  public GeneralException(final String error, final String trace) {
    // For example, error "Timeout" and trace "x" give "Timeout\nTrace: x"; a blank trace gives
    // just "Timeout".
    super(
        StringUtils.join(
            error,
            StringUtils.isNotBlank(trace) ? StringUtils.join("\nTrace: ", trace) : EMPTY));
  }
}

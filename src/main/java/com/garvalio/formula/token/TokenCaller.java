/*
 * Carries per-evaluation options through the token tree: three flags and the ValueSource whose
 * equation is being evaluated, all fixed at construction. The evaluated flag starts false and is
 * the only mutable state, changed through setEvaluated. What each flag means is decided by the
 * code that reads it.
 */
package com.garvalio.formula.token;

import com.garvalio.common.ValueSource;

public final class TokenCaller {

    private final boolean strict;
    private final boolean partial;
    private final ValueSource owner;
    private final boolean lenient;
    private boolean evaluated;

    public TokenCaller(boolean strict, boolean partial, ValueSource whosEquation, boolean lenient) {
        this.strict = strict;
        this.partial = partial;
        owner = whosEquation;
        this.lenient = lenient;
        evaluated = false;
    }

    public final boolean isLenient() {
        return lenient;
    }

    public final boolean getEvaluated() {
        return evaluated;
    }

    public final boolean isStrict() {
        return strict;
    }

    public final boolean isPartial() {
        return partial;
    }

    /**
     * Returns the value passed as whosEquation.
     */
    public final ValueSource getEquation() {
        return owner;
    }

    public final void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }
}

/*
 * Immutable record of one expression evaluation, holding either a value with its display text or
 * an error, as flagged by ok.
 */
package com.evbetia.player.model.script;

/**
 * Outcome of evaluating one template expression: the node it reached, its value and the text
 * shown for it, or an error message.
 */
public class EvalResult {

    public final String expr;
    public final ValueNode node;
    public final Object value;
    public final String displayValue;
    public final boolean ok;
    public final String error;

    public EvalResult(String expr, ValueNode node, Object value, String displayValue, boolean ok, String error) {
        this.expr = expr;
        this.node = node;
        this.value = value;
        this.displayValue = displayValue;
        this.ok = ok;
        this.error = error;
    }

    /**
     * A result without a value; it shows as empty text.
     */
    public EvalResult(String expr, ValueNode node, boolean ok, String error) {
        // Passes an empty displayValue rather than null, so a successful result prints as "expr =
        // " with nothing after it.
        this(expr, node, null, "", ok, error);
    }

    @Override
    public String toString() {
        // Success shows the display text and failure shows the error, e.g. EvalResult(price =
        // 9.90) or EvalResult(price error: no value).
        return "EvalResult(" + expr + (ok ? " = " + displayValue : " error: " + error) + ")";
    }
}

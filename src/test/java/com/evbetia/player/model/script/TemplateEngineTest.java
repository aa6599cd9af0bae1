/*
 * Checks how TemplateEngine.evaluateTemplate turns text with ${...} expressions into output, using
 * ValueTree roots keyed by name. Each test builds its roots with tree(), evaluates through eval()
 * or a direct call, and reads the output, the literal flag, the skip flag and the error text from
 * the result. The last test also passes a listener and a template list, then changes a value in
 * the tree and commits it, to check that only a real change re-evaluates the template.
 */
package com.evbetia.player.model.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** Rules of the ${...} template engine that creatives' text rests on. */
public class TemplateEngineTest {

    /**
     * Builds a root from JSON text and commits it, the same setValue-then-commitChanges order that
     * the last test uses to fire listeners.
     */
    private static ValueTree tree(String json) {
        ValueTree tree = new ValueTree();
        tree.setJson(new Gson().fromJson(json, JsonObject.class));
        tree.commitChanges();
        return tree;
    }

    /**
     * Evaluates with no change listener, no template list and no content parameters, so the result
     * is produced once and nothing is registered.
     */
    private static TemplateEngine.TemplateEvalResult eval(String content, Map<String, ValueTree> props) {
        return TemplateEngine.evaluateTemplate(content, props, null, null, null);
    }

    @Test
    public void substitutesValuesFromTheTreeAroundLiteralText() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"user\":{\"name\":\"Ann\"},\"n\":3}"));
        // The same expression used twice with nothing between gives the value twice with no
        // separator, so "${p.n}${p.n}" with n = 3 becomes "33".
        TemplateEngine.TemplateEvalResult r = eval("Hi ${p.user.name}, ${p.n}${p.n}!", props);
        assertEquals("Hi Ann, 33!", r.getOutput());
        assertFalse(r.isLiteral());
        assertFalse(r.hasWarningsOrErrors());
    }

    @Test
    public void textWithoutExpressionOrWithEscapedOneStaysLiteral() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"a\":1}"));
        // Both forms stay unevaluated: the backslash keeps "${p.a}" as text, and "${unclosed" has
        // no closing brace, so the output equals the input and the result is marked literal.
        TemplateEngine.TemplateEvalResult r = eval("cost \\${p.a} and ${unclosed", props);
        assertEquals("cost \\${p.a} and ${unclosed", r.getOutput());
        assertTrue(r.isLiteral());
    }

    @Test
    public void anAfternoonTimeIsNotReadAsMorning() {
        // The default locale is set to US so that the "PM" marker is read, and it is restored in
        // finally so other tests don't run under it.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"t\":\"03/05/2024 2:30 PM\"}"));
            // "2:30 PM" must become 14:30 in the 24-hour pattern; reading it as morning would give
            // 02:30.
            assertEquals("14:30", eval("${p.t.formatTime('HH:mm')}", props).getOutput());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void missingValuesGiveEmptyTextAndAreReported() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"name\":\"Ann\"}"));

        // A missing root, a missing child and an unknown formatter each write nothing between the
        // brackets, but each leaves its own message in the error text.
        TemplateEngine.TemplateEvalResult noRoot = eval("[${q.name}]", props);
        assertEquals("[]", noRoot.getOutput());
        assertTrue(noRoot.buildErrorMessage("").contains("no property 'q'"));

        TemplateEngine.TemplateEvalResult noChild = eval("[${p.age}]", props);
        assertEquals("[]", noChild.getOutput());
        assertTrue(noChild.buildErrorMessage("").contains("'age' is not defined"));

        TemplateEngine.TemplateEvalResult noFormatter = eval("[${p.name.shout()}]", props);
        assertEquals("[]", noFormatter.getOutput());
        assertTrue(noFormatter.buildErrorMessage("").contains("'shout' is not defined"));
    }

    @Test
    public void suppressedErrorsAreNotReported() {
        ValueTree root = tree("{\"name\":\"Ann\"}");
        // The flag is set on the root, and the missing "age" below it then writes nothing and adds
        // no warning, while "name" still resolves.
        root.setSupressErrors(true);
        TemplateEngine.TemplateEvalResult r = eval("[${p.age}][${p.name}]", Collections.singletonMap("p", root));
        assertEquals("[][Ann]", r.getOutput());
        assertFalse(r.hasWarningsOrErrors());
    }

    @Test
    public void formattersFormatTheValueAndTheirArguments() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"price\":\"12,999\",\"q\":\"2.25\"}"));
        TemplateEngine.TemplateEvalResult r = eval(
                "${p.price.priceInt()}|${p.price.priceFract()}|${p.q.number('1')}|${p.q.currency('EUR ', '1')}", props);
        assertEquals("12|99|2.3|EUR 2.3", r.getOutput());
        assertFalse(r.hasWarningsOrErrors());
    }

    @Test
    public void aFormatterThatCannotConvertReportsAnErrorAndWritesNothing() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"name\":\"Ann\"}"));
        TemplateEngine.TemplateEvalResult r = eval("[${p.name.price()}]", props);
        assertEquals("[]", r.getOutput());
        assertTrue(r.buildErrorMessage("").contains("can't convert to price 'Ann'"));
    }

    @Test
    public void skipCreativeIfNotStopsOnAFalseValueOnly() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"on\":true,\"off\":false}"));
        // A true value writes nothing and keeps the creative, so the text around it is joined as
        // "ab".
        TemplateEngine.TemplateEvalResult kept = eval("a${p.skipCreativeIfNot('on')}b", props);
        assertFalse(kept.skipCreative);
        assertEquals("ab", kept.getOutput());

        // A false value marks the creative to be skipped, and the output stops at that expression:
        // only the "a" before it remains.
        TemplateEngine.TemplateEvalResult skipped = eval("a${p.skipCreativeIfNot('off')}b", props);
        assertTrue(skipped.skipCreative);
        assertEquals("a", skipped.getOutput());

        // A key that isn't there skips the creative as well.
        assertTrue(eval("${p.skipCreativeIfNot('none')}", props).skipCreative);
    }

    @Test
    public void contentParametersAreReplacedBeforeExpressionsAreEvaluated() {
        Map<String, ValueTree> props = Collections.singletonMap("p", tree("{\"city\":\"Oslo\"}"));
        // The parameter map replaces "{{place}}" with an expression, and the result shows that
        // expression then being evaluated to "Oslo".
        TemplateEngine.TemplateEvalResult r = TemplateEngine.evaluateTemplate(
                "Weather in {{place}}", props, null, null, Collections.singletonMap("{{place}}", "${p.city}"));
        assertEquals("Weather in Oslo", r.getOutput());
    }

    @Test
    public void aChangedValueReEvaluatesTheTemplateForItsListener() {
        ValueTree root = tree("{\"name\":\"Ann\"}");
        List<TemplateEngine.ITemplate> templates = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // Passing a listener and a list registers the template, so it can be re-evaluated later;
        // the list receives exactly one entry for this text.
        TemplateEngine.evaluateTemplate("Hi ${p.name}", Collections.singletonMap("p", root),
                (template, result) -> seen.add(result.getOutput()), templates, null);
        assertEquals(1, templates.size());

        // Setting the same value and committing notifies no one; only the change to "Bob" below
        // re-evaluates the template and hands "Hi Bob" to the listener.
        root.getChild("name").setValue("Ann");
        root.commitChanges();
        assertTrue("an unchanged value notifies nobody", seen.isEmpty());

        root.getChild("name").setValue("Bob");
        root.commitChanges();
        assertEquals(Collections.singletonList("Hi Bob"), seen);
    }
}

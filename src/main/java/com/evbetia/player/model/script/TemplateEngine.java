/*
 * Turns text containing ${root.path} expressions into templates and evaluates each expression
 * against a map of named ValueTree roots. compile splits the text with EXPR_PATTERN into
 * alternating literal and expression parts, and collects parse warnings and the roots each
 * expression refers to. Text without "${" becomes a LiteralTemplate. evaluateTemplate first
 * applies plain string replacements, then compiles and evaluates; for non-literal templates it can
 * attach a change listener and return the template. An ExpressionTemplate subscribes to its roots
 * and, once evaluated and given a listener, re-evaluates on each root update. It notifies the
 * listener only when the output text or the skip flag differs.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class TemplateEngine {

    /**
     * Group 1 is the whole ${...} and group 2 the text inside it. The lookbehind skips a "${"
     * preceded by a backslash, and the lazy [^}]* stops at the first '}', so braces cannot nest;
     * "a${x.y}b" gives group 2 "x.y".
     */
    static final Pattern EXPR_PATTERN = Pattern.compile("(?<!\\\\)(\\$\\{([^}]*?)\\})");

    /**
     * The engine keeps no per-call state, so this single instance from instance() serves every
     * caller.
     */
    static final TemplateEngine instance = new TemplateEngine();
    
    // exact or a bit false-positive on escaped "${" sequences;     

    public boolean mayHaveExpression(CharSequence content) {
        // A cheap scan that lets compile skip the regex. The i < lastIdx guard keeps charAt(i+1)
        // in range, and empty content gives lastIdx -1, so the loop never runs and the result is
        // false.
        int lastIdx = content.length()-1;
        for (int i = 0; i <= lastIdx; i++) {
            if (content.charAt(i) == '$' && i < lastIdx && content.charAt(i+1)=='{')
                return true;
        }
        return false;
    }
    
    public ITemplate compile(String content, final Map<String,ValueTree> properties) {
        if (!mayHaveExpression(content))
            return new LiteralTemplate(content);
        
        List<ITemplatePart> templateParts = new ArrayList<>(3);
        List<ValueTree> exprRoots = new ArrayList<>(1);
        List<String> warnings = new ArrayList<>(0);
        Matcher m = EXPR_PATTERN.matcher(content);
        // Holds the end of the previous ${...} so the text between matches can become a literal.
        // For "a${x}b${y}" the parts are literal "a", expr x, literal "b", expr y.
        int lastMatchEnd = 0;
        while(m.find()) {
            int start = m.start(1);
            // Adjacent expressions such as "${a}${b}" leave nothing between them, and this check
            // keeps empty literals out.
            if (start > lastMatchEnd) {
                templateParts.add(new TemplateLiteral(content.subSequence(lastMatchEnd, start)));
            }
            lastMatchEnd = m.end(1);
            
            String expression = m.group(2);
            // TODO handle escaped chars
            TemplateExpression templateExpr = new TemplateExpression(expression, properties);
            templateParts.add(templateExpr);

            // A parse problem only becomes a warning, and the part is still added; with a null
            // root it appends nothing at evaluation.
            if (templateExpr.parseError != null)
                warnings.add(templateExpr.parseError);
            // Only resolved roots are collected, because ExpressionTemplate subscribes to these; a
            // root used twice appears twice.
            if (templateExpr.root != null)
                exprRoots.add(templateExpr.root);
        }
        // The regex can find nothing even when mayHaveExpression said yes, for example "\${x}" or
        // a "${" with no closing brace. In that case the content is returned unchanged as a
        // literal.
        if (templateParts.size() > 0) {
            int contentLen = content.length();
            // Adds the text after the last expression, for example "b" in "${x}b".
            if (lastMatchEnd < contentLen) 
                templateParts.add(new TemplateLiteral(content.subSequence(lastMatchEnd, contentLen)));
            return new ExpressionTemplate(templateParts, exprRoots, properties, warnings);
        }
        else
            return new LiteralTemplate(content);
    }
    
    /**
     * Returns the evaluation of content after placeholder replacement. When resultTemplates is
     * given, it ends up holding the compiled template if it has expressions, so the caller can
     * keep it alive or inspect it. A changeListener is attached to that template for later
     * re-evaluations.
     */
    public static TemplateEvalResult evaluateTemplate(String content, final Map<String,ValueTree> properties, ITemplateListener changeListener, List<ITemplate> resultTemplates, Map<String, String> contentParametersMapping) {
        // Replacement runs before compiling, so a mapped value may itself bring in ${...}
        // expressions.
        String s = replacePlaceholders(content, contentParametersMapping);
        // Validate.isTrue throws IllegalArgumentException here, so a listener is never attached
        // without a list to hand back the template.
        Validate.isTrue(changeListener == null || resultTemplates != null, "resultTemplates must be set if changeListener is set");
        
        // The list is cleared even when the result turns out literal, so a literal result leaves
        // it empty.
        if (resultTemplates != null) 
            resultTemplates.clear();
        
        ITemplate template = instance().compile(s, properties);
        TemplateEvalResult evalResult = template.evaluate(properties);
        // A literal template never changes, so it gets neither listener nor list entry.
        if (!template.isLiteral()) {
            if (changeListener != null) 
                template.setChangeListener(changeListener);
            if (resultTemplates != null) 
                resultTemplates.add(template);
        }
        return evalResult;
        
    }
    
    /**
     * Each key is replaced literally (String.replace, not a regex), in the map's iteration order.
     * Each step works on the previous step's output, so a later key can match text an earlier
     * value inserted. A null map returns content unchanged.
     */
    private static String replacePlaceholders(String content, Map<String, String> placeholdersMapping){
        String result = content;
        if(placeholdersMapping != null) {
            for(Map.Entry<String, String> placeholder : placeholdersMapping.entrySet()){
                result = result.replace(placeholder.getKey(), placeholder.getValue());
            }
        }
        return result;
    }

    public static TemplateEngine instance() {
        return instance;
    }

    /**
     * Fixed text: evaluation ignores the properties, there are no warnings, and the listener is
     * dropped.
     */
    public static class LiteralTemplate implements ITemplate {

        public final String content;

        public LiteralTemplate(String content) { this.content = content; }

        @Override
        public TemplateEvalResult evaluate(Map<String,ValueTree> properties) {
            return new TemplateEvalResult(content);
        }

        @Override
        public List<String> getParseWarnings() {
        
            return Collections.emptyList();  
        }

        @Override
        public void setChangeListener(ITemplateListener listener) {}

        @Override
        public boolean isLiteral() {
            return true;
        }
    }

    /**
     * Plain text between expressions, appended unchanged during evaluation.
     */
    public static class TemplateLiteral implements ITemplatePart {
        public final CharSequence content;
				
        public TemplateLiteral(CharSequence content) {
            this.content = content;
        }

        @Override
        public void evaluate(StringBuilder output, final Map<String,ValueTree> properties, final List<EvalResult> result, final List<String> errors) {
            output.append(content);
        }
    
        public String toString() { return "TemplateLiteral('" + content + "')"; }
    }

    /**
     * One ${...}. The part before the first '.' names a root in the properties map, and the rest
     * is the path handed to that root's eval.
     */
    public static class TemplateExpression implements ITemplatePart {
        public final String rootName;
        public final String expression;
        public final ValueTree root;
        public final String expressionSrc;
        public final String parseError;
    
        public TemplateExpression(String expr, final Map<String,ValueTree> properties) {
            String error = null;

            // For "user.name.upper()" rootName is "user" and expression is "name.upper()". A
            // leading '.' gives index 0, which fails the > 0 test, so the whole text becomes
            // rootName.
            int rootNameEnd = expr.indexOf(".");
            if (rootNameEnd > 0) { 
                rootName = expr.substring(0, rootNameEnd);
                // A trailing dot, as in "user.", leaves an empty path and records an error.
                if (rootNameEnd != expr.length() - 1) {
                    expression = expr.substring(rootNameEnd + 1, expr.length());
                }
                else {
                    expression = "";
                    if (true) {
                        error = "unexpected '.' at the end of '" + expr;
                    }
                }
            } else { 
                rootName = expr;
                expression = "";
            }
            // The root is bound once here, so evaluate uses this ValueTree and not a later entry
            // in the map it receives.
            root = properties.get(rootName);
            // A missing property is reported only if the trailing-dot error has not already been
            // recorded.
            if (root == null && error == null) {
                error = "no property '" + rootName + "' in '" + expr + "' ";
            }
            expressionSrc = expr;
            
            // A root that suppresses errors clears any parse error, including the trailing-dot
            // one.
            if (root != null && root.isSupressErrors()) {
                error = null;
            }
            parseError = error;
        }

        @Override
        public void evaluate(StringBuilder output, final Map<String,ValueTree> properties, final List<EvalResult> results, final List<String> errors) {
            // An unresolved root contributes no text, no result and no error.
            if (root != null) {
                // The full expression text goes along as the source reference for messages, and
                // expression as the path to walk.
                EvalResult evalResult = root.eval(expressionSrc, expression);
                results.add(evalResult);
                if (evalResult.error != null && !root.isSupressErrors()) {
                    errors.add(evalResult.error);
                }
                output.append(evalResult.displayValue);
            }
        }

        public String toString() { return "TemplateExpression('" + expression + "')"; }
    }

    /**
     * A compiled template with expressions. Its parts are evaluated in order into one string, and
     * it listens on each referenced root to re-evaluate when values change.
     */
    public static class ExpressionTemplate implements ITemplate {
        public final List<ValueTree> roots;
        public final List<ITemplatePart> templateParts;
        public final List<String> compileWarnings;
        /**
         * Volatile because it is written by setChangeListener and read inside changeHandler, which
         * runs whenever a root notifies.
         */
        volatile ITemplateListener changeListener;
        private final Map<String, ValueTree> properties; 
        /**
         * Stays null until the first evaluate, so root updates before then are ignored.
         */
        volatile TemplateEvalResult lastResult = null;

        public ExpressionTemplate(List<ITemplatePart> templateParts, List<ValueTree> expressionRoots, final Map<String, ValueTree> properties, List<String> warnings) {
            this.roots = Collections.unmodifiableList(expressionRoots);
            this.templateParts = Collections.unmodifiableList(templateParts);
            this.properties = properties;
            this.compileWarnings = warnings;
            
            // Field initializers run before the constructor body, so changeHandler is already set
            // when it is registered here.
            for (ValueTree root : roots) {
                root.addListener(changeHandler);
            }                   
        }

        @Override
        public TemplateEvalResult evaluate(final Map<String,ValueTree> properties) {
            StringBuilder output = new StringBuilder();
            List<EvalResult> evaluated = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            boolean skipCreative;
            // A SkipCreativeException from any part, which evalMember rethrows from a formatter,
            // stops the remaining parts. The output built so far is kept and skipCreative is set.
            try {
                skipCreative = false;
                for (ITemplatePart part : templateParts) {
                    part.evaluate(output, properties, evaluated, errors);
                }
            }
            catch (SkipCreativeException e) {
                skipCreative = true;
            }
            lastResult = new TemplateEvalResult(this, roots, errors, evaluated, output.toString(), skipCreative); 
            return lastResult;
        }
        
        /**
         * Re-evaluates after a root reports changed nodes. It compares against the previous result
         * so the listener hears only about visible changes.
         */
        ValueTree.IValueListener changeHandler = new ValueTree.IValueListener() {
            @Override
            public void update(ValueTree observable, Set<ValueNode> values) {
                ITemplateListener changeListener = getChangeListener();
                // Both a listener and a previous result are needed; without lastResult there is
                // nothing to compare against.
                if (changeListener != null && lastResult != null) {
                    TemplateEvalResult oldResult = lastResult;
                    // Uses the properties captured at construction. Note that evaluate itself
                    // replaces lastResult, which is why oldResult is read first.
                    TemplateEvalResult newResult = evaluate(properties);

                    // For example, if a changed node is not used by any expression and the text
                    // stays "Hi Bob", the listener is not called.
                    if (!StringUtils.equals(newResult.output, oldResult.output) || newResult.skipCreative != oldResult.skipCreative) {
                        changeListener.update(ExpressionTemplate.this, newResult);
                        lastResult = newResult;
                    }
                }
            }
        };
        
        public ITemplateListener getChangeListener() {
            return changeListener;
        }

        public void setChangeListener(ITemplateListener listener) {
            changeListener = listener;
        }
        
        @Override
        public List<String> getParseWarnings() {
            return compileWarnings;
        }

        @Override
        public boolean isLiteral() {
            return false;
        }
    }
    
    /**
     * Receives the template and its new result when the rendered output changes.
     */
    public interface ITemplateListener extends IListener<ExpressionTemplate, TemplateEvalResult> { }
    
    public interface ITemplate {
        public TemplateEvalResult evaluate(final Map<String,ValueTree> properties);

        public List<String> getParseWarnings(); 

        public void setChangeListener(ITemplateListener listener);

        boolean isLiteral();
    }

    /**
     * A template part appends its text to output. Expression parts also add to the results and
     * errors lists.
     */
    public interface ITemplatePart {
        void evaluate(StringBuilder output, final Map<String,ValueTree> properties, final List<EvalResult> result, final List<String> errors);
    }
    
    /**
     * The outcome of one evaluation. Literal results have empty lists, while expression results
     * keep the errors and per-expression results of that run.
     */
    public static class TemplateEvalResult {
        public final List<ValueTree> roots;
        public final List<String> errors;
        public final List<EvalResult> evaluated;
        public final String output; 
        public final boolean skipCreative;
        public final ITemplate template;

        public TemplateEvalResult(ITemplate template, List<ValueTree> roots, List<String> errors, List<EvalResult> evaluated, String output, boolean skipCreative) {
            this.roots = roots;
            this.errors = errors;
            this.evaluated = evaluated;
            this.output = output;
            this.skipCreative = skipCreative;
            this.template = template;
        }
        
        /**
         * Builds a result for literal text: no roots, no errors, a never-skipped output and a
         * LiteralTemplate wrapping the same text.
         */
        public TemplateEvalResult(String content) {
            this.roots = Collections.emptyList();
            this.errors = Collections.emptyList();
            this.evaluated = Collections.emptyList();
            this.output = content;
            this.skipCreative = false;
            this.template = new LiteralTemplate(content);
        }
        
        /**
         * Returns "" when there are neither evaluation errors nor compile warnings. Otherwise a
         * non-blank prefix comes first on its own line. Errors and then warnings follow, each
         * joined with newlines after dropping repeats in first-seen order.
         */
        public String buildErrorMessage(String messagePrefix) {
            Collection<String> warnings = template.getParseWarnings();
            Collection<String> errors = this.errors;
            if (errors.isEmpty() && warnings.isEmpty()) {
                return ""; 
            }            
            StringBuilder message = new StringBuilder();
            if (!StringUtils.isBlank(messagePrefix)) {
                message.append(messagePrefix);
                message.append("\n");
            }
            if (!errors.isEmpty()) {
                errors = new LinkedHashSet<>(errors);
                message.append(StringUtils.join(errors, "\n"));
            }
            if (!warnings.isEmpty()) {
                // drop duplicates while keeping the original order
                warnings = new LinkedHashSet<>(warnings);
                message.append(StringUtils.join(warnings, "\n"));
            }            
            return message.toString();
        }
        
        /**
         * Compile warnings come from the template and errors from this evaluation; either one
         * makes this true.
         */
        public boolean hasWarningsOrErrors() {
            Collection<String> warnings = template.getParseWarnings();
            return !(warnings.isEmpty() && errors.isEmpty());
        }
        
        public boolean isLiteral() {
            return template.isLiteral();
        }
        
        /**
         * Never returns null, so callers can use the text directly.
         */
        public String getOutput() {
            return output != null ? output : "";
        }
    }
}

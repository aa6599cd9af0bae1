/*
 * A mutable tree of values with named, insertion-ordered children, filled from Gson JSON and
 * queried with dotted paths. Setters mark a node dirty, and commitChanges walks the subtree,
 * collecting dirty nodes and clearing the flags. eval splits a path on '.', descends through the
 * children while segment names match, and treats the first unmatched segment (or the rest of the
 * text) as name(args). That call is resolved through ValueFormatters.DEFAULT and produces an
 * EvalResult. A composite node that had no other value holds its own children map as its value.
 */
package com.evbetia.player.model.script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Objects;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueNode {

    final static public boolean IS_DISPLAY_DEBUG = false;
    
    /**
     * Null until createChildren; the LinkedHashMap keeps insertion order, which is JSON field
     * order or array index order.
     */
    volatile Map<String, ValueNode> children;
    volatile Object value;
    /**
     * Starts true so the first commitChanges reports a newly built node as changed.
     */
    volatile boolean isDirty = true;
    
    long updated = 0;

    public ValueNode() { }

    public ValueNode(Object value) {
        this.value = value;
    }
    
    public String toString() {
        if (hasChildren()) {
            StringBuilder sb = new StringBuilder("[");
            for (String key : children.keySet()) {
                ValueNode node = children.get(key);
                sb.append(" key - '");
                sb.append(key);
                sb.append("' value - '");
                if (node != null) {
                    sb.append(node.toString());
                    sb.append("', ");
                }
                else {
                    sb.append("-null-");
                }                    
            }
            sb.append("]");
            return sb.toString();
        }
        else 
            return getDisplayValue();
    }
    
    /**
     * When the value is the children map itself, this prints "[]" instead of the map's contents; a
     * null value prints "".
     */
    public String getDisplayValue() {
        Object value = getValue();
        Map<String, ValueNode> children = this.children;
        if (value == children && children != null) 
            return "[]";
        
        String result;
        if (value != null)
            result = value.toString();
        else 
            result = "";

        return result;
    }
    
    /**
     * Unlike getDisplayValue, this keeps null as null.
     */
    public String getStringValue() {
        Object value = getValue();
        return value != null ? value.toString() : null;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value and dirty flag change only when Objects.equal reports a difference, so setting the
     * same value again leaves isDirty as it was.
     */
    public ValueNode setValue(Object value) {
        Object oldValue = this.value;
        if (!Objects.equal(value, oldValue)) {
            this.value = value;
            isDirty = true;
        }
        return this;
    }

    /**
     * A node whose children map exists but is empty still counts as empty when its value is null.
     */
    public boolean isEmpty() {
        return !hasChildren() && this.value == null;
    }

    public boolean hasChildren() {
        Map<String, ValueNode> children = this.children;
        return children != null && !children.isEmpty();
    }

    public ValueNode getChild(String name) {
        Map<String, ValueNode> children = this.children;
        return children != null ? children.get(name) : null;
    }

    public Map<String, ValueNode> getChildren() { 
        return children;
    }
    
    public boolean hasChild(String name) {
        Map<String, ValueNode> children = this.children;
        return children != null && children.containsKey(name);
    }
    
    public Map<String, ValueNode> createChildrenMap() {
        return new LinkedHashMap<>();
    }

    /**
     * Synchronized so concurrent callers share one map. If the node has no value yet, the map
     * becomes its value, so getValue returns the composite.
     */
    public synchronized Map<String, ValueNode> createChildren() {
        if (children == null) {
            children = createChildrenMap();
            if (value == null) 
                setValue(children);
            isDirty = true;
        }
        return children;
    }
    
    /**
     * The value is left as it is, so setJson sets the scalar value before calling this.
     */
    public synchronized void removeChildren() {
        if (children != null) {
            children = null;
            isDirty = true;
        }
    }

    /**
     * Marks dirty even when the same child is put again under the same name.
     */
    public void setChild(String name, ValueNode value) {
        Map<String, ValueNode> children = createChildren();
        children.put(name, value);
        isDirty = true;
    }

    /**
     * An existing child is returned with its value and children intact, which lets setJson update
     * nodes in place.
     */
    public ValueNode createChild(String name) {
        ValueNode child = getChild(name);
        if (child == null) {
            setChild(name, child = new ValueNode());
        }
        return child;
    }

    public boolean getDirty() {
        return isDirty;
    }
    
    /**
     * Returns the previous flag so callers can test and reset in one call.
     */
    public boolean setDirty(boolean dirty) {
        boolean oldDirty = isDirty;
        isDirty = dirty;
        return oldDirty;
    }
    
    /**
     * Returns true if this node or any descendant was dirty. Every child is visited without
     * short-circuiting, so all flags end up cleared. For a clean root with a dirty child "a",
     * changed gets {a} and the result is true.
     */
    public boolean commitChanges(Set<ValueNode> changed) {
        boolean isChanged = isDirty;
        if (changed != null && isChanged)
            changed.add(this);
        Map<String, ValueNode> children = this.children;
        if (children != null) {
            for (ValueNode child : children.values()) {
                if (child.commitChanges(changed)) 
                    isChanged = true;
            }
        }
        isDirty = false;
        return isChanged;
    }

    /**
     * A missing field keeps the child but sets its value to null; any children it already had
     * remain.
     */
    public void setJson(JsonObject json, String fieldName) {
        ValueNode child = createChild(fieldName);
        if (json.has(fieldName)) 
            child.setJson(json.get(fieldName));
        else
            child.setValue(null);
    }

    public ValueNode setJson(JsonElement json) {
        return setJson(json, true);
    }
    
    /**
     * Updates this node in place from JSON, reusing children with matching keys. With
     * removeOldRoots, children whose keys are absent from the new array or object are dropped.
     */
    public ValueNode setJson(JsonElement json, boolean removeOldRoots) {
        if (json.isJsonPrimitive()) {
            JsonPrimitive val = (JsonPrimitive) json;
            if (val.isString())
                setValue(val.getAsString());
            else if (val.isNumber()) 
                setValue(val. getAsNumber());
            else if (val.isBoolean())
                setValue(val.getAsBoolean());
            else // just in case unrecognized primitives
                setValue(val.getAsString());            
            // A primitive makes the node a leaf, so any earlier children are discarded.
            removeChildren();
        } 
        else if (json.isJsonNull()) {
            setValue(null);
            removeChildren();        
        }
        else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            List<String> newKeys = new ArrayList<String>();
            for (int i = 0; i < array.size(); i++) {
                // Array elements become children keyed "0", "1", ... by index.
                String key = Integer.toString(i);
                setJsonChild(key, array.get(i));
                newKeys.add(key);
            }            
            // retainAll drops keys beyond the new array. For example, a node that had three
            // elements and now gets two loses key "2", and the node is marked dirty because
            // something was removed.
            if (removeOldRoots && children != null)
                isDirty |= children.keySet().retainAll(newKeys);
            // The children map becomes the value; for an empty array on a node without children,
            // children is still null and the value becomes null.
            setValue(children);
        }
        else if (json.isJsonObject()) {
            List<String> newKeys = new ArrayList<String>();
            for (Map.Entry<String, JsonElement> jsonEntry : json.getAsJsonObject().entrySet()) {
                String key = jsonEntry.getKey();
                setJsonChild(key, jsonEntry.getValue());
                newKeys.add(key);                
            }   
            if (removeOldRoots && children != null)
                isDirty |= children != null && children.keySet().retainAll(newKeys);
            setValue(children);
        } 
        else {
            // The node is left unchanged when the JSON type is not recognised.
            AppContext.logger().error(this, "unrecognized json type " + json);
        }
        return this;
    }

    /**
     * Nested updates always use the default, so old children are removed below the first level
     * even when the caller passed false.
     */
    private void setJsonChild(String name, JsonElement element) {
        ValueNode child = createChild(name);
        child.setJson(element);    
    }

    /**
     * One line per node as name=displayValue, with one tab more per level below a root labelled
     * "root".
     */
    public String printTree() {
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter(s);
        printTree("root", w, "\t", "");
        w.close();
        return s.toString();
    }
    
    public void printTree(String name, PrintWriter out, String ident, String curIdent) {
        out.print(curIdent);
        out.print(name);
        out.print("=");
        out.println(getDisplayValue());
        Map<String, ValueNode> children = this.children;
        if (children != null) {
            for (Map.Entry<String, ValueNode> childEntry : children.entrySet())
                childEntry.getValue().printTree(childEntry.getKey(), out, ident, curIdent + ident);
        }
    }
    
    /**
     * Implementations are looked up by name in ValueFormatters.DEFAULT when an expression ends in
     * name(args). format gets this node and the parsed arguments.
     */
    public interface ValueFormatter {
        public String getSpec();
        
        public String format(ValueNode value, Object[] args) throws Exception;

        public boolean isAllowOnCompositeValue();
    }
    
    /**
     * By default a formatter used on a node with children yields a warning in the EvalResult.
     */
    public static abstract class AbstractValueFormatter implements ValueFormatter {
        public boolean isAllowOnCompositeValue() {
            return false;    
        }
    }
    
    
    /**
     * The expression doubles as the source reference used in messages.
     */
    public EvalResult eval(String expr) {
        return eval(expr, expr);
    }
    
    /**
     * An empty or blank expression returns this node's own value. Otherwise the path is split on
     * '.' (into at most 100 pieces), each segment is trimmed, and the walk starts at segment 0,
     * offset 0.
     */
    public EvalResult eval(String sourceRef, String expr) {
        
        String s = expr != null ? expr.trim() : "";
        if (s.length() > 0) {
            String[] path = s.split("\\.", 100);
            for (int i = 0; i < path.length; i++)
                path[i] = path[i].trim();
            return eval(sourceRef, s, path, 0, 0);
        }
        else {
            return new EvalResult(s, this, getValue(), getDisplayValue(), true, null);
        } 
    }
    
    /**
     * Walks one segment per call. startIndex is the offset of the current segment in exprSource,
     * so the remaining text can be recovered when a '.' sits inside arguments. For "a.round(1.5)"
     * the path is ["a","round(1","5)"]. "round(1" is not a child and not last, so nodeExpr becomes
     * "round(1.5)".
     */
    public EvalResult eval(String sourceRef, String exprSource, String[] exprPath, int pathIndex, int startIndex) {
        // All segments matched children, so the node reached is the result.
        if (pathIndex >= exprPath.length) {
            return new EvalResult(exprSource, this, getValue(), getDisplayValue(), true, null);
        }
        else {
            String nodeExpr = exprPath[pathIndex];

            ValueNode child = getChild(nodeExpr);
            if (child != null) {
                return child.eval(sourceRef, exprSource, exprPath, pathIndex + 1, exprPath[pathIndex].length() + startIndex + 1);
            }
            else {
                if (pathIndex != exprPath.length - 1) {
                    nodeExpr = exprSource.substring(startIndex);
                    // Text that does not end in ')' cannot be a call, so a missing child mid-path
                    // is reported as a bracket error.
                    if (nodeExpr.charAt(nodeExpr.length()-1) != ')') {
                        return getBracketError(sourceRef, exprSource, nodeExpr, nodeExpr.indexOf('('), nodeExpr.indexOf(')'));
                    }
                }
                return evalValue(sourceRef, exprSource, nodeExpr, startIndex);
            }
        }
    }
    
    /**
     * A call needs a name before '(' and a ')' as the last character. "fmt()" gives args null, and
     * "fmt(1,2)" gives ["1","2"]; the split happens at every comma, including commas inside
     * quotes.
     */
    private EvalResult evalValue(String sourceRef, String exprSource, String nodeExpr, int startIndex) {
        int argStart = nodeExpr.indexOf('(');
        int argEnd;
        if (!nodeExpr.isEmpty() && nodeExpr.charAt(nodeExpr.length()-1) == ')')
            argEnd = nodeExpr.length()-1;
        else
            argEnd = -1;
        if (argStart > 0 && argEnd > argStart) {
            String name = nodeExpr.substring(0, argStart);
            String[] args = null;
            if (argEnd - argStart != 1) {
                args = nodeExpr.substring(argStart + 1, argEnd).split(",");
            }
            return evalMember(sourceRef, exprSource, nodeExpr, name, args);
        }
        else {
            return getBracketError(sourceRef, exprSource, nodeExpr, argStart, argEnd);
        }
    }

    /**
     * Looks up the named formatter and parses its arguments. A bad argument returns a failed
     * result with that argument's message.
     */
    public EvalResult evalMember(String sourceRef, String sourceExpr, String nodeExpr, String name, String[] strArgs) {
        ValueFormatter formatter = ValueFormatters.DEFAULT.get(name);
        if (formatter != null) {
            Object[] args;
            if (strArgs != null) {
                args = new Object[strArgs.length];
                try {
                    for (int i = 0; i < args.length; i++)
                        args[i] = getArgValue(nodeExpr, strArgs[i]);
                }
                catch (Exception ex) {
                    return new EvalResult(sourceExpr, this, false, ex.getMessage()); 
                }
            } 
            else 
                args = null;
            try {
                String displayValue = formatter.format(this, args);
                String compositeValueWarning = null;
                // The warning travels in the error field of a result that still counts as
                // successful and keeps the formatted display value.
                if (hasChildren() && !formatter.isAllowOnCompositeValue()) 
                    compositeValueWarning = "WARNING evaluating '" + nodeExpr + "' on composite value in '" + sourceRef + "'";
                return new EvalResult(sourceExpr, this, getValue(), displayValue, true, compositeValueWarning);
            } catch (SkipCreativeException ex) {
                // Passed through unchanged so ExpressionTemplate.evaluate can stop the template
                // and set skipCreative.
                throw ex; 
            } catch (Exception ex) {
                return new EvalResult(sourceExpr, null, null, "", false, name + " error: " + ex.getMessage() + ", in " + sourceRef); 
            }            
        }
        else {
            return new EvalResult(sourceExpr, null, null, "", false, "'" + name + "' is not defined in '" + sourceRef + "'");
        }
    }

    /**
     * For example, "foo" gives "not defined", "foo)" gives "missing '('" and "foo(x" gives
     * "misplaced or missing ')'". Any '(' at all, even at index 0 as in "(x)", lands in the last
     * case.
     */
    public static EvalResult getBracketError(String sourceRef, String exprSource, String nodeExpr, int argStart, int argEnd) {
        String error;
        if (argStart < 0) {
            if (argEnd < 0) {
                if (nodeExpr.indexOf(')') >= 0)
                    error = "missing '(' for '" + nodeExpr + "' in " + sourceRef;
                else    
                    error = "'" + nodeExpr + "' is not defined in " + sourceRef;
            } else
                error = "missing '(' for '" + nodeExpr + "' in " + sourceRef;
        }
        else    
            error = "misplaced or missing ')' for '" + nodeExpr + "' in " + sourceRef ;
        return new EvalResult(exprSource, null, false, error);
    }
    
    /**
     * Quoted text returns the text inside the quotes, and a lone quote character gives "".
     * Otherwise the argument is parsed by Gson as the value of a one-field object: numbers,
     * booleans and null are accepted. Text that parses as a string, object or array, or does not
     * parse, fails with one generic message. Blank input returns null.
     */
    public static Object getArgValue(String nodeExpr, String arg) throws Exception {
        String s = arg.trim();
        if (!s.isEmpty()) {
            char startCh = s.charAt(0);
            int lastIdx = s.length() - 1;
            char endCh = s.charAt(lastIdx);
            if ((startCh == '\"' && endCh == '\"') || (startCh == '\'' && endCh == '\'')) {
                return lastIdx > 1 ? s.substring(1, lastIdx) : "";
            }
            else {
                try {
                    JsonElement element = new JsonParser().parse(new StringReader("{val: " + s + "}")).getAsJsonObject().get("val"); 
                    if (element.isJsonPrimitive()) {
                        JsonPrimitive prim = (JsonPrimitive)element;
                        if (prim.isNumber()) {
                            return prim.getAsNumber();
                        } else if (prim.isBoolean()) { 
                            return prim.getAsBoolean();
                        }
                    }
                    else 
                    if (element.isJsonNull())
                        return null;
                    throw new Exception();
                }
                catch (Exception e) {
                    throw new Exception("argument does not evaluate to value");
                }
            }
        }
        else
            return null;
    }    
}

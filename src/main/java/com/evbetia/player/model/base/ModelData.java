/*
 * Common base that gives model data classes a reflective toString and a public shallow clone.
 */
package com.evbetia.player.model.base;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base of plain model data objects; toString lists the fields for traces, clone is a shallow
 * copy.
 */
public class ModelData implements Cloneable {

    public ModelData() {
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable, so it is raised as an error
            // instead of being declared.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Reflection reads every field, subclass fields included, in short-prefix form such as
        // ClassName[a=1,b=x].
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}

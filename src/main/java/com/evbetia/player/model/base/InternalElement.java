/*
 * Named element that may sit below a parent; getDisplayName prefixes the parent's display name
 * when a parent is set, and otherwise falls back to the class-derived name.
 */
package com.evbetia.player.model.base;

public class InternalElement extends ModelElement<InternalElement> {

	String displayName = null;
	protected ModelElement<?> parent;
	
	public InternalElement() {
		
	}

	public InternalElement(ModelElement<?> parent, String name) {
		this.displayName = parent.getDisplayName() + "." + name;
		this.parent = parent;
	}

	public InternalElement(String name) {
		displayName = name;
	}
	
	@Override
	 public String getDisplayName() {
		 return (parent != null ? parent.getDisplayName() + "." : "") + (displayName != null ? displayName : super.getDisplayName());
	 }
	
}

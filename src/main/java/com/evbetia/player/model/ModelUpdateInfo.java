/*
 * Carries an update type code, the source element and an optional payload between model classes
 * and the application. Type codes are bit flags: 0x0100 marks an update, 0x01000 info and 0x10000
 * an error, with low bits picking the subtype. hasUpdate, hasError and hasInfo test the category
 * bits, hasUpdateType requires every bit of a given code, and toString lists each named code whose
 * bits are all present.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.base.ModelElement;

/**
 * Update message between model classes and application.
 */
public class ModelUpdateInfo<Model extends ModelElement<?>> extends ModelData {

	/**
	 * Numerically equal to UPDATE_ERROR, 0x10002.
	 */
	public static final int UPDATE_TYPE_LAST = 65538;
	
	public static final int UPDATE_MASK	= 0x0100;
	public static final int ERROR_MASK	= 0x10000;
	public static final int INFO_MASK	= 0x01000;

	public static final int INIT		= UPDATE_MASK | 0x08;
	public static final int LOAD_COMPLETE	= UPDATE_MASK | 0x01;
	public static final int UPDATE_CONTENT	= UPDATE_MASK | 0x02;
	public static final int UPDATE_FORMAT	= UPDATE_MASK | 0x04;
	/**
	 * 0x16 contains the bits 0x02 and 0x04, so a type of UPDATE_POSITION also passes hasUpdateType
	 * for UPDATE_CONTENT and UPDATE_FORMAT.
	 */
	public static final int UPDATE_POSITION	= UPDATE_MASK | 0x16;

	/**
	 * Equal to the info mask alone, so hasUpdateType(NOTIFICATION) holds for every info code;
	 * LOAD_PROGRESS prints as "NOTIFICATION LOAD_PROGRESS".
	 */
	public static final int NOTIFICATION	= INFO_MASK | 0x0;
	public static final int LOAD_WARNING	= INFO_MASK | 0x01;
	public static final int LOAD_PROGRESS	= INFO_MASK | 0x02;
	
	public static final int LOAD_ERROR		= ERROR_MASK | 0x01;
	public static final int UPDATE_ERROR	= ERROR_MASK | 0x02;

	
	private Model source;
	private int updateType;
	private Object data;
	

	public ModelUpdateInfo(int aUpdateType, Model aSource) {
		source = aSource;
		updateType = aUpdateType;
	}


	public ModelUpdateInfo(int aUpdateType, Model aSource, Object aData) {
		source = aSource;
		updateType = aUpdateType;
		data = aData;
	}


	public int getUpdateType() {
		return updateType;
	}
	

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}


	public Model getSource() {
		return source;
	}
	
	
	/**
	 * Same object as getSource, typed as a plain element without the Model parameter.
	 */
	public ModelElement<?> getRawSource() {
		return source;
	}
	
	
	public void setSource(Model source) {
		this.source = source;
	}
	

	public boolean hasUpdate() {
		return (getUpdateType() & UPDATE_MASK) != 0;
	}
	
	
	public boolean hasError() {
		return (getUpdateType() & ERROR_MASK) != 0;		
	}

	
	public boolean hasInfo() {
		return (getUpdateType() & INFO_MASK) != 0;
	}
	
	
	/**
	 * All bits of the argument must be set, e.g. 0x1002 matches LOAD_PROGRESS but not
	 * LOAD_WARNING, 0x1001.
	 */
	public boolean hasUpdateType(int aUpdateTypeValue) {
		return (updateType & aUpdateTypeValue) == aUpdateTypeValue;		
	}
	
	
	public Object getData() {
		return data;
	}

	
	@Override
	public String toString() {
		String info = "";
		if (hasUpdateType(INIT)) {
			info += "INIT";
		}
		if (hasUpdateType(LOAD_COMPLETE)) {
			info += "LOAD_COMPLETE ";
		}
		if (hasUpdateType(UPDATE_CONTENT)) {
			info += "UPDATE_CONTENT ";
		}
		if (hasUpdateType(UPDATE_FORMAT)) {
			info += "UPDATE_FORMAT ";
		}
		if (hasUpdateType(NOTIFICATION)) {
			info += "NOTIFICATION ";
		}
		if (hasUpdateType(LOAD_WARNING)) {
			info += "LOAD_WARNING ";
		}
		if (hasUpdateType(LOAD_PROGRESS)) {
			info += "LOAD_PROGRESS ";
		}
		if (hasUpdateType(LOAD_ERROR)) {
			info += "LOAD_ERROR ";
		}
		info += "(" + updateType + ")";
		
		String srcName = "none";
		if (getSource() != null) {
			srcName = getSource().getClass().getSimpleName();
		}
		
		String res = "ModelUpdateInfo(source="
			+ srcName
			+ ", type="
			+ info
			+ ", hasUpdate=" + hasUpdate()
			+ ", hasErr=" + hasError()
			+ ", hasInfo=" + hasInfo()
			+ ")";
		return res;
	}
	
	
	/**
	 * Gives the ModelData string form, skipping the override above.
	 */
	public String toTraceString() {
		return super.toString();
	}

}

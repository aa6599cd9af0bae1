/*
 * Holds one font face's key, family name and style flags, plus the platform typeface created from
 * the downloaded file; getTypeface returns null until loadFromFile has produced one.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.platform.Platform;

import java.io.File;

public class FontHolder {
    String key;
    String familyName;
    protected boolean isItalic;
    protected boolean isBold;

    protected Object typeface;

    public FontHolder(String key, String familyName, boolean isItalic, boolean isBold){
        this.key = key;
        this.familyName = familyName;
        this.isItalic = isItalic;
        this.isBold = isBold;
    }

    public boolean isItalic(){
        return isItalic;
    }

    public boolean isBold(){
        return isBold;
    }

    public String getKey(){
        return key;
    }

    public String getFamilyName(){
        return familyName;
    }

    /**
     * Double-checked locking: once a non-null typeface is set, later calls return without invoking
     * the platform loader, and concurrent first calls load it only once.
     */
    public void loadFromFile(File fontFile){
        if(typeface == null) {
            synchronized (this){
                if(typeface == null){
                    typeface = Platform.INSTANCE.loadFontFile(fontFile, familyName, isBold, isItalic);
                }
            }
        }
    }

    public synchronized Object getTypeface(){
        return typeface;
    }
}

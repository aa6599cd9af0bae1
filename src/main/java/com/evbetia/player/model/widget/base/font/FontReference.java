/*
 * Gson-bound record of one font family's name and the keys of its four styles; it holds no logic.
 */
package com.evbetia.player.model.widget.base.font;

import com.google.gson.annotations.Expose;

/**
 * A font family used by a creative, with the media keys of its styles (a blank key means the
 * style is not used).
 */
public class FontReference {
    @Expose
    public String familyName;
    @Expose
    public String regularKey;
    @Expose
    public String italicKey;
    @Expose
    public String boldKey;
    @Expose
    public String boldItalicKey;
}

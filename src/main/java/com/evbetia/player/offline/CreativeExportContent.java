/*
 * Reads one exported creative from an XML document into immutable fields and can write it back as
 * a player-content JSON string. The constructor takes key and name from the root element and
 * parses the first "data" element as JSON. The playerContent body, its duration attribute and
 * every mediaRef key are collected only when the data marks content as true. generateContentFile
 * and getDuration then work from these fields without touching the document again.
 */
package com.evbetia.player.offline;

import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.IOfflineSupport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CreativeExportContent {
    public final String key;
    public final String name;
    public final List<String> mediaReferences;
    public final Data data;
    public final Long duration;
    public final String playerContentJson;
    public final boolean hasContent;

    public CreativeExportContent(Document document) {
        key = document.getDocumentElement().getAttribute("key");
        name = document.getDocumentElement().getAttribute("name");
        mediaReferences = new ArrayList<>();
        String dataText = document.getElementsByTagName("data").item(0).getTextContent();
        // The date pattern has to match the modifiedDate text in the data JSON, or Gson fails to
        // parse it.
        data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.S").create().fromJson(dataText, Data.class);

        Node playerContentNode = document.getElementsByTagName("playerContent").item(0);

        // Both a playerContent element and content = true in the data are needed; otherwise the
        // creative is treated as empty, with a duration of 0 and no media references.
        if (playerContentNode != null && data.content != null && data.content) {
            Node durationNode = playerContentNode.getAttributes().getNamedItem("duration");
            if (durationNode != null) {
                duration = Long.valueOf(durationNode.getTextContent());
            } else {
                duration = null;
            }
            playerContentJson = playerContentNode.getTextContent();

            // Content made only of whitespace still counts as having no content.
            hasContent = !StringUtils.isBlank(playerContentJson);
            NodeList mediaRefNodes = document.getElementsByTagName("mediaRef");
            // The mediaRef elements are searched in the whole document, not just inside
            // playerContent, and each must carry a "key" attribute.
            for (int i = 0; i<mediaRefNodes.getLength(); i++) {
                mediaReferences.add(mediaRefNodes.item(i).getAttributes().getNamedItem("key").getTextContent());
            }
        } else {
            playerContentJson = "";
            duration = 0L;
            hasContent = false;
        }

    }


    /**
     * Only the body text goes through JSON escaping. Example: key "k1", a 10000 ms duration and
     * references a and b give
     * {"playerContent":{"key":"k1","duration":10000,...,"mediaReferences":["a","b"],"content":"..."}}.
     * An empty reference list is written as [].
     */
    public String generateContentFile() {
        return String.format("{\"playerContent\":{\"key\":\"%s\",\"duration\":%d,\"modifiedDate\":%d," +
                "\"mediaReferences\":%s,\"content\":\"%s\"}}", key, getDuration(), data.modifiedDate.getTime(),
                mediaReferences.isEmpty() ? "[]" : "[\"" + StringUtils.join(mediaReferences, "\",\"") + "\"]",
                StringEscapeUtils.escapeJson(playerContentJson));
    }

    /**
     * The duration in the data JSON wins over the playerContent attribute. The image play duration
     * setting is reached only when content exists without a duration attribute, because the empty
     * case stores 0.
     */
    public long getDuration() {
        IAppContext appContext = AppContext.getInstance();

        if (data.duration != null) {
            return data.duration;
        }

        if (duration != null) {
            return duration;
        }

        return IOfflineSupport.OfflineSettings.getImagePlayDuration(appContext);
    }

    public boolean hasContent() {
        return hasContent;
    }

    /**
     * Gson fills these from the data JSON; any key that is missing stays null.
     */
    public static class Data {
        public final Date modifiedDate = null;
        public final Long duration = null;
        public final Boolean content = null;
    }
}

/*
 * Contract for turning a camera's response stream into a status. Parser setup, SAX and read errors
 * are declared here, so callers must handle them.
 */
package com.evbetia.player.app.event.camera;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Turns a camera's response body into a camera status.
 */
public interface IAudienceRresultParser {

    ICameraStatus parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException;
}

package com.evbetia.player.app.event.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixParser;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The camera XML parsers and the rule that every group tied at the top count becomes an event. */
public class AudienceParsingTest {

    @Test
    public void seemetrixCountsPresenceAndViewersAndKeepsTies() throws Exception {
        ICameraStatus status = new SeemetrixParser().parse(xml("<result><camera><males><adults>9</adults></males></camera>"
                + "<presence><total>7</total><detailed><males><adults>2</adults><children>1</children></males>"
                + "<females><youngs>3</youngs></females></detailed></presence>"
                + "<viewers><detailed><males><adults>1</adults></males></detailed></viewers></result>"));
        assertEquals("elements outside presence and viewers are skipped",
                Arrays.asList("sx-young-female", "sx-adult-male"), new SeemetrixAudienceProvider().generateEvents(status));
        assertFalse(new SeemetrixParser().parse(xml("<result><presence><detailed/></presence></result>")).hasAudience());
    }

    @Test
    public void truMediaReadsTheDetailedCountsOfEachAd() throws Exception {
        ICameraStatus status = new TruMediaParser().parse(xml("<PROM><Ad><Presence><General><Total>4</Total><Detailed>"
                + "<Females><Seniors>2</Seniors></Females><Males><Children>1</Children></Males></Detailed></General></Presence>"
                + "<Viewers><General><Detailed><Males><Children>1</Children></Males></Detailed></General></Viewers></Ad></PROM>"));
        assertEquals(Arrays.asList("tm-child-male", "tm-senior-female"), new TruMediaAudienceProvider().generateEvents(status));
    }

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\"?>" + text).getBytes(StandardCharsets.UTF_8));
    }
}

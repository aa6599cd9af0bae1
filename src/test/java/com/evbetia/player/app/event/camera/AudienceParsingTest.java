/*
 * Checks that the Seemetrix and TruMedia XML parsers and the Sony JSON-plus-FlatBuffers parser
 * turn camera reports into audience counts, and that each provider emits one event for every group
 * tied at the top count. Each test parses a stream, which the xml and in helpers build, into an
 * ICameraStatus and hands it to the vendor's provider. sonyMetadata builds the Sony payload from a
 * list of gender codes, either plain or size-prefixed and gzipped. SonyCameraTest reuses it to PUT
 * the same payload over HTTP.
 */
package com.evbetia.player.app.event.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evbetia.player.app.event.camera.sony.SonyAudienceProvider;
import com.evbetia.player.app.event.camera.sony.SonyCameraStatus;
import com.evbetia.player.app.event.camera.sony.SonyParser;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.BoundingBox2d;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.Face;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.FaceAttribute;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.Gender;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PerceptionResult;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.Person;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PersonAnalysisTop;
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PersonBody;
import com.google.flatbuffers.FlatBufferBuilder;

import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixParser;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The camera XML and FlatBuffers parsers and the rule that every group tied at the top count becomes an event. */
public class AudienceParsingTest {

    @Test
    public void seemetrixCountsPresenceAndViewersAndKeepsTies() throws Exception {
        // Presence gives 2 adult males, 1 male child and 3 young females, and viewers add 1 adult
        // male. Adult males therefore reach 3 and tie the young females, while the child stays at
        // 1. The camera element's 9 adult males would make adult males the only top group if they
        // were counted.
        ICameraStatus status = new SeemetrixParser().parse(xml("<result><camera><males><adults>9</adults></males></camera>"
                + "<presence><total>7</total><detailed><males><adults>2</adults><children>1</children></males>"
                + "<females><youngs>3</youngs></females></detailed></presence>"
                + "<viewers><detailed><males><adults>1</adults></males></detailed></viewers></result>"));
        assertEquals("elements outside presence and viewers are skipped",
                Arrays.asList("sx-young-female", "sx-adult-male"), new SeemetrixAudienceProvider().generateEvents(status));
        // A presence whose detailed block is empty gives no audience at all, rather than a tie of
        // zero-count groups.
        assertFalse(new SeemetrixParser().parse(xml("<result><presence><detailed/></presence></result>")).hasAudience());
    }

    @Test
    public void truMediaReadsTheDetailedCountsOfEachAd() throws Exception {
        // Presence has 2 senior females and 1 male child, and viewers add another male child. That
        // makes 2 and 2, a tie, so both events are expected; Total 4 is not a group of its own.
        ICameraStatus status = new TruMediaParser().parse(xml("<PROM><Ad><Presence><General><Total>4</Total><Detailed>"
                + "<Females><Seniors>2</Seniors></Females><Males><Children>1</Children></Males></Detailed></General></Presence>"
                + "<Viewers><General><Detailed><Males><Children>1</Children></Males></Detailed></General></Viewers></Ad></PROM>"));
        assertEquals(Arrays.asList("tm-child-male", "tm-senior-female"), new TruMediaAudienceProvider().generateEvents(status));
    }

    @Test
    public void sonyMetadataCountsTheKnownGendersOfItsFlatBuffersPersons() throws Exception {
        // Of the codes 1, 2, 1 and 0, only the three persons of codes 1 and 2 are counted. The
        // four-value status must equal the expected one exactly.
        SonyCameraStatus status = new SonyParser().parse(in(sonyMetadata(false, 1, 2, 1, 0)));
        assertEquals("a person of unknown gender is left out", new SonyCameraStatus(2, 1, 0, 0), status);
        assertEquals(Collections.singletonList("sony-adult-mixed-group"), new SonyAudienceProvider().generateEvents(status));

        // A single person of code 2 sent through the gzip and length-prefix path has to give the
        // same kind of result as the plain frame.
        status = new SonyParser().parse(in(sonyMetadata(true, 2)));
        assertEquals("a gzipped buffer with a length prefix", Collections.singletonList("sony-adult-female"),
                new SonyAudienceProvider().generateEvents(status));
        // An "O" payload that yields no FlatBuffers persons is not an error. It simply leaves the
        // status without an audience.
        assertFalse(new SonyParser().parse(in("{\"Inferences\":[{\"O\":\"bm90IGZsYXRidWZmZXJz\"}]}".getBytes(StandardCharsets.UTF_8))).hasAudience());
    }

    /** The JSON that an AITRIOS camera sends: one inference whose "O" is the FlatBuffers frame of the persons of these gender codes. */
    public static byte[] sonyMetadata(boolean gzippedWithLengthPrefix, int... genders) throws IOException {
        // FlatBuffers needs each child object (box, gender, face, body) finished before the table
        // that refers to it, so every person is built bottom-up inside the loop.
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] persons = new int[genders.length];
        for (int i = 0; i < genders.length; i++) {
            // Boxes run from 10*i to 10*i+8 horizontally, so person 1 spans 10 to 18 and no two
            // persons overlap; every body has confidence 0.9.
            int body = PersonBody.createPersonBody(b, BoundingBox2d.createBoundingBox2d(b, 10 * i, 0, 10 * i + 8, 20), 0.9f);
            int face = Face.createFace(b, FaceAttribute.createFaceAttribute(b, Gender.createGender(b, genders[i])));
            persons[i] = Person.createPerson(b, body, face);
        }
        // The person offsets become a vector first, because a table can refer to a vector only
        // after the vector is written.
        int perception = PerceptionResult.createPerceptionResult(b, PerceptionResult.createPersonListVector(b, persons));
        int top = PersonAnalysisTop.createPersonAnalysisTop(b, perception);
        byte[] frame;
        if (gzippedWithLengthPrefix) {
            // finishSizePrefixed writes a 4-byte length ahead of the buffer, and the gzip stream
            // then compresses the buffer together with that prefix.
            b.finishSizePrefixed(top);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The output bytes are read only after try-with-resources closes the gzip stream,
            // because closing writes the gzip trailer.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(b.sizedByteArray());
            }
            frame = out.toByteArray();
        } else {
            b.finish(top);
            frame = b.sizedByteArray();
        }
        // The frame travels as Base64 in the "O" field of the one entry of "Inferences", which is
        // the JSON shape SonyParser reads.
        return ("{\"Inferences\":[{\"O\":\"" + Base64.getEncoder().encodeToString(frame) + "\"}]}").getBytes(StandardCharsets.UTF_8);
    }

    private static ByteArrayInputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    private static ByteArrayInputStream xml(String text) {
        // The XML declaration is prepended so that every test document is read as UTF-8 with a
        // proper prolog.
        return new ByteArrayInputStream(("<?xml version=\"1.0\"?>" + text).getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * An embedded HTTP server that dispatches each request by its method. For GET and POST, the path
 * is resolved to an endpoint type, and the query parameters or the request body go to the manager.
 * The manager's answer model is then rendered as a JSON response. PUT bodies are passed as raw
 * bytes, together with the path and content encoding, to the lazily injected camera controller,
 * which gets a plain status text back. Any other method falls back to the base server's handling.
 */
package com.evbetia.player.app.webserver;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.sony.SonyCameraController;
import com.evbetia.player.model.update.JsonPostConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class EvbetiaHTTPD extends NanoHTTPD {
    private static final String TAG          = "EvbetiaHTTPD";
    private static final String CONTENT_TYPE = "application/json";

    private final IEvbetiaHTTPDManager     manager;
    /**
     * Resolved through Koin on the first call to getValue(), so the controller is only looked up
     * when a PUT arrives.
     */
    private final Lazy<SonyCameraController> sonyController = KoinJavaComponent.inject(SonyCameraController.class);

    public EvbetiaHTTPD(int port, IEvbetiaHTTPDManager manager) {
        super(port);
        this.manager = manager;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method       method = session.getMethod();
        // Null for any path that is not an exact endpoint match; the manager treats a null type as
        // an error and answers BAD_REQUEST.
        HTTPDUriType uriType = HTTPDUriType.getHTTPDUriTypeByUri(session.getUri());
        switch (method) {
            case GET:
                return getResponse(manager.setGetMethodParams(session.getParameters(), uriType));
            case POST:
                try {
                    // A missing header makes get return null, and Integer.parseInt(null) throws
                    // NumberFormatException, which the catch below turns into a 400.
                    int length = Integer.parseInt(session.getHeaders().get("content-length"));
                    if (length < 0) {
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
                    }
                    // Reads at most length bytes, so any bytes past the declared length stay
                    // unread in the stream.
                    byte[] buf = readBody(session.getInputStream(), length);

                    // Decoded with the platform default charset.
                    String body = new String(buf);

                    return getResponse(manager.setPostBody(body, uriType));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                    AppContext.logger().error(TAG, "incorrect POST body", e);
                }
                return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
            case PUT: {
                try {
                    String uriRaw = session.getUri();
                    byte[] bodyBytes = EvbetiaHttpUtils.extractBodyBytes(session);
                    // An empty payload is still acknowledged with 200 so the sender sees success,
                    // but nothing is forwarded to the controller.
                    if (bodyBytes.length == 0) {
                        AppContext.logger().warn(TAG, "Empty meta payload at " + uriRaw + " \u2014 not saving");
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK.getDescription());
                    }
                    // Null when the header is absent; it is passed through unchanged.
                    String enc = session.getHeaders().get("content-encoding");
                    sonyController.getValue().handleRawPayloadBytes(uriRaw, bodyBytes, enc);
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK.getDescription());
                } catch (Throwable t) {
                    AppContext.logger().error(TAG, "Error handling PUT meta", t);
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR.getDescription());
                }
            }
            default:
                return super.serve(session);
        }
    }

    /**
     * The JSON body is built before the switch, but only OK and BAD_REQUEST use it; any other
     * status gets plain description text with status 400.
     */
    private Response getResponse(WebServerAnswerModel answerModel) {
        Response.Status answerType = answerModel.getAnswerType();
        final byte[]   body        = JsonPostConnectionHandler.getJsonBodyLikeByte(answerModel.getAnswer());
        switch (answerType) {
            case OK:
                return getResponse(body, Response.Status.OK);
            case BAD_REQUEST:
                return getResponse(body, Response.Status.BAD_REQUEST);
            default:
                return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
        }
    }

    private Response getResponse(byte[] body, Response.Status status) {
        return newFixedLengthResponse(status, CONTENT_TYPE, new ByteArrayInputStream(body), body.length);
    }

    /**
     * Fills the result in chunks of at most 8192 bytes until length bytes arrive or the stream
     * ends; for example, length 20000 needs at least three reads. Length 0 skips the loop and
     * returns an empty array. A stream that ends early yields a shorter array.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
}

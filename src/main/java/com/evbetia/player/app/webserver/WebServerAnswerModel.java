/*
 * Pairs an HTTP status with a JSON payload built by the convert methods. Each payload is wrapped
 * in a one-key object, "result" or "error". For example, convertError with BAD_REQUEST gives
 * {"error":{"message":<status description text>}}. The convert methods overwrite the answer and
 * return this for chaining; the answer is null until one of them is called.
 */
package com.evbetia.player.app.webserver;

import com.google.gson.JsonObject;
import com.evbetia.player.util.Objects;

public class WebServerAnswerModel {
    private static final String ERROR    = "error";
    private static final String RESULT   = "result";
    private static final String MESSAGE  = "message";

    /**
     * The status is not changed by the convert methods, so "result" or "error" is chosen by which
     * method is called, not by this status.
     */
    private NanoHTTPD.Response.Status answerType;
    private JsonObject      answer;

    public WebServerAnswerModel(NanoHTTPD.Response.Status answerType) {
        this.answerType = answerType;
    }

    public NanoHTTPD.Response.Status getAnswerType() {
        return answerType;
    }

    public void setAnswerType(NanoHTTPD.Response.Status answerType) {
        this.answerType = answerType;
    }

    public JsonObject getAnswer() {
        return answer;
    }

    public WebServerAnswerModel convertResult() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(MESSAGE, answerType.getDescriptionText());
        setAnswer(getMainJson(RESULT, jsonObject));
        return this;
    }

    /**
     * The argument is stored as a plain string under "message" and is not parsed as JSON.
     */
    public WebServerAnswerModel convertResult(String json) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(MESSAGE, json);
        setAnswer(getMainJson(RESULT, jsonObject));
        return this;
    }

    /**
     * The given object becomes the value of "result" as is, with no "message" key added.
     */
    public WebServerAnswerModel convertResult(JsonObject jsonObject) {
        setAnswer(getMainJson(RESULT, jsonObject));
        return this;
    }

    public WebServerAnswerModel convertError() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(MESSAGE, answerType.getDescriptionText());
        setAnswer(getMainJson(ERROR, jsonObject));
        return this;
    }

    public WebServerAnswerModel convertError(String json) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(MESSAGE, json);
        setAnswer(getMainJson(ERROR, jsonObject));
        return this;
    }

    private JsonObject getMainJson(String key, JsonObject jsonObject) {
        JsonObject object = new JsonObject();
        object.add(key, jsonObject);
        return object;
    }

    private void setAnswer(JsonObject answer) {
        this.answer = answer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebServerAnswerModel that = (WebServerAnswerModel) o;
        // Gson JsonObject equality is structural, so two models with equal status and the same
        // JSON content are equal.
        return answerType == that.answerType && Objects.equal(answer, that.answer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(answerType, answer);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("answerType", answerType)
                .add("answer", answer)
                .toString();
    }
}

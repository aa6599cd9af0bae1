package com.evbetia.player.model.update.validators;

/**
 * Accepts every response.
 */
public class EmptyHttpResponseValidator extends HttpResponseValidatorBase {
}

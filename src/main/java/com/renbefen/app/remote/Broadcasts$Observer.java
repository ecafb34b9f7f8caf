package com.renbefen.app.remote;

/**
 * Declares no methods; implementers share nothing beyond the type.
 */
public interface Broadcasts$Observer {}

/*
 * A List of Provider that passes every call to the list it wraps.
 */
package com.renbefen.app.core.model

class ProviderList(providers: List<Provider>) : List<Provider> by providers

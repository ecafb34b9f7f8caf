package com.renbefen.app.service.model

/** A profile's kinds: a file given by the user, a URL it is fetched from, or another app's. */
class Profile {
    enum class Type {
        File, Url, External,
    }
}

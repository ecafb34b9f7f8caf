package com.renbefen.app.core.model

/** Order of a group's proxies: as configured, by name, or by delay with unmeasured ones last. */
enum class ProxySort {
    Default, Title, Delay,
}

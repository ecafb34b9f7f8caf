package com.renbefen.app.service.model

/** Which apps the VPN routes: all, only the selected ones, or all but the selected ones. */
enum class AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected,
}

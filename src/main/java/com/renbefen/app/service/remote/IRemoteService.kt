package com.renbefen.app.service.remote

/** What the background service's binder gives: the proxy core and the profiles. */
interface IRemoteService {
    fun clash(): IClashManager
    fun profile(): IProfileManager
}

/*
 * Stores the selected screen's key and name in the user profile properties and rebuilds a
 * ScreenEntity from them. Whether a key is stored decides whether any screen counts as selected.
 */
package com.evbetia.player.app.service.content

import com.evbetia.player.app.conf.IAppContext
import org.koin.java.KoinJavaComponent

class SelectedScreenService {
    private val SELSCREEN_KEY = "selscreen.key"
    private val SELSCREEN_NAME = "selscreen.name"

    val appContext: IAppContext by  KoinJavaComponent.inject(IAppContext::class.java)

    /**
     * Returns null when no key is stored. A stored key always yields an entity, with its name set
     * to whatever is stored under the name property.
     */
    fun getSelectedScreen(): ScreenEntity? {
        val userProfileProperties = appContext.userProfileProperties
        val screenKey = userProfileProperties.getString(SELSCREEN_KEY)
        var res: ScreenEntity? = null
        if (screenKey != null) {
            res = ScreenEntity()
            res.key = screenKey
            res.name =  userProfileProperties.getString(SELSCREEN_NAME)
        }
        return res
    }

    /**
     * A null entity is ignored, so this method cannot clear a stored selection. A non-null entity
     * has its key and name written as given.
     */
    fun saveSelectedScreen(scr: ScreenEntity?) {
        if (scr != null) {
            val userProfileProperties = appContext.userProfileProperties
            userProfileProperties.putString(SELSCREEN_KEY, scr.key)
            userProfileProperties.putString(SELSCREEN_NAME, scr.name)
        }
    }

}

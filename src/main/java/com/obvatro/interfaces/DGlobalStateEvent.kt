package com.obvatro.interfaces

import com.obvatro.App
import java.io.File

/** The app's global state as the engine keeps it between scenes. */
object DGlobalStateEvent {
    /** Drops the data the engine handed from one scene to the next (a file beside its contents). */
    fun deleteIntersceneDataFile() {
        File(App.DCore.getContentsPath(), "interscene.dat").delete()
    }
}

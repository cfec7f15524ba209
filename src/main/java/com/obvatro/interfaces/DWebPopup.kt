package com.obvatro.interfaces

import android.widget.FrameLayout

/** The system popup that shows its notice as a web page: a folder group whose verify-system folder holds a web view. */
class DWebPopup : DSystemPopup() {

    companion object {
        const val FOLDER_GROUP_ID = "folderGroup"
        const val FOLDER_ID_VERIFY_SYSTEM_WEB = "verifySystemWeb"
    }

    override fun initialize() {
        super.initialize()
        val group = DSingleFolderGroup(frame.context)
        group.addFolder(FOLDER_ID_VERIFY_SYSTEM_WEB, FolderWebViewComponent(frame.context))
        frame.addView(group, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addComponent(FOLDER_GROUP_ID, group)
    }
}

package com.melnevio

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Desktop
import java.io.File
import javax.swing.JFileChooser

/**
 * macOS: draws the content under a transparent title bar (the screen leaves a 28 dp inset for
 * the window buttons) and hides the title text.
 */
internal fun macWindowSetup(window: FrameWindowScope) {
    val root = window.window.rootPane
    root.putClientProperty("apple.awt.fullWindowContent", true)
    root.putClientProperty("apple.awt.transparentTitleBar", true)
    root.putClientProperty("apple.awt.windowTitleVisible", false)
}

/** macOS: puts menus in the screen's menu bar. */
internal fun macMenuSetup() {
    System.setProperty("apple.laf.useScreenMenuBar", "true")
}

/** Asks for a folder, starting in [initial]; null when the user cancels. */
internal fun selectFolder(initial: String, title: String): String? {
    val chooser = JFileChooser(File(initial).takeIf { it.isDirectory })
    chooser.dialogTitle = title
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else null
}

/** Shows [path] in the system's file manager; does nothing where there is none. */
internal fun openFolder(path: String) {
    val dir = File(path)
    if (!dir.isDirectory || !Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.OPEN)) return
    try {
        desktop.open(dir)
    } catch (e: Exception) {
        System.err.println("openFolder: ${e.message}")
    }
}

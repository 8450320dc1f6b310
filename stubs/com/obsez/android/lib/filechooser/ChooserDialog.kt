/*
 * Stand-in for the file chooser library's ChooserDialog, which no registry serves: written from
 * its callers in this app (MainActivity, MeasurementSettingsActivity), with only the calls they
 * make. A dialog lists a folder's subfolders and the files that match the filter; choosing a
 * folder walks into it ("..", first, walks up), choosing a file hands it to the listener.
 */
package com.obsez.android.lib.filechooser

import android.app.AlertDialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

/**
 * Setters record options that build() turns into an AlertDialog holding a ListView, with the path
 * TextView added only when displayPath is set; with() must come first, as build() reads the
 * lateinit context. fill() rebuilds the list from dir: parent first, then folders before files,
 * each by name; with no filter regex every file is shown, and with dirOnly only folders.
 */
class ChooserDialog {

    fun interface Result {
        fun onChoosePath(path: String, pathFile: File)
    }

    fun interface CustomizePathView {
        fun customize(view: TextView)
    }

    private lateinit var context: Context
    private var dir: File = File("/")
    private var filter: Regex? = null
    private var dirOnly = false
    private var allowHidden = false
    private var titleFollowsDir = false
    private var displayPath = false
    private var customizePathView: CustomizePathView? = null
    private var listener: Result? = null
    private var dialog: AlertDialog? = null
    private var pathView: TextView? = null
    private val entries = ArrayList<File>()
    private var adapter: ArrayAdapter<String>? = null

    fun with(context: Context): ChooserDialog {
        this.context = context
        return this
    }

    /** A file starts in its folder, a folder in itself. */
    fun withStartFile(startFile: String?): ChooserDialog {
        if (startFile != null) {
            val f = File(startFile)
            dir = if (f.isDirectory) f else f.parentFile ?: dir
        }
        return this
    }

    fun withFilterRegex(dirOnly: Boolean, allowHidden: Boolean, vararg regex: String): ChooserDialog {
        this.dirOnly = dirOnly
        this.allowHidden = allowHidden
        filter = Regex(regex.joinToString("|"))
        return this
    }

    fun titleFollowsDir(follows: Boolean): ChooserDialog {
        titleFollowsDir = follows
        return this
    }

    fun displayPath(display: Boolean): ChooserDialog {
        displayPath = display
        return this
    }

    fun customizePathView(customize: CustomizePathView): ChooserDialog {
        customizePathView = customize
        return this
    }

    fun withChosenListener(listener: Result): ChooserDialog {
        this.listener = listener
        return this
    }

    fun build(): ChooserDialog {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val path = TextView(context)
        customizePathView?.customize(path)
        pathView = path
        if (displayPath) layout.addView(path)
        val list = ListView(context)
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> choose(entries[position]) }
        layout.addView(list)
        dialog = AlertDialog.Builder(context).setTitle(dir.name).setView(layout)
            .setNegativeButton(android.R.string.cancel, null).create()
        fill()
        return this
    }

    fun show(): ChooserDialog {
        dialog?.show()
        return this
    }

    private fun choose(file: File) {
        if (file.isDirectory) {
            dir = file
            fill()
        } else {
            dialog?.dismiss()
            listener?.onChoosePath(file.absolutePath, file)
        }
    }

    private fun fill() {
        val shown = (dir.listFiles() ?: arrayOf()).filter { f ->
            (allowHidden || !f.isHidden) &&
                (f.isDirectory || (!dirOnly && filter?.matches(f.name) != false))
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name }))
        entries.clear()
        dir.parentFile?.let { entries.add(it) }
        entries.addAll(shown)
        adapter?.clear()
        adapter?.addAll(entries.mapIndexed { i, f ->
            if (i == 0 && f == dir.parentFile) ".." else if (f.isDirectory) f.name + "/" else f.name
        })
        pathView?.text = dir.absolutePath
        if (titleFollowsDir) dialog?.setTitle(dir.name)
    }
}

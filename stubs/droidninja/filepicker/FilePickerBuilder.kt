// Stand-in for the droidninja FilePicker library's FilePickerBuilder, which is not served: collects
// the picking options and starts FilePickerActivity, which lets the user pick through the system's
// document picker and answers the caller's request code with the files' paths.
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import droidninja.filepicker.models.sort.SortingTypes

class FilePickerBuilder {

    private var maxCount = 1
    private var sortingType: SortingTypes? = null
    private val extensions = ArrayList<String>()

    fun setMaxCount(maxCount: Int): FilePickerBuilder {
        this.maxCount = maxCount
        return this
    }

    fun sortDocumentsBy(type: SortingTypes): FilePickerBuilder {
        sortingType = type
        return this
    }

    /** Only files whose names end in one of these extensions are taken; title names the group. */
    fun addFileSupport(title: String, extensions: Array<String>): FilePickerBuilder {
        // The title is ignored here; in the library it labels this file type in its own picker
        // screen.
        this.extensions.addAll(extensions)
        return this
    }

    fun pickFile(context: Activity, requestCode: Int) {
        val intent = Intent(context, FilePickerActivity::class.java)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(FilePickerActivity.EXTRA_SORT_BY_NAME, sortingType == SortingTypes.name)
                .putStringArrayListExtra(FilePickerActivity.EXTRA_EXTENSIONS, extensions)
        context.startActivityForResult(intent, requestCode)
    }

    companion object {
        /** A new builder each time. */
        val instance: FilePickerBuilder
            get() = FilePickerBuilder()
    }
}

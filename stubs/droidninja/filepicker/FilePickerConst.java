// Stand-in for the droidninja FilePicker library's FilePickerConst, which is not served: the
// result key under which the picked files' paths come back.
package droidninja.filepicker;

public final class FilePickerConst {

    /** ArrayList<String> of absolute file paths in the result intent. */
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private FilePickerConst() {
    }
}

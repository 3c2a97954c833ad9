// Stand-in for the droidninja FilePicker library's SortingTypes, which is not served: the order of
// the picked documents in the result.
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    name
}

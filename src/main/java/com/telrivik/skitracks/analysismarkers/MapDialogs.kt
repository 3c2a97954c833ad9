/*
 * Shows two single-choice dialogs, one for the map type and one for the analysis tool. Each
 * translates the current value into a row index for the initial selection, and translates the
 * picked row back into a value for the callback. Nothing is stored here, so the caller must keep
 * the result.
 */
package com.telrivik.skitracks.analysismarkers

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.telrivik.skitracks.R
import com.telrivik.skitracks.dataobjects.StatType

object MapDialogs {

    fun showMapTypeDialog(context: Context, currentMapType: Int, callback: (Int) -> Unit) {
        // The options list orders the map types 1, 2, 4, 3
        val selectedType: Int = when (currentMapType) {
            1 -> 0
            2 -> 1
            3 -> 3
            4 -> 2
            else -> 0
        }

        MaterialDialog(context).apply {
            title(R.string.map_type_dialog_title)
            // Rows 0 to 3 map back to types 1, 2, 4, 3: picking row 2 gives type 4. An unknown
            // current type preselects row 0, which is type 1.
            listItemsSingleChoice(R.array.map_type_options, initialSelection = selectedType) { _, selection, _ ->
                val chosenType = when (selection) {
                    0 -> 1
                    1 -> 2
                    2 -> 4
                    3 -> 3
                    else -> 1
                }
                callback(chosenType)
            }
        }.show()
    }

    fun showAnalysisDialog(context: Context, currentAnalyticsTool: StatType, callback: (StatType) -> Unit) {
        // This `when` has no else, so a new StatType value will not compile until it is given a
        // row. The row order must match map_analysis_options.
        val selectedToolIndex: Int = when (currentAnalyticsTool) {
            StatType.DISTANCE -> 0
            StatType.DURATION -> 1
            StatType.TIME -> 2
            StatType.ANALYSIS -> 3
        }

        MaterialDialog(context).apply {
            title(R.string.map_analysis_dialog_title)
            listItemsSingleChoice(R.array.map_analysis_options, initialSelection = selectedToolIndex) { _, i, _ ->
                val chosenTool = when (i) {
                    0 -> StatType.DISTANCE
                    1 -> StatType.DURATION
                    2 -> StatType.TIME
                    3 -> StatType.ANALYSIS
                    else -> StatType.DISTANCE
                }
                callback(chosenTool)
            }
        }.show()
    }
}

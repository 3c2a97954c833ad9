/*
 * Fragment with one button that runs the recovery tool. The click looks the tool up in
 * ToolRegistry under RecoveryTool.debugToolKey and runs it with the hosting activity.
 */
package com.telrivik.skitracks.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.telrivik.skitracks.R;

import java.util.Map;

public class RecoveryToolFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(R.layout.frag_tool_recovery, container, false);

        // Recovery Tool - Navigate to Tool
        Button button = (Button)root.findViewById(R.id.btn_debug);
        button.setOnClickListener(
                new View.OnClickListener() {

                    // The registry is read at click time, not when the view is made, so the lookup
                    // sees whatever is registered at that moment.
                    @Override
                    public void onClick(View v) {
                        // The tool is looked up by key in the registry. If it is missing, the
                        // click is ignored.
                        Map<String, Tool> tools = ToolRegistry.getInstance().getTools();
                        // The cast expects a RecoveryTool under this key; another type there would
                        // throw ClassCastException.
                        RecoveryTool tool = (RecoveryTool) tools.get(RecoveryTool.debugToolKey);
                        if (tool != null) {
                            // The activity is the context, since the tool starts a chooser.
                            tool.run(RecoveryToolFragment.this.getActivity(), 0);
                        }
                    }
                }
        );

        return root;
    }
}

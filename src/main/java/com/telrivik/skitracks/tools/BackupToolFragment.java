/*
 * Shows the backup screen. When its button is tapped, the fragment looks up the backup tool in the
 * shared tool registry and runs it against the hosting activity.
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

public class BackupToolFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.frag_tool_backup, container, false);

        // Backup Tool - Navigate to Tool
        Button button = (Button)root.findViewById(R.id.btn_backup);
        button.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Map<String, Tool> tools = ToolRegistry.getInstance().getTools();
                        // The key must match the one the registry stores the tool under. If no
                        // tool is found, the tap does nothing; if a different Tool type is stored
                        // under this key, the cast throws.
                        BackupTool tool = (BackupTool) tools.get("backup_tool_key");
                        if (tool != null) {
                            tool.run(BackupToolFragment.this.getActivity(), 0);
                        }
                    }
                }
        );

        return root;
    }
}

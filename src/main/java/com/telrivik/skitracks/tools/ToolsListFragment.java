/*
 * Shows the tools in ToolRegistry as a list and passes the name of a tapped tool to the hosting
 * ToolsActivity. onCreate takes a copy of the registry map and gives that same map to
 * ToolListAdapter. onListItemClick then finds the clicked row by walking the map's entries.
 */
package com.telrivik.skitracks.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

import java.util.Map;

/**
 * Simple list fragment
 */
public class ToolsListFragment extends ListFragment {
    private Map<String, Tool> tools;

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // A click before onCreate has filled the map, or with an empty registry, does nothing.
        if (tools == null || tools.size() <= 0) {
            return;
        }

        int pos = 0;
        Map.Entry<String, Tool> toolName = null;

        // The position is matched by counting entries in the map's iteration order, so position 2
        // selects the third entry that entrySet returns.
        for (Map.Entry<String, Tool> tool : tools.entrySet()) {
            if (pos == position) {
                toolName = tool;
                break;
            }
            ++pos;
        }

        ((ToolsActivity)getActivity()).onToolSelected(toolName.getKey());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getTools returns a new HashMap copy, so tools added to the registry after this point do
        // not appear in the list.
        tools = ToolRegistry.getInstance().getTools();

        setListAdapter(new ToolListAdapter(CoreApplication.getAppContext(), tools));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_tool_list, container, false);
    }
}

package com.telrivik.skitracks.tools;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton registry of the available tools, keyed by tool name.
 */
public class ToolRegistry {

    private Map<String, Tool> tools;

    private static ToolRegistry instance;

    /**
     * Singleton access of the tool registry.
     * @return ToolRegistry
     */
    public static synchronized ToolRegistry getInstance() {
        if (instance == null) {
            instance = new ToolRegistry();
        }

        return instance;
    }

    /**
     * Initialize an empty tool map
     *
     * @param context The application context
     */
    public void initialize(Context context) {
        // Must run before addTool, which otherwise dereferences a null map; calling it again drops
        // every registered tool.
        tools = new HashMap<>();
    }

    /**
     * Use to add new tools
     * @param toolName String
     * @param tool Tool
     */
    public void addTool(String toolName, Tool tool) {
        // A duplicate name replaces the earlier tool.
        tools.put(toolName, tool);
    }

    /**
     * Get a copy of all of the current tools
     * @return Map of tools
     */
    public Map<String, Tool> getTools() {
        // Returns a new HashMap so callers cannot change the registry, though the Tool objects
        // themselves are shared. Its iteration order is not the order tools were added.
        Map<String, Tool> copy = new HashMap<>();
        copy.putAll(tools);

        return copy;
    }
}

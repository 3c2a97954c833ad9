/*
 * Adapts a map of tools to list rows that show each tool's name and description. Row order follows
 * the map's iteration order, so a position points to the same tool only while that order stays
 * fixed.
 */
package com.telrivik.skitracks.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrivik.skitracks.R;

import java.util.Map;

public class ToolListAdapter extends BaseAdapter {

    private Map<String, Tool> tools;
    private LayoutInflater inflater = null;
    private Context context = null;

    private ViewHolder holder = null;

    public ToolListAdapter(Context context, Map<String, Tool> tools) {
        this.tools = tools;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.tools.size();
    }

    @Override
    public Object getItem(int position) {
        // Both getItem and getItemId return the position itself, not the tool.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuse the given view if there is one
        View vi=convertView;
        // A recycled row carries its holder in its tag. A new row is inflated without a parent and
        // gets a fresh holder.
        if(convertView==null){
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.cell_tool, null);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        // The views are looked up again on every call, even for recycled rows.
        holder.nameView = (TextView) vi.findViewById(R.id.tool_cell_name);
        holder.descriptionView = (TextView) vi.findViewById(R.id.tool_cell_description);

        // Find the tool entry at this position
        Map.Entry<String, Tool> t = null;
        int pos = 0;
        // Walks the entries up to the requested position, so each call takes time linear in the
        // position; position 2, for example, skips the first two entries. A position past the end
        // leaves the row's previous text in place.
        for (Map.Entry<String, Tool> tool : this.tools.entrySet()) {
            if (pos == position) {
                t = tool;
                break;
            }
            pos++;
        }

        if (t != null) {
            holder.nameView.setText(t.getValue().name());
            holder.descriptionView.setText(t.getValue().getDescription());
        }

        return vi;
    }

    private final class ViewHolder {
        TextView nameView;
        TextView descriptionView;
    }
}

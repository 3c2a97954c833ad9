/*
 * Screen for the track naming tool. It shows the naming format stored in default shared
 * preferences, lets the user edit it in a dialog, and runs the naming tool from the tool registry
 * after a yes/no confirmation. When no format has been saved, the day, session and long-season
 * placeholders joined by spaces serve as the default, both for display and as the editor's
 * starting text. The display and the editor read the same key that the dialog writes, so all three
 * uses must keep that key identical.
 */
package com.telrivik.skitracks.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

import java.util.Map;

public class NamingToolFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.frag_tool_naming, container, false);

        // Show the current format
        final Resources res = getActivity().getResources();
        final TextView currentFormat = (TextView)root.findViewById(R.id.tracknaming_current_format);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        // Built from string resources, so the default follows the app's translations. The same
        // value is used for the label and for the editor.
        final String defaultNamingFormat = String.format("%s %s %s",
                res.getString(R.string.tracknaming_dayplaceholder),
                res.getString(R.string.tracknaming_sessionplaceholder),
                res.getString(R.string.tracknaming_longseasonplaceholder));
        currentFormat.setText(prefs.getString("track_naming_format_key", defaultNamingFormat));

        // Track Naming Tool - Configure
        Button button = (Button) root.findViewById(R.id.btn_set_custom_format);
        button.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        final EditText edittext = new EditText(getActivity());
                        // The editor is filled from preferences each time the dialog opens, not
                        // from the label's current text.
                        edittext.setText(prefs.getString("track_naming_format_key", defaultNamingFormat));
                        alert.setView(edittext);
                        alert.setTitle(res.getString(R.string.set_custom_format));
                        alert.setMessage(res.getString(R.string.tracknaming_exampleusage));

                        alert.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int whichButton) {
                                final SharedPreferences.Editor editor = prefs.edit();
                                // Whatever was typed is stored, including an empty string, and
                                // becomes the format shown on screen.
                                editor.putString("track_naming_format_key", edittext.getText().toString());
                                // commit writes synchronously, so the value is persisted before
                                // the label changes.
                                editor.commit();

                                // The label is set directly because nothing on this screen reads
                                // preferences again after creation.
                                currentFormat.setText(edittext.getText().toString());
                            }
                        });

                        alert.setNegativeButton(res.getString(R.string.cancel), null);
                        alert.create().show();
                    }
                }
        );

        // Track Naming Tool - Run
        button = (Button) root.findViewById(R.id.updateTracksBtn);
        button.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage(res.getString(R.string.tracknaming_confirmation_prompt));

                        // Renaming starts only after the user confirms. The negative button has no
                        // listener, so choosing it just closes the dialog.
                        alert.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Map<String, Tool> tools = ToolRegistry.getInstance().getTools();
                                // If the registry has no tool under this key, confirming does
                                // nothing.
                                NamingTool tool = (NamingTool) tools.get("naming_tool_key");
                                if (tool != null) {
                                    tool.run(NamingToolFragment.this.getActivity(), 0);
                                }
                            }
                        });

                        alert.setNegativeButton(res.getString(R.string.no), null);
                        alert.create().show();
                    }
                }
        );

        return root;
    }
}

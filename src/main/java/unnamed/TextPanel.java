/*
 * Builds the text tools panel once, in the constructor, and forwards each choice to the
 * PhotoEditorActivity. Font labels call setTextFont, colour swatches call setTextColor with the
 * swatch's tag, both checkboxes call setTextStyle, and the edit and done buttons call
 * onTextViewEdit and confirmAndSave. Beyond its views the panel holds no state, and the caller
 * places it through getPanelView.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.images.editpack.PhotoEditorActivity;

/**
 * The text panel under the photo: the font (the default one or a file of assets/fonts), the
 * colour, textured and bold, edit and done; each goes to the editor's selected text.
 */
public class TextPanel {
    private PhotoEditorActivity activity;
    private View panelView;
    private CheckBox texturedBox;
    private CheckBox boldBox;

    public TextPanel(PhotoEditorActivity activity) {
        this.activity = activity;
        // Inflated with no parent, so the layout root's own params are dropped; the params set
        // next make the panel fill the width of a LinearLayout parent.
        panelView = LayoutInflater.from(activity).inflate(R.layout.panel_text, null);
        panelView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout fonts = (LinearLayout) panelView.findViewById(R.id.text_fonts);
        // The default font is given an empty path, the same "" that MovableTextView keeps for the
        // default font.
        addFont(fonts, activity.getString(R.string.editor_font_default), Typeface.DEFAULT, "");
        String[] fontFiles;
        try {
            fontFiles = activity.getAssets().list("fonts");
        } catch (IOException e) {
            fontFiles = new String[0];
        }
        for (String file : fontFiles) {
            String path = "fonts/" + file;
            addFont(fonts, activity.getString(R.string.editor_font_sample),
                    Typeface.createFromAsset(activity.getAssets(), path), path);
        }

        DrawPanel.addColorSwatches(activity, (LinearLayout) panelView.findViewById(R.id.text_colors), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast relies on DrawPanel.addColorSwatches storing each swatch's colour as an
                // Integer tag.
                TextPanel.this.activity.setTextColor((Integer) v.getTag());
            }
        });

        texturedBox = (CheckBox) panelView.findViewById(R.id.text_textured);
        boldBox = (CheckBox) panelView.findViewById(R.id.text_bold);
        // One listener serves both boxes and sends both states each time, so ticking bold while
        // textured is on sends (true, true).
        CompoundButton.OnCheckedChangeListener styleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextPanel.this.activity.setTextStyle(texturedBox.isChecked(), boldBox.isChecked());
            }
        };
        texturedBox.setOnCheckedChangeListener(styleListener);
        boldBox.setOnCheckedChangeListener(styleListener);

        panelView.findViewById(R.id.text_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextPanel.this.activity.onTextViewEdit();
            }
        });
        panelView.findViewById(R.id.text_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextPanel.this.activity.confirmAndSave();
            }
        });
    }

    /**
     * One font choice: a label drawn in the font.
     */
    private void addFont(LinearLayout fonts, String label, final Typeface typeface, final String path) {
        TextView item = new TextView(activity);
        item.setText(label);
        item.setTypeface(typeface);
        item.setTextColor(ContextCompat.getColor(activity, R.color.editor_panel_text));
        item.setPadding(16, 8, 16, 8);
        fonts.addView(item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setTextFont(typeface, path);
            }
        });
    }

    public View getPanelView() {
        return panelView;
    }
}

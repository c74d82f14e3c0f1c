/*
 * Shows the passed text in an edit box with an alignment choice. On done, it copies the text and
 * the chosen alignment into static fields that the caller reads after RESULT_OK.
 */
package daily.tools.anniversaryvideo.maker.images.editpack;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import daily.tools.anniversaryvideo.maker.R;
import android.support.v7.app.AppCompatActivity;

/**
 * Edits the text of a photo text (extra "stringtext") and its alignment. The result is left in
 * resultText and resultStyle ("left", "center" or "right") with RESULT_OK.
 */
public class TEditTextActivity extends AppCompatActivity {
    /**
     * Static, so they outlive this screen. A caller that reads them without a RESULT_OK sees the
     * values of the last completed edit.
     */
    public static String resultText = "";
    public static String resultStyle = "center";

    EditText editText;
    RadioGroup alignGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tedit_text);
        editText = (EditText) findViewById(R.id.tedit_text);
        alignGroup = (RadioGroup) findViewById(R.id.tedit_align);
        editText.setText(getIntent().getStringExtra("stringtext"));
        // Puts the cursor after the last character of the loaded text.
        editText.setSelection(editText.getText().length());
        findViewById(R.id.tedit_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText = editText.getText().toString();
                int checked = alignGroup.getCheckedRadioButtonId();
                if (checked == R.id.tedit_left) {
                    resultStyle = "left";
                } else if (checked == R.id.tedit_right) {
                    resultStyle = "right";
                } else {
                    resultStyle = "center";
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

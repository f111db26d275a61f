/*
 * Previews an image passed in as the "image" extra and lets the user type a caption before
 * returning both to the caller. When the "required" extra is true, the send button starts hidden
 * and the activity watches the caption field, showing the button only while the trimmed text is
 * non-empty. Sending returns RESULT_OK with the image and the trimmed caption. The back control
 * only finishes the activity, which leaves the default canceled result.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.supervisorapp.agent.R;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

public class EditImageActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private final int iBack = R.id.llBack;
    private final int iSend = com.obvalin.R.id.fabSend;
    private String image;
    private EditText etCaptions;
    private FloatingActionButton fabSend;
    private boolean isCaptionMandatory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read before inflating the layout because bindView needs both values.
        image = getIntent().getExtras().getString("image");
        isCaptionMandatory = getIntent().getExtras().getBoolean("required");
        setContentView(com.obvalin.R.layout.activity_edit_image);
        bindView();
    }

    /**
     * This method used for findViewById and implementing listeners
     */

    private void bindView() {
        ImageView ivImage = findViewById(com.obvalin.R.id.ivImage);
        etCaptions = findViewById(com.obvalin.R.id.etCaptions);
        etCaptions.setHint(Restring.getString(this, com.obvalin.R.string.add_a_caption));
        LinearLayout llBack = findViewById(iBack);
        fabSend = findViewById(iSend);

        PicassoUtils.loadRoundedImage(image, ivImage);

        // The watcher is attached only when a caption is required; otherwise the button stays
        // visible and an empty caption can be sent.
        if (isCaptionMandatory) {
            fabSend.hide();
            etCaptions.addTextChangedListener(this);
        }

        Utils.setOnClickListener(this, llBack, fabSend);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == iSend) {
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putString("image", image);
            // The caption is trimmed, so whitespace-only input comes back as an empty string.
            bundle.putString("captions", etCaptions.getText().toString().trim());
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (id == iBack) {
            // No result is set here, so the caller receives RESULT_CANCELED with no data.
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().trim().isEmpty()) {
            fabSend.hide();
        } else {
            fabSend.show();
        }
    }
}
